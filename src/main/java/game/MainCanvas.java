/*
 * Runs the game's top-level screen state machine plus its start-up loading and saved data.
 * load(step) runs initialisation in groups picked by step / 5. setPendingState queues a screen id,
 * update() commits it and runs that screen's one-time setup, and paint() draws the current screen
 * and reads keys each frame, often queueing the next screen itself. Many fields are public statics
 * that other screens read and write. Saved data goes through Display2.writeInt/readInt under
 * numeric keys with an index, and commitRecord is called after a batch of writes.
 */
package game;

import engine.core.ui.Device;
import engine.core.ui.Dialogs;
import engine.core.ui.Display2;
import engine.core.app.Lifecycle;
import engine.core.ui.Sprite;
import engine.core.util.debug.Logger;
import engine.core.gfx.ColorStyle;
import engine.core.gfx.Painter;
import engine.core.res.ResourcePack;
import st.Stage;
import st.menu.MenuController;
import st.menu.StateSource;
import st.splash.SplashScreen;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * As Lifecycle it receives load, pause, resume, update and paint calls; as StateSource it reports
 * the current screen id through getState.
 */
public final class MainCanvas implements Lifecycle, StateSource {
   /**
    * update() calls releaseResources on this before each screen's setup and startLoading after it,
    * and paint() calls render on it every frame.
    */
   private LoadingScreen menu;
   /**
    * Created in the constructor; loadGame and saveGame read board.skillUnlocked, so they must not
    * run before the constructor.
    */
   public static GameScreen board;
   public static ResourcePack resources;
   /**
    * Current screen id that paint() switches on; it is only changed by update(), so a request made
    * in the middle of a frame takes effect on the next update.
    */
   public static int state = 0;
   /**
    * Negative means no request is queued; update() consumes the value and puts it back to -1.
    */
   private static int pendingState = -1;
   /**
    * Screen that was active before the last committed change; update() checks it to record the
    * first play once the main menu (2) is left.
    */
   public static int prevState = -1;
   /**
    * Frame counter shared by several screens; update() resets it on each committed change.
    */
   public static int animTick = 0;
   private SplashScreen introScreen;
   public static MenuController dialog;
   /**
    * Handed to Device.setKeyMap during load group 5.
    */
   private static final int[] keyCodes = new int[]{-29, -9, -18, -22, -24, -26, -28, -16, -12, -23, -14};
   /**
    * True while record key 1, index 0 reads 0; set false and saved the first time the main menu is
    * left.
    */
   public static boolean firstRun = true;
   public static boolean settingFlag = false;
   public static int levelIndex = 0;
   private boolean paused = false;
   private static boolean transitionPending = true;
   public static boolean soundOn = true;
   /**
    * Volume step from 0 to 5 chosen on the settings screen (14); saved under key 3137 by
    * saveLevel.
    */
   public static int selectedIndex = 0;
   /**
    * While true, drawMenuPage runs the slide-in animation and paint ignores menu keys and dialogs.
    */
   private boolean introPlaying = true;
   /**
    * Counts slide-in frames for drawMenuPage; steps 0 to 6 are drawn, then introPlaying turns
    * false.
    */
   private int introStep = 0;
   /**
    * Loaded on first use by the title screen (0); if loading fails it stays null and is tried
    * again on the next frame.
    */
   private Image copyrightImage;
   private int menuOffset;
   public static Sprite bannerSprite;
   public static Sprite bannerSprite2;
   public static Sprite cursorSprite;
   public static Sprite iconSprite;
   /**
    * 1-based page on the help (3) and about (13) screens, clamped each frame to the range 1 to
    * pageCount.
    */
   public static int pageIndex;
   public static int pageCount;
   public static int itemCount;
   /**
    * Selected main-menu row, 0 to 6; it is moved with Display2.nextIndex/prevIndex over 7 rows.
    */
   private int cursorIndex;
   private int scrollOffset;
   /**
    * First of the five menu rows shown; kept so that cursorIndex always falls in menuTop to
    * menuTop + 4.
    */
   private int menuTop;
   /**
    * Set when the cursor moves and cleared at the end of drawMenuPage, so the extra tint on the
    * selected row is drawn for one frame only.
    */
   private boolean redrawNeeded;
   /**
    * Six ColorStyle entries: the first two are built from one colour value each, the others from
    * pairs of int arrays.
    */
   public static ColorStyle[] themes = new ColorStyle[]{new ColorStyle(0), new ColorStyle(16777215), new ColorStyle(new int[]{10812, 4892}, new int[]{4194424, 1900854}), new ColorStyle(new int[]{10812, 4892}, new int[]{7209472, 2098176}), new ColorStyle(new int[]{10812, 4892}, new int[]{5719296, 2233344}), new ColorStyle(new int[]{10812, 4892}, new int[]{10812, 4892})};

   /**
    * Builds the loading screen, game board and splash screen, then queues the splash state;
    * nothing is loaded from the resource pack until load() runs.
    */
   public MainCanvas(Display2 display) {
      new Vector();
      this.menuOffset = 0;
      this.scrollOffset = 0;
      this.menuTop = 0;
      this.redrawNeeded = false;
      String[] keyNames = new String[]{"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "*", "#", "s1", "s2", "s3", "左", "右", "上", "下"};
      String[] menuLabels = new String[]{"开始游戏", "游戏设置", "帮助说明", "关于游戏", "成就一览", "退出游戏", "QQ社区", "QQ游戏中心", "积分榜单", "游戏精品推荐"};
      int[] extraItems = new int[]{6, 7, 8, 9};
      int[] horizontalAnchors = new int[]{4, 1, 8};
      int[] verticalAnchors = new int[]{16, 2, 32};
      String[] horizontalAnchorNames = new String[]{"LEFT", "HCENTER", "RIGHT"};
      String[] verticalAnchorNames = new String[]{"TOP", "VCENTER", "BOTTOM"};
      int[] transforms = new int[]{0, 5, 3, 6, 2, 7, 1, 4};
      String[] transformNames = new String[]{"NONE", "ROT90", "ROT180", "ROT270", "MIRROR", "MIRROR_90", "MIRROR_180", "MIRROR_270"};
      new StringBuffer().append("试玩结束。获得《明星拖拉机（升级）2011新版》游戏完整版，只须激活费用").append(12).append("元，一次激活终身使用（需要使用CMWAP 联网，如果您以前成功激活了本游戏，则本次激活不会收费)！").toString();
      new StringBuffer().append("尊敬的客户，您即将购买：\n游戏名称：明星拖拉机（升级）2011新版\n服务提供商：蓝海互动\n\n资费说明：").append(12).append("元\n\n点击“确认”按钮确认购买。\n中国移动").toString();
      // With -1, no case in paint() matches, so only the overlays are drawn until update() commits
      // the queued splash state.
      state = -1;
      this.menu = new LoadingScreen(this);
      printSettings();
      board = new GameScreen(this);
      this.introScreen = new SplashScreen(this);
      // update() will call introScreen.init() for state 16, and paint() then hands each frame to
      // the splash screen.
      setPendingState(16);
   }

   /**
    * Prints a fixed block of debug settings to standard output, including the name Logger gives
    * priority 0.
    */
   private static void printSettings() {
      System.out.println("");
      System.out.println("/******************* Setting(start) *******************/");
      String line = "Current debug pri : " + Logger.priorityName((byte)0);
      System.out.println(line);
      line = "isGJ : false";
      System.out.println(line);
      line = "isTB : false";
      System.out.println(line);
      System.out.println("/******************** Setting(end)  *******************/");
      System.out.println("");
      if ("zhadanr_v1a".equals("gamename_v1")) {
         for(int i = 0; i < 50; ++i) {
            System.out.println("请修改RMS的名字。");
         }
      }

   }

   /**
    * Dialogs calls this once load group 1 has registered it. Result 0 returns to the main menu
    * (state 2), results 1 and 2 open a new dialog showing the chosen index or value, and any other
    * result is ignored.
    */
   public final void onDialogResult() {
      switch(Dialogs.getResult()) {
      case 0:
         setPendingState(2);
         return;
      case 1:
         Dialogs.show("你选择的索引：" + Dialogs.getIndex(), 15);
         return;
      case 2:
         Dialogs.show("你选择的数值：" + Dialogs.getValue(), 15);
         return;
      default:
      }
   }

   /**
    * Integer division groups the steps in fives: steps 5 to 9 all select case 1, 35 to 39 case 7,
    * and steps 0 to 4 or groups with no work do nothing. Later groups depend on earlier ones:
    * group 5 reads from the resource pack opened in group 3, and group 7 calls loadGame, which
    * needs the record and board ready. Any group reached by more than one step runs its work
    * again.
    */
   public final void load(int step) throws IOException {
      switch(step / 5) {
      case 1:
         // The menu controller is created here, so the dialog checks in update() and paint() do
         // nothing before this group runs.
         dialog = new MenuController(this);
         Dialogs.setListener(this);
         Sprite.resetAll();
         break;
      case 2:
         break;
      case 3:
         Logger.log("loading.....", (byte)1);
         // Opens the record before firstRun is read from key 1 below; the pack loaded next
         // supplies the streams for every sprite and table in this group and group 5.
         Display2.openRecord();
         resources = ResourcePack.load("raw", 0);
         bannerSprite = new Sprite();
         DataInputStream stream = resources.getStream(8);
         bannerSprite.load(stream);
         bannerSprite.setSize(144, 166);
         bannerSprite2 = new Sprite();
         stream = resources.getStream(0);
         bannerSprite2.load(stream);
         bannerSprite2.setSize(144, 166);
         cursorSprite = new Sprite();
         stream = resources.getStream(10);
         cursorSprite.load(stream);
         iconSprite = new Sprite();
         stream = resources.getStream(12);
         iconSprite.load(stream);
         // A stored 0 (or no first play recorded yet) makes firstRun true.
         firstRun = Display2.readInt(1, 0) == 0;
         Image.createImage("/dx.png");
         Display2.loadTriangleData(new DataInputStream(MainCanvas.class.getResourceAsStream("/triangle.bin")));
         break;
      case 4:
         break;
      case 5:
         // The Effects instance is created only once and shared through GameScreen.player; it is
         // reset every time this group runs.
         if (GameScreen.player == null) {
            GameScreen.player = new Effects();
         }

         GameScreen.player.reset();

         try {
            // Each table below is a Sprite whose getText(i) gives one row of fields split on "|";
            // for example a row "a|b|3" in this stream sets captions[i] = "a", descriptions[i] =
            // "b" and codesA[i] = 3. The arrays are sized from getCount() before parsing, so a row
            // that fails to parse leaves that entry and all later ones at null or 0.
            DataInputStream captionStream = resources.getStream(4);

            try {
               Sprite table = new Sprite();
               table.load(captionStream);
               captionStream.close();
               // For this table, and for the key and hint tables, any exception is caught and
               // ignored, and loading moves on to the next table.
               int count = table.getCount();
               ResourceTables.captions = new String[count];
               ResourceTables.descriptions = new String[count];
               ResourceTables.codesA = new int[count];

               for(int i = 0; i < count; ++i) {
                  String[] fields = Sprite.split(table.getText(i), "|");
                  ResourceTables.captions[i] = fields[0];
                  ResourceTables.descriptions[i] = fields[1];
                  ResourceTables.codesA[i] = Integer.parseInt(fields[2]);
               }
            } catch (Exception e) {
            }

            DataInputStream countStream = resources.getStream(3);

            // Only IOException is caught here, so a bad number or a short row falls through to the
            // outer handler, and the hint and label tables are then not read.
            try {
               Sprite table = new Sprite();
               table.load(countStream);
               countStream.close();
               int count = table.getCount();
               ResourceTables.counts = new int[count];
               ResourceTables.flags = new int[count];
               ResourceTables.groups = new int[count];

               for(int i = 0; i < count; ++i) {
                  String[] fields = Sprite.split(table.getText(i), "|");
                  ResourceTables.counts[i] = Integer.parseInt(fields[0]);
                  ResourceTables.flags[i] = Integer.parseInt(fields[1]);
                  ResourceTables.groups[i] = Integer.parseInt(fields[2]);
               }
            } catch (IOException e) {
               e.printStackTrace();
            }

            DataInputStream keyStream = resources.getStream(5);

            try {
               Sprite table = new Sprite();
               table.load(keyStream);
               keyStream.close();
               int count = table.getCount();
               ResourceTables.keysA = new String[count];
               ResourceTables.keysB = new String[count];
               ResourceTables.codesB = new int[count];
               ResourceTables.ordersB = new int[count];
               ResourceTables.codesC = new int[count];

               for(int i = 0; i < count; ++i) {
                  String[] fields = Sprite.split(table.getText(i), "|");
                  ResourceTables.keysA[i] = fields[0];
                  ResourceTables.keysB[i] = fields[1];
                  ResourceTables.codesB[i] = Integer.parseInt(fields[2]);
                  ResourceTables.ordersB[i] = Integer.parseInt(fields[3]);
                  ResourceTables.codesC[i] = Integer.parseInt(fields[4]);
               }
            } catch (Exception e) {
            }

            // Each hint row needs 17 fields: two strings followed by fifteen integers, in the
            // order of the assignments below.
            DataInputStream hintStream = resources.getStream(1);

            try {
               Sprite table = new Sprite();
               table.load(hintStream);
               hintStream.close();
               int count = table.getCount();
               ResourceTables.hints = new String[count];
               ResourceTables.tips = new String[count];
               ResourceTables.ranges = new int[count];
               ResourceTables.delays = new int[count];
               ResourceTables.steps = new int[count];
               ResourceTables.masks = new int[count];
               ResourceTables.weights = new int[count];
               ResourceTables.starts = new int[count];
               ResourceTables.ends = new int[count];
               ResourceTables.bases = new int[count];
               ResourceTables.limits = new int[count];
               ResourceTables.thresholds = new int[count];
               ResourceTables.offsetsA = new int[count];
               ResourceTables.offsetsB = new int[count];
               ResourceTables.sizesA = new int[count];
               ResourceTables.sizesB = new int[count];
               ResourceTables.ordersA = new int[count];

               for(int i = 0; i < count; ++i) {
                  String[] fields = Sprite.split(table.getText(i), "|");
                  ResourceTables.hints[i] = fields[0];
                  ResourceTables.tips[i] = fields[1];
                  ResourceTables.ranges[i] = Integer.parseInt(fields[2]);
                  ResourceTables.delays[i] = Integer.parseInt(fields[3]);
                  ResourceTables.steps[i] = Integer.parseInt(fields[4]);
                  ResourceTables.masks[i] = Integer.parseInt(fields[5]);
                  ResourceTables.weights[i] = Integer.parseInt(fields[6]);
                  ResourceTables.starts[i] = Integer.parseInt(fields[7]);
                  ResourceTables.ends[i] = Integer.parseInt(fields[8]);
                  ResourceTables.bases[i] = Integer.parseInt(fields[9]);
                  ResourceTables.limits[i] = Integer.parseInt(fields[10]);
                  ResourceTables.thresholds[i] = Integer.parseInt(fields[11]);
                  ResourceTables.offsetsA[i] = Integer.parseInt(fields[12]);
                  ResourceTables.offsetsB[i] = Integer.parseInt(fields[13]);
                  ResourceTables.sizesA[i] = Integer.parseInt(fields[14]);
                  ResourceTables.sizesB[i] = Integer.parseInt(fields[15]);
                  ResourceTables.ordersA[i] = Integer.parseInt(fields[16]);
               }
            } catch (Exception e) {
            }

            // Each label row needs 13 fields; fields 0 and 9 are kept as strings and the rest are
            // parsed as integers.
            DataInputStream labelStream = resources.getStream(6);

            try {
               Sprite table = new Sprite();
               table.load(labelStream);
               labelStream.close();
               int count = table.getCount();
               ResourceTables.labels = new String[count];
               ResourceTables.widths = new int[count];
               ResourceTables.heights = new int[count];
               ResourceTables.offsetsX = new int[count];
               ResourceTables.offsetsY = new int[count];
               ResourceTables.frames = new int[count];
               ResourceTables.durations = new int[count];
               ResourceTables.sounds = new int[count];
               ResourceTables.tileIds = new int[count];
               ResourceTables.names = new String[count];
               ResourceTables.costs = new int[count];
               ResourceTables.levels = new int[count];
               ResourceTables.speeds = new int[count];

               for(int i = 0; i < count; ++i) {
                  String[] fields = Sprite.split(table.getText(i), "|");
                  ResourceTables.labels[i] = fields[0];
                  ResourceTables.widths[i] = Integer.parseInt(fields[1]);
                  ResourceTables.heights[i] = Integer.parseInt(fields[2]);
                  ResourceTables.offsetsX[i] = Integer.parseInt(fields[3]);
                  ResourceTables.offsetsY[i] = Integer.parseInt(fields[4]);
                  ResourceTables.frames[i] = Integer.parseInt(fields[5]);
                  ResourceTables.durations[i] = Integer.parseInt(fields[6]);
                  ResourceTables.sounds[i] = Integer.parseInt(fields[7]);
                  ResourceTables.tileIds[i] = Integer.parseInt(fields[8]);
                  ResourceTables.names[i] = fields[9];
                  ResourceTables.costs[i] = Integer.parseInt(fields[10]);
                  ResourceTables.levels[i] = Integer.parseInt(fields[11]);
                  ResourceTables.speeds[i] = Integer.parseInt(fields[12]);
               }
            } catch (Exception e) {
               e.printStackTrace();
            }
         } catch (Exception e) {
            // Reached when getStream fails or the count table throws a non-IO exception; the
            // tables not yet parsed keep whatever they held before.
            e.printStackTrace();
         }

         // Runs after the table block whether or not it failed, so achievements, frame rate and
         // key mapping are always set up in this group.
         board.loadAchievements();
         Display2.framesPerSecond = 20;
         Device.init();
         Device.setKeyMap(keyCodes);
         break;
      case 6:
         break;
      case 7:
         LuaScriptRunner.getInstance();
         LuaScriptRunner.runBytecodeResource("/bomb");
         // Restores saved progress into GameScreen, Stage and ScriptRunner once the script has
         // run.
         loadGame();
      }

   }

   /**
    * The timer is restarted only when pauseApp was the one that stopped it, so a timer already
    * paused by the game stays paused.
    */
   public final void resumeApp() {
      if (this.paused) {
         ScriptRunner.resumeTimer();
      }

      Device.resume();
   }

   /**
    * paused records whether this call stopped the ScriptRunner timer; resumeApp reads it.
    */
   public final void pauseApp() {
      if (!ScriptRunner.timerPaused) {
         this.paused = true;
         ScriptRunner.pauseTimer();
      } else {
         this.paused = false;
      }

      Device.pause();
   }

   /**
    * Converts a key code to a key index: '0' to '9' give 0 to 9, '*' gives 10, '#' gives 11, and
    * the negative codes give 12 to 18; any other code gives -1. For example '7' (55) gives 55 - 48
    * = 7.
    */
   public static int keyToDigit(int keyCode) {
      if (keyCode >= '0' && keyCode <= '9') {
         return keyCode - 48;
      } else {
         switch(keyCode) {
         case -7:
            return 13;
         case -6:
            return 12;
         case -5:
            return 14;
         case -4:
            return 16;
         case -3:
            return 15;
         case -2:
            return 18;
         case -1:
            return 17;
         case 35:
            return 11;
         case 42:
            return 10;
         default:
            return -1;
         }
      }
   }

   // Applies a state change requested through setPendingState.
   public final void update() {
      // Nothing happens until a state is queued; the request is then applied once, because
      // pendingState is cleared right after it is read.
      if (pendingState >= 0) {
         prevState = state;
         state = pendingState;
         pendingState = -1;
         if (!transitionPending) {
            transitionPending = true;
         } else {
            // Resources of the old screen are released before the new screen's setup runs, and
            // animTick restarts from 0 for the new screen.
            animTick = 0;
            this.menu.releaseResources();
            switch(prevState) {
            case 2:
               // Leaving the main menu for the first time stores 1 under key 1 and commits it, so
               // the next launch reads firstRun as false.
               if (firstRun) {
                  Display2.writeInt(1, 1, 0);
                  firstRun = false;
                  Display2.commitRecord();
                  System.out.println(" save 第一次游戏");
               }
            // Case 2 has no break, so after the first-run save control falls into this default and
            // the setup for the new state still runs.
            default:
               switch(state) {
               case 0:
                  GameScreen.uiManager.pressHandled = false;
                  GameScreen.uiManager.playMusicOnKey();
                  GameScreen.uiManager.playMusicOnce();
                  break;
               case 2:
                  // charWidth takes the pixel width of one full-width character in the current
                  // font.
                  GameConfig.charWidth = Display2.g.getFont().stringWidth("宽");
                  GameScreen.uiManager.pressHandled = false;
                  Device.playSound(0);
                  System.out.println("BTsnd.SND_TITLE_B ");
                  // Entering the menu clears scrollOffset, which paint requires to be 0 before it
                  // accepts menu keys.
                  scrollOffset = 0;
                  animTick = 0;
                  break;
               case 3:
                  try {
                     pageIndex = 1;
                     bannerSprite.setIndex(0);
                     itemCount = bannerSprite.getCount();
                     // The page count rounds up, with items per page being columns /
                     // Sprite.calcRows(false, 5). For example 12 items at 5 per page give 12 / 5 =
                     // 2 pages, and the remainder 2 adds a third. Any exception here, such as a
                     // zero divisor, is caught and leaves pageCount unchanged.
                     pageCount = bannerSprite.getCount() / (bannerSprite.columns / Sprite.calcRows(false, 5));
                     if (itemCount % (bannerSprite.columns / Sprite.calcRows(false, 5)) != 0) {
                        ++pageCount;
                     }
                     break;
                  } catch (Exception e) {
                     break;
                  }
               case 6:
                  // Slot 35 of Effects.units is released and cleared before the board is switched
                  // to mode 0, which applyPendingMode picks up on the next gameplay frame.
                  if (Effects.units[35] != null) {
                     Effects.units[35].release();
                     Effects.units[35] = null;
                  }

                  board.requestMode(0);
                  break;
               case 11:
                  bannerSprite.setColor(16777215);
                  bannerSprite.drawText(220, 320 - (Display2.lineHeight << 1), "\\", "|", false, true);
                  bannerSprite.setAlign(5);
                  break;
               case 13:
                  pageIndex = 1;
                  bannerSprite2.setIndex(0);
                  itemCount = bannerSprite2.getCount();
                  // Same page rounding as the help screen, but without an exception guard, so a
                  // failure here leaves update().
                  pageCount = bannerSprite2.getCount() / (bannerSprite2.columns / Sprite.calcRows(false, 5));
                  if (itemCount % (bannerSprite2.columns / Sprite.calcRows(false, 5)) != 0) {
                     ++pageCount;
                  }
                  break;
               case 15:
                  GameScreen.uiManager.resetAchievementList();
                  break;
               case 16:
                  SplashScreen splash = this.introScreen;
                  splash.init();
               }

               // Runs after every committed change, whichever state was entered; handleLaunch is
               // skipped until load group 1 has created the dialog.
               this.menu.startLoading();
               if (dialog != null) {
                  dialog.handleLaunch();
               }
            }
         }
      }
   }

   /**
    * The change is not applied at once: update() commits it. A second call before that replaces
    * the first request.
    */
   public static void setPendingState(int newState) {
      transitionPending = true;
      pendingState = newState;
   }

   public static void drawText(String text, int color) {
      Display2.g.setColor(color);
      // Anchor 20 is Graphics.TOP | Graphics.LEFT, so the text starts at a fixed point near the
      // bottom left of a 240x320 screen.
      Display2.g.drawString(text, 6, 301, 20);
   }

   public static void drawTextRight(String text, int color) {
      Display2.g.setColor(color);
      // Anchor 24 is Graphics.TOP | Graphics.RIGHT, so the text ends at x = 234.
      Display2.g.drawString(text, 234, 301, 24);
   }

   /**
    * Each frame draws the current screen and handles its keys, then draws the dialog, loading and
    * dialog-box overlays on top. Any exception thrown in this try block ends the frame silently,
    * so overlays not yet drawn are skipped for that frame.
    */
   public final void paint(Graphics graphics) {
      try {
         switch(state) {
         case 0:
            ++animTick;
            // Masking with 16777215 (24 low bits) keeps the counter nonnegative; it wraps to 0
            // after 2^24 - 1.
            animTick &= 16777215;
            Display2.g.setColor(16767669);
            Display2.g.fillRect(0, 0, 240, 320);

            try {
               Effects.painter.setAction(140);
               Effects.painter.drawTile(0, 0, 0);
               Stage.uiPicSheetAlt.setFrame(39);
               // A key code other than 268435455 moves from the title screen to the main menu.
               if (Display2.keyCode != 268435455) {
                  setPendingState(2);
               }

               Stage.teachSheet.setFrame(14);
               // animTick / 2 % 2 turns over every two frames, so the prompt shows on ticks 0 and
               // 1, hides on 2 and 3, and so on.
               if (animTick / 2 % 2 == 0) {
                  Stage.teachSheet.drawFrame(119, 270, 17);
               }

               if (this.copyrightImage == null) {
                  try {
                     this.copyrightImage = Image.createImage("/copyright.png");
                  } catch (IOException e) {
                     e.printStackTrace();
                  }
               }

               // Anchor 33 is Graphics.BOTTOM | Graphics.HCENTER, which centres the image
               // horizontally with its bottom edge at y = 317.
               Display2.g.drawImage(this.copyrightImage, 120, 317, 33);
            } catch (Exception e) {
               new StringBuffer().append("tesStep=").append(0).append("..").append(e.toString()).toString();
            }
            break;
         case 2:
            // Main menu: menu keys and dialogs are handled only once the slide-in has finished.
            Display2.fillScreen(0);
            Display2.g.setColor(16777215);
            Effects.painter.setAction(140);
            Effects.painter.drawTile(0, 0, 0);
            Stage.uiPicSheetAlt.setFrame(39);
            if (this.introPlaying) {
               this.drawMenuPage(150, this.menuTop, 5, true);
            } else {
               this.drawMenuPage(150, this.menuTop, 5, false);
               // While a dialog is open, only its confirm or cancel result is handled; the
               // selected row's action id decides what a confirm does, so action 5 quits the app
               // and action 7 stops the sound.
               if (Dialogs.isOpen()) {
                  if (Dialogs.isConfirmed()) {
                     if (unpackNibble(this.cursorIndex) == 5) {
                        Display2.quitApp();
                     } else if (unpackNibble(this.cursorIndex) == 7) {
                        Device.stopSound();
                     }

                     Dialogs.dismiss();
                  }

                  if (Dialogs.isCancelled()) {
                     Device.playSound(0);
                     Dialogs.dismiss();
                  }
               } else if (!ScriptRunner.scrolling) {
                  int action = -1;
                  if (this.scrollOffset == 0) {
                     switch(Display2.keyCode) {
                     case -6:
                     case -5:
                     case 53:
                        action = unpackNibble(this.cursorIndex);
                        break;
                     case -2:
                     case 56:
                        this.redrawNeeded = true;
                        // Moving down past the window scrolls it by one row; when the cursor wraps
                        // to row 0 the window jumps back to the top.
                        this.cursorIndex = Display2.nextIndex(this.cursorIndex, 7, true);
                        if (this.cursorIndex >= this.menuTop + 5) {
                           ++this.menuTop;
                        } else if (this.cursorIndex == 0) {
                           this.menuTop = 0;
                        }
                        break;
                     case -1:
                     case 50:
                        this.redrawNeeded = true;
                        // Moving up above the window scrolls it up by one; when the cursor wraps
                        // to row 6 the window shows rows 2 to 6, the last five of seven.
                        this.cursorIndex = Display2.prevIndex(this.cursorIndex, 7, true);
                        if (this.cursorIndex < this.menuTop) {
                           --this.menuTop;
                        } else if (this.cursorIndex == 6) {
                           this.menuTop = 2;
                        }
                     }

                     // The selected row's action id picks the target: 0 gameplay (6), 1 settings
                     // (14), 2 help (3), 3 about (13), 4 achievements (15); 5 opens the quit
                     // dialog that the branch above handles, and 6, 7 and 8 leave the usual
                     // screens.
                     switch(action) {
                     case 0:
                        setPendingState(6);
                        break;
                     case 1:
                        setPendingState(14);
                        break;
                     case 2:
                        setPendingState(3);
                        break;
                     case 3:
                        setPendingState(13);
                        break;
                     case 4:
                        setPendingState(15);
                        break;
                     case 5:
                        Dialogs.show("退出游戏？", "是", "否");
                        break;
                     case 6:
                        Device.stopSound();
                        setPendingState(220);
                        break;
                     default:
                        break;
                     case 7:
                        ScriptRunner.showTip("连接QQ游戏中心会退出游戏，确定?");
                        break;
                     case 8:
                        Device.stopSound();
                        dialog.logVisitScores();
                     }
                  }
               }
            }
            // The HUD scroll is updated on every menu frame, including during the slide-in.
            board.hud.updateScroll();
            break;
         case 3:
            GameScreen.uiManager.drawBackgroundTiles();
            GameScreen.uiManager.drawHelpScreen();
            // Help screen paging: the previous/next keys move one page, and the clamp below keeps
            // the page from 1 to pageCount; either soft key returns to the menu.
            if (isPrevPressed()) {
               --pageIndex;
            } else if (isNextPressed()) {
               ++pageIndex;
            }

            if (pageIndex < 1) {
               pageIndex = 1;
            } else if (pageIndex > pageCount) {
               pageIndex = pageCount;
            }

            if (Display2.keyCode == -6 || Display2.keyCode == -7) {
               setPendingState(2);
            }
            break;
         case 6:
            // The order matters: a mode requested during update() is applied before this frame's
            // input, logic and drawing.
            board.applyPendingMode();
            board.handleInput();
            board.updateTick();
            board.render(graphics);
            break;
         case 13:
            GameScreen.uiManager.drawBackgroundTiles();
            GameScreen.uiManager.drawAboutScreen();
            if (isPrevPressed()) {
               --pageIndex;
            } else if (isNextPressed()) {
               ++pageIndex;
            }

            if (pageIndex < 1) {
               pageIndex = 1;
            } else if (pageIndex > pageCount) {
               pageIndex = pageCount;
            }

            if (Display2.keyCode == -6 || Display2.keyCode == -7) {
               setPendingState(2);
            }
            break;
         case 14:
            GameScreen.uiManager.drawBackgroundTiles();
            GameScreen.uiManager.drawSettingsScreen();
            // Volume steps are clamped to 0 to 5 and applied right away through applyLevel; the
            // step is saved only when a soft key leaves the screen.
            if (isPrevPressed()) {
               --selectedIndex;
               if (selectedIndex < 0) {
                  selectedIndex = 0;
               }

               applyLevel();
            } else if (isNextPressed()) {
               ++selectedIndex;
               if (selectedIndex > 5) {
                  selectedIndex = 5;
               }

               applyLevel();
            }

            if (Display2.keyCode == -6 || Display2.keyCode == -7) {
               setPendingState(2);
               saveLevel();
            }
            break;
         case 15:
            GameScreen.uiManager.drawBackgroundTiles();
            GameScreen.uiManager.drawAchievementScreen();
            break;
         case 16:
            this.introScreen.paint(graphics);
            break;
         default:
            break;
         }

         // The overlays are drawn after the screen so they appear on top, with the Dialogs box
         // drawn last.
         if (dialog != null) {
            dialog.handleBack();
         }

         this.menu.render();
         Dialogs.render(graphics);

         // Music is checked every frame once the game board's UI manager exists.
         if (GameScreen.uiManager != null) {
            GameScreen.uiManager.playMusicOnKey();
         }

      } catch (Exception e) {
      }
   }

   /**
    * Locks the display and sends the app back to the main menu on the next update.
    */
   public final void handleAction() {
      Display2.setLocked(true);
      setPendingState(2);
   }

   /**
    * Current screen id, as committed by update().
    */
   public final int getState() {
      return state;
   }

   public static void stopSound() {
      Device.stopSound();
   }

   static {
      Display2.font.stringWidth("正");
   }

   /**
    * Sets both volume channels to the same level.
    */
   public static void applyLevel() {
      // Volume is selectedIndex * 20, so 0..5 gives 0 to 100; for example, 3 gives 60. soundOn is
      // false only at 0.
      Device.setVolume(selectedIndex * 20, selectedIndex * 20);
      soundOn = selectedIndex > 0;
   }

   /**
    * True for the select key or keypad '5' (53).
    */
   public static boolean isOkPressed() {
      switch(Display2.keyCode) {
      case -5:
      case 53:
         return true;
      default:
         return false;
      }
   }

   /**
    * True for the left key or keypad '4' (52); the help, about and settings screens use it.
    */
   public static boolean isPrevPressed() {
      switch(Display2.keyCode) {
      case -3:
      case 52:
         return true;
      default:
         return false;
      }
   }

   /**
    * True for the right key or keypad '6' (54).
    */
   public static boolean isNextPressed() {
      switch(Display2.keyCode) {
      case -4:
      case 54:
         return true;
      default:
         return false;
      }
   }

   /**
    * True for the down key or keypad '8' (56), the same pair the main menu uses to move down.
    */
   public static boolean isDownPressed() {
      switch(Display2.keyCode) {
      case -2:
      case 56:
         return true;
      default:
         return false;
      }
   }

   /**
    * True for the up key or keypad '2' (50).
    */
   public static boolean isUpPressed() {
      switch(Display2.keyCode) {
      case -1:
      case 50:
         return true;
      default:
         return false;
      }
   }

   // Maps a menu row to the row of its label strip; both tables are packed as 4-bit nibbles.
   private static int unpackIndex(int row) {
      // The row's nibble in the first constant picks which nibble of the second constant to read;
      // the result is the label strip row used at y = index * 13 in drawMenuPage.
      return (int)(581474276400L >> (((int)(87168576L >> (row << 2)) & 15) << 2) & 15L);
   }

   /**
    * Linear scan that returns true on the first match; an empty array gives false.
    */
   public static boolean contains(int[] values, int value) {
      for(int i = 0; i < values.length; ++i) {
         if (values[i] == value) {
            return true;
         }
      }

      return false;
   }

   public static void drawOutlinedText(String text, int color, int outlineColor, int x, int y, int anchor) {
      Display2.g.setColor(outlineColor);
      // Four copies shifted by one pixel left, right, up and down in the outline colour form the
      // border. Every copy uses anchor 20 (TOP|LEFT), so x and y always mark the top-left corner.
      Display2.g.drawString(text, x - 1, y, 20);
      Display2.g.drawString(text, x + 1, y, 20);
      Display2.g.drawString(text, x, y - 1, 20);
      Display2.g.drawString(text, x, y + 1, 20);
      // The main colour is drawn last so it sits on top of the outline.
      Display2.g.setColor(color);
      Display2.g.drawString(text, x, y, 20);
   }

   /**
    * Same one-pixel outline as drawOutlinedText, but drawn through Sprite.drawText with the given
    * anchor.
    */
   public static void drawOutlinedSprite(String text, int color, int outlineColor, int x, int y, int anchor) {
      Display2.g.setColor(outlineColor);
      Sprite.drawText(text, x - 1, y, anchor, true);
      Sprite.drawText(text, x + 1, y, anchor, true);
      Sprite.drawText(text, x, y - 1, anchor, true);
      Sprite.drawText(text, x, y + 1, anchor, true);
      Display2.g.setColor(color);
      Sprite.drawText(text, x, y, anchor, true);
   }

   // Maps a menu row to its action id, packed as 4-bit nibbles.
   private static int unpackNibble(int row) {
      // Shifting by row * 4 brings that row's 4-bit field to the bottom and the mask keeps it; for
      // example row 3 reads bits 12 to 15, so the result is always 0 to 15.
      return (int)(87168576L >> (row << 2) & 15L);
   }

   /**
    * Draws five rows starting at menu row first, spaced by the height of sheet frame 56 plus 5
    * pixels; anchor 3 (HCENTER|VCENTER) centres each row on x.
    */
   private void drawMenuPage(int top, int first, int count, boolean intro) {
      int rowHeight = Stage.teachSheet.setFrame(56).getHeight() + 5;

      for(int row = first; row < first + 5; ++row) {
         int x = 120;
         // During the slide-in, even rows move right from -60 and odd rows move left from 300, 30
         // pixels per step; at introStep 6 both reach 120, the resting x.
         if (intro) {
            // rows slide in from alternating sides
            x = row % 2 == 0 ? -60 + this.introStep * 180 / 6 : 300 - this.introStep * 180 / 6;
         }

         int slot = row - first;
         // The selected row uses frame 56 and the others frame 57; its 13-pixel label strip is cut
         // from the sheet image at y = unpackIndex(row) * 13.
         Stage.teachSheet.setFrameTinted(row == this.cursorIndex ? 56 : 57, (byte)-1);
         Stage.teachSheet.drawFrame(x, top + slot * rowHeight, 3);
         if (row == this.cursorIndex) {
            Stage.teachSheet.setFrame(54);
            Painter.drawRegion(Stage.teachSheet.image, x, top + slot * rowHeight, 0, unpackIndex(row) * 13, Stage.teachSheet.image.getWidth(), 13, 3);
            // Extra tint for the frame after a cursor move.
            if (this.redrawNeeded) {
               Stage.teachSheet.setFrameTinted(56, (byte)1);
               Stage.teachSheet.drawFrame(x, top + slot * rowHeight, 3);
            }
         } else {
            Stage.teachSheet.setFrame(55);
            Painter.drawRegion(Stage.teachSheet.image, x, top + slot * rowHeight, 0, unpackIndex(row) * 13, Stage.teachSheet.image.getWidth(), 13, 3);
         }
      }

      this.redrawNeeded = false;
      if (intro) {
         ++this.introStep;
         // The step goes up after each drawn frame, so seven frames are drawn (steps 0 to 6)
         // before introPlaying turns false.
         if (this.introStep > 6) {
            this.introPlaying = false;
         }
      } else {
         ++animTick;
         // The pointers sit 18 pixels above the first row and 18 pixels below the fifth row's
         // position, top + 4 * rowHeight, and are animated by animTick.
         Stage.drawPointerLeft(120, top - 18, animTick);
         Stage.drawPointerRight(120, top + rowHeight * 5 - rowHeight + 18, animTick);
      }

   }

   /**
    * Writes all saved progress, then commits once at the end. Key 1 is set to 1 so the next launch
    * reads firstRun as false.
    */
   public static void saveGame() {
      Display2.writeInt(1, 1, 0);
      Display2.writeInt(GameScreen.defaultSpeed, 2482, 0);
      Display2.writeInt(GameScreen.defaultMaxSelections, 2514, 0);
      Display2.writeInt(GameScreen.defaultLives, 2418, 0);
      Display2.writeInt(GameScreen.initialTier, 2450, 0);

      for(int i = 0; i < 26; ++i) {
         Display2.writeInt(GameScreen.achievementDone[i], 2001, i);
      }

      // phase is rebuilt as the sum of the 30 best scores, the same way loadGame does it; for
      // example scores of 10, 20 and the rest 0 give 30.
      GameScreen.phase = 0;

      for(int i = 0; i < 30; ++i) {
         Display2.writeInt(GameScreen.bestScores[i], 82, i);
         Display2.writeInt(GameScreen.attempts[i], 1042, i);
         GameScreen.phase += GameScreen.bestScores[i];
      }

      Display2.writeInt(Stage.currentLevel, 49, 0);
      Display2.writeInt(levelIndex, 65, 0);

      // Each skill flag is stored as 1 or 0 and read back by loadGame as == 1.
      for(int i = 0; i < 3; ++i) {
         Display2.writeInt(board.skillUnlocked[i] ? 1 : 0, 2609, i);
      }

      Display2.writeInt(Stage.killCount, 2660, 0);
      Display2.writeInt(Stage.maxSimultaneousKills, 2721, 0);
      Display2.writeInt(settingFlag ? 1 : 0, 2769, 0);
      Display2.writeInt(Stage.maxCombo, 2738, 0);
      Display2.writeInt(GameScreen.score, 2852, 0);
      Display2.writeInt(GameScreen.pendingMoves, 2788, 0);

      int i;
      for(i = 0; i < 7; ++i) {
         Display2.writeInt(ScriptRunner.unlockedItems[i], 2913, i);
      }

      for(i = 0; i < 6; ++i) {
         Display2.writeInt(ScriptRunner.terrainFlags[i], 3025, i);
      }

      Display2.writeInt(ScriptRunner.unusedCounter, 3121, 0);
      Display2.commitRecord();
   }

   /**
    * Writes only the board defaults, achievement flags, score and pending moves, then commits;
    * levels, skills and phase are left as stored.
    */
   public static void saveProgress() {
      Display2.writeInt(GameScreen.defaultSpeed, 2482, 0);
      Display2.writeInt(GameScreen.defaultMaxSelections, 2514, 0);
      Display2.writeInt(GameScreen.defaultLives, 2418, 0);
      Display2.writeInt(GameScreen.initialTier, 2450, 0);

      for(int i = 0; i < 26; ++i) {
         Display2.writeInt(GameScreen.achievementDone[i], 2001, i);
      }

      Display2.writeInt(GameScreen.score, 2852, 0);
      Display2.writeInt(GameScreen.pendingMoves, 2788, 0);
      Display2.commitRecord();
   }

   /**
    * Reads back what saveGame stores, after reopening the record.
    */
   public static void loadGame() {
      Display2.openRecord();
      // A stored value is used only when it is above 0; otherwise the current default stays. For
      // example a stored 0 leaves defaultSpeed as it is, while a stored 3 replaces it.
      GameScreen.defaultSpeed = Display2.readInt(2482, 0) > 0 ? Display2.readInt(2482, 0) : GameScreen.defaultSpeed;
      GameScreen.defaultMaxSelections = Display2.readInt(2514, 0) > 0 ? Display2.readInt(2514, 0) : GameScreen.defaultMaxSelections;
      GameScreen.defaultLives = Display2.readInt(2418, 0) > 0 ? Display2.readInt(2418, 0) : GameScreen.defaultLives;
      GameScreen.initialTier = Display2.readInt(2450, 0) > 0 ? Display2.readInt(2450, 0) : GameScreen.initialTier;

      for(int i = 0; i < 26; ++i) {
         GameScreen.achievementDone[i] = Display2.readInt(2001, i);
      }

      // Recomputed here as the sum of the loaded best scores, so phase matches what saveGame
      // computed.
      GameScreen.phase = 0;

      for(int i = 0; i < 30; ++i) {
         GameScreen.bestScores[i] = Display2.readInt(82, i);
         GameScreen.attempts[i] = Display2.readInt(1042, i);
         GameScreen.phase += GameScreen.bestScores[i];
      }

      Stage.currentLevel = Display2.readInt(49, 0);
      levelIndex = Display2.readInt(65, 0);

      int i;
      for(i = 0; i < 3; ++i) {
         board.skillUnlocked[i] = Display2.readInt(2609, i) == 1;
      }

      StringBuffer message = new StringBuffer();
      System.out.println(message.append(" 加载游戏 ").append(board.skillUnlocked[0]).toString());
      Stage.killCount = Display2.readInt(2660, 0);
      Stage.maxSimultaneousKills = Display2.readInt(2721, 0);
      Stage.maxCombo = Display2.readInt(2738, 0);
      settingFlag = Display2.readInt(2769, 0) == 1;
      // skipCooldown comes from key 33, written by saveSettings, while advancedDrops is set true
      // whatever key 17 holds.
      GameScreen.skipCooldown = Display2.readInt(33, 0) == 1;
      GameScreen.advancedDrops = true;
      GameScreen.score = Display2.readInt(2852, 0);
      GameScreen.pendingMoves = Display2.readInt(2788, 0);

      for(i = 0; i < 7; ++i) {
         ScriptRunner.unlockedItems[i] = Display2.readInt(2913, i);
      }

      for(i = 0; i < 6; ++i) {
         ScriptRunner.terrainFlags[i] = Display2.readInt(3025, i);
      }

      ScriptRunner.unusedCounter = Display2.readInt(3121, 0);
   }

   /**
    * Stores the two booleans as 1 or 0 and commits; loadGame reads key 33 back as == 1.
    */
   public static void saveSettings() {
      Display2.writeInt(GameScreen.skipCooldown ? 1 : 0, 33, 0);
      Display2.writeInt(GameScreen.advancedDrops ? 1 : 0, 17, 0);
      Display2.commitRecord();
   }

   public static void saveLevel() {
      // Any exception while saving is ignored, so leaving the settings screen goes ahead even if
      // the save fails.
      try {
         Display2.writeInt(selectedIndex, 3137, 0);
         Display2.commitRecord();
      } catch (Exception e) {
      }

   }

   /**
    * Opens the record before reading, so it can be called before load() has run; it returns the
    * stored volume step.
    */
   public static int loadLevel() {
      Display2.openRecord();
      return Display2.readInt(3137, 0);
   }
}
