/*
 * Draws and drives the in-game interface screens: the purchase panel, story and world/level select
 * pages, the pause menu, the item shop, the task panel, the achievement list, the level result
 * sequence, help/about/settings pages and the play HUD. Each draw method renders one frame and
 * then reads Display2.keyCode, so drawing and input handling happen in the same call and screen
 * changes go through GameScreen.requestMode or MainCanvas.setPendingState. The UI sheets and
 * animation data are static, load once in the first constructor and are shared by every instance.
 * The shop and the achievement list share shopSelection, shopTopRow and helpLines, so
 * resetPurchaseCursor or resetAchievementList must run before the matching screen is shown. Level
 * tasks are built by startLevelTasks and must exist before updateTaskStates, advanceTasks or
 * drawTaskScreen touch the task arrays; kill and combo counters are static and shared with the
 * rest of the game.
 */
package st;

import engine.core.anim.api.SheetProvider;
import engine.core.sprite.anim.SpriteData;
import engine.core.sprite.anim.Logger;
import engine.core.gfx.Painter;
import engine.core.res.ResourcePack;
import engine.core.ui.Device;
import engine.core.ui.Dialogs;
import engine.core.ui.Display2;
import engine.core.ui.Sprite;
import game.*;

import javax.microedition.lcdui.Image;

/**
 * Implements SheetProvider so the sprite data built in the constructor can ask this object for
 * picture packs through getPicSheet.
 */
public final class Stage implements SheetProvider {
    /**
     * Backdrop animation data, built once by the first constructor with that instance as its
     * provider; drawStoryPage, drawBackdrop and the select screens pick actions from it.
     */
    public static SpriteData uiDataLoader = null;
    /**
     * Main UI sheet. getPicSheet returns it for sheet id 31, and uiPicSheetRef points to the same
     * pack.
     */
    public static ResourcePack uiPicSheet = null;
    /**
     * Secondary UI sheet that almost every panel, digit strip and soft key in this class draws
     * from. Methods call setFrame and then draw, so the selected frame is shared state that
     * changes between calls.
     */
    public static ResourcePack uiPicSheetAlt = null;
    /**
     * Sheet for the unlock flash frames and the HUD shield marker. drawFlashEffect checks its
     * image for null before drawing from it.
     */
    public static ResourcePack teachSheet;
    /**
     * Second reference to uiPicSheet, used only for the scrolling background tiles.
     */
    private static ResourcePack uiPicSheetRef;
    private GameScreen game;
    /**
     * Only its length is read here: loadAssets uses it to size the purchase tip box.
     */
    private String tipText = "为了拯救星之精灵，需要您伸出援手，购买正版，只需4元，并有惊喜大礼赠送。只需支付信息费4元，需发送1条短信，4元/条（不含通信费）";
    private int tipBoxWidth;
    private int tipBoxHeight;
    /**
     * Characters per wrapped line in the purchase tip. It sets both the box height and the wrap
     * width passed to drawWrapped.
     */
    private int tipLineLength;
    /**
     * Frame index of the story animation, shared by all instances. It runs from 0 to 51 and then
     * resets.
     */
    private static int animTick = 0;
    /**
     * Index of the text from MainCanvas.cursorSprite shown on the story page.
     */
    public int storyPage = 0;
    /**
     * Pause menu labels. Rows pick a label through readPackedDigit, so the shown order follows
     * packedDigits and not this array order.
     */
    private String[] menuItems = {"继续游戏", "本关任务", "成就一览", "QQ社区", "游戏设置", "游戏帮助", "退出本关"};
    /**
     * Packs one menu id per 4-bit group, lowest group first. readPackedDigit unpacks it.
     */
    private long packedDigits = 6636048L;
    /**
     * Absolute index of the highlighted pause menu entry. The menu branch in drawPauseMenu keeps
     * it between 0 and 5.
     */
    private int cursor;
    /**
     * First entry of the three-row window shown in the pause menu. The input code keeps cursor
     * inside menuScroll..menuScroll+2.
     */
    private int menuScroll;
    /**
     * Animation counter for the pause menu pointers. It is masked to 16 bits so the modulo
     * indexing stays non-negative.
     */
    private int frameCounter = 0;
    /**
     * Latch that lets playMusicOnKey play its sound only once until another part of the game
     * clears it.
     */
    public boolean pressHandled = false;
    public boolean exitHandled = false;
    /**
     * Completion flag per task slot. Slot 0 is the main task and slots 1 and 2 are the challenge
     * tasks; startLevelTasks replaces the array.
     */
    public boolean[] taskDone = {false, false, false};
    /**
     * Four-step bob cycle (-1, 0, 1, 0) indexed by a tick modulo 4. Pointers, the hand cursor, the
     * praise text and the world arrows use it for a one-pixel wobble.
     */
    public static int[] dirOffsets = {-1, 0, 1, 0};
    private int shakeTick = 0;
    /**
     * Icon frame per shop row, indexed by absolute row. A value of -1 draws no icon; rows 0 and 1
     * use their own blinking frames in drawShopScreen instead.
     */
    private int[] taskIcons = {-1, -1, 146, 147, 149, 148, 158, 156, 144};
    public boolean taskStarted = false;
    /**
     * Static switch for the two challenge tasks. When false, advanceTasks only updates slot 0, the
     * task panel shows no challenges and the result screen awards a fixed three stars.
     */
    public static boolean taskActive = false;
    /**
     * Task type per slot. The type picks the target rule, the text, and how updateTaskStates and
     * advanceTasks judge the slot.
     */
    public int[] taskTypes;
    /**
     * Goal value per slot, for example an enemy count, a minute limit or a stat level, set in
     * startLevelTasks.
     */
    public int[] taskTargets;
    /**
     * Counter or event flag per slot. Count tasks add to it; event tasks set it to 1.
     */
    public int[] taskProgress;
    private String[] taskTexts;
    /**
     * True until the challenge text has finished its first entry into the task panel. While it is
     * set the text stays pinned at the top of the clip window.
     */
    private boolean textScrollReset = true;
    private int line1Height;
    private int line2Height;
    /**
     * Shared animation counter. It blinks the shop icons, scrolls the task panel text and is reset
     * by several screens, so entering one screen restarts the animation of another.
     */
    private static int scrollTimer = 0;
    /**
     * Total kills outside endless mode, shown on the achievement screen.
     */
    public static int killCount = 0;
    /**
     * Largest chainCount reached outside endless mode.
     */
    public static int maxSimultaneousKills = 0;
    /**
     * Kills since the combo window last closed. updateCombo clears it and recordKill raises it.
     */
    private static int chainCount = 0;
    private int starLevel = 0;
    /**
     * Shown on the achievement screen. Only read here; other code sets it.
     */
    public static int maxCombo = 0;
    /**
     * Compared with a combo task target in updateTaskStates and shown on the result screen.
     */
    public static int streakCount = 0;
    /**
     * Shown as the result score and copied into bestScores when a level is unlocked from the
     * purchase panel.
     */
    public static int shardBonus = 0;
    /**
     * Position inside the five-step combo window. updateCombo counts it up to 5, and recordKill
     * resets it to 0 once it has reached 5.
     */
    private static int comboStep = 0;
    /**
     * When set, drawPraise shows the praise word for about 21 calls and then clears it.
     */
    public boolean showPraise = false;
    private int praiseTimer = 0;
    private int praiseLevel = 0;
    /**
     * Wrapped description lines shown by drawScrollText. For achievements the last line holds the
     * reward value.
     */
    private String[] helpLines;
    /**
     * Vertical offset of the scrolling description text. It starts at 36 (below the 36-pixel
     * window) when there are more than two lines.
     */
    private int helpScroll = 0;
    /**
     * Selected row in whichever list is open, the shop or the achievement list. Each screen clamps
     * it to its own range.
     */
    private int shopSelection;
    private int shopTopRow;
    /**
     * Step of the result screen sequence: 0 panel slides in, 1 labels, 2 numbers, 3 stars, 4
     * waiting for input or pending pop-ups.
     */
    public int introPhase = 0;
    /**
     * Ticks spent in the current introPhase. Each phase resets it to 0 when it ends.
     */
    public int introTick = 0;
    private static String[] worldNames = {"歌语森林", "铄金矿洞", "灼炎沙漠", "水晶雪原", "机械工厂"};
    /**
     * Selected world, 0 to 4, matching the five entries of worldNames. Levels of world w are
     * indices w*6 to w*6+5.
     */
    public int worldIndex;
    /**
     * Frame counter on the select screens. In world select it scrolls long descriptions; in level
     * select its first ten values drive the slide-in.
     */
    private int titleScrollX;
    private boolean slideDone;
    private boolean slideLeft;
    private boolean slideRight;
    /**
     * Horizontal offset of the world titles while they slide. It moves 80 pixels per call between
     * -240 and 240.
     */
    private int slideOffset;
    private boolean slideSettled;
    /**
     * True during the first slide-in after resetSlide. Input is ignored until it ends.
     */
    private boolean slideStart;
    /**
     * Set when a world is confirmed and cleared by the right soft key in level select. Other code
     * is expected to read it to switch pages.
     */
    public boolean exitPending;
    /**
     * Selected level slot inside the current world, wrapped to 0..5.
     */
    public int levelCursor;
    /**
     * Highest unlocked level index, shared. Levels up to this index can be entered, and the
     * purchase and result code stop raising it at 29.
     */
    public static int currentLevel = 0;
    /**
     * Makes drawLevelSelect play the unlock flash on slot currentLevel % 6 once the slide-in has
     * finished.
     */
    public static boolean comboFlash = false;
    public static int flashTick = 0;
    /**
     * Set together with flashArg by startFlash and cleared by drawFlashEffect when the flash ends.
     */
    public static boolean shardPopup = false;
    public static int flashArg = 0;
    private static int spareCounter = 0;
    private static boolean hintShown = false;
    /**
     * Frame images cached on the first drawSettingsScreen call so later calls skip the setFrame
     * lookups.
     */
    private Image frameBorderA;
    private Image frameTileH;
    private Image frameTileV;
    /**
     * Seconds remaining in the level, recomputed by drawHud on every call. updateTaskStates reads
     * it for the time-limit task.
     */
    public int timeLeft;
    /**
     * Minute and second values last shown. drawHud keeps showing them while the game is not in
     * mode 1, which freezes the clock.
     */
    public int lastMinutes;
    private int lastSeconds;
    private static Logger effectPlayer;
    private ResourcePack achievementPack;
    private static SpriteData achievementAnimData = null;
    /**
     * When set, the result screen shows the reward message once before any achievement pop-ups.
     */
    public boolean pendingTeach;
    /**
     * Background scroll offsets in pixels. They move diagonally 2 pixels per step and jump back to
     * 0 at 110, two 55-pixel tiles.
     */
    private int bgScrollX;
    private int bgScrollY;
    private int bgTick;

    /**
     * Sheets and data are loaded only when their static field is still null, so only the first
     * Stage pays the load cost and later instances reuse them. uiDataLoader keeps the first
     * instance as its SheetProvider.
     */
    public Stage(GameScreen screen) {
        int[] iconFrames = {118, 120, 122, 119, 123};
        int[] titleFrames = {61, 62, 64, 63, 65};
        this.worldIndex = 0;
        this.titleScrollX = 0;
        this.slideDone = false;
        this.slideLeft = false;
        this.slideRight = false;
        this.slideOffset = 0;
        this.slideSettled = false;
        this.slideStart = true;
        this.exitPending = false;
        this.levelCursor = 0;
        int[] slotWidths = {15, 15, 15, 15, 5};
        int[] slotHeights = {20, 20, 20, 20, 15};
        this.timeLeft = 0;
        this.pendingTeach = false;
        this.bgScrollX = 0;
        this.bgScrollY = 0;
        this.bgTick = 0;
        if (uiPicSheet == null) {
            uiPicSheet = ResourcePack.load("uipic", -1);
            // Both sheets load together and uiPicSheetRef is aliased in the same step, so they are
            // either all set or all null.
            uiPicSheetAlt = ResourcePack.load("uipic1", -1);
            uiPicSheetRef = uiPicSheet;
        }

        if (uiDataLoader == null) {
            uiDataLoader = new SpriteData(this, "uidata", 40);
        }
        if (teachSheet == null) {
            teachSheet = ResourcePack.load("teach", -1);
        }
        this.game = screen;
    }

    /**
     * Sheet id 31 is served from the UI pack. Any other id is passed to GameScreen.player, so for
     * example getPicSheet(3, 5) returns player.getPack(3, 5).
     */
    @Override
    public final ResourcePack getPicSheet(int index, int sheet) {
        if (sheet != 31) {
            return GameScreen.player.getPack(index, sheet);
        }
        return uiPicSheet;
    }

    /**
     * Call before drawPurchasePanel. It sets the box size from the tip text length and tries once
     * to load the shared tip image.
     */
    public final void loadAssets() {
        this.tipLineLength = 18;
        // Ceiling division: with a 40-character text, 40 / 18 = 2 with remainder 4, giving 3
        // lines. A text of exactly 36 characters gives 2.
        int lines = this.tipText.length() / this.tipLineLength + (this.tipText.length() % this.tipLineLength == 0 ? 0 : 1);
        if (ScriptRunner.tipImage == null) {
            try {
                // A failed load leaves tipImage null and the dialog box is then drawn with a null
                // image, so a missing file is tolerated here.
                ScriptRunner.tipImage = Image.createImage("/tip.png");
            } catch (Exception e) {
                // the tip frame image is optional
            }
        }

        this.tipBoxWidth = 240;
        // 16 pixels per line plus 24 of padding. Three lines give a height of 72.
        this.tipBoxHeight = (lines << 4) + 24;
    }

    /**
     * Runs once per frame while the purchase offer is up. While a Dialogs box is open only the OK
     * key is handled: it returns to the previous mode and, if that was mode 1, first runs the
     * thank-you script. Otherwise it draws the offer and acts on the soft keys.
     */
    public final void drawPurchasePanel() {
        Display2.fillScreen(0);
        if (Dialogs.isOpen()) {
            if (MainCanvas.isOkPressed()) {
                if (this.game.previousMode == 1) {
                    ScriptRunner.runScript("ThankForbuy()");
                    this.game.requestMode(1);
                    return;
                }

                this.game.requestMode(this.game.previousMode);
            }

            return;
        }

        // The box is placed so its bottom edge sits 30 pixels above the 320-pixel screen bottom. A
        // 72-pixel box therefore starts at y 218.
        Dialogs.drawDialogBox(Display2.g, ScriptRunner.tipImage, 16772312, 100, 0, 320 - this.tipBoxHeight - 30, this.tipBoxWidth, this.tipBoxHeight);
        Display2.g.setColor(0);
        ScriptRunner.drawWrapped(
                Display2.g, "为了拯救星之精灵，需要您伸出援手，购买正版，只需4元，并有惊喜大礼赠送。只需支付信息费4元，需发送1条短信，4元/条（不含通信费）", 14, 320 - this.tipBoxHeight - 30 + 14, this.tipLineLength, 6946816
        );
        drawConfirmButton();
        drawBackButton();
        // Left soft key accepts: grant 500 shards, turn on advanced drops, unlock the next level
        // when this level is the frontier, then save both game and settings.
        if (Display2.keyCode == -6) {
            ScriptRunner.showTextBox("感谢您激活游戏，您已得到星之碎片×500，请尽情享受游戏吧！", -1);
            GameScreen.score += 500;
            GameScreen.advancedDrops = true;
            // Unlocking requires that the player is on the furthest level, that it is below 29
            // (the last index) and that the panel was opened from mode 1. This keeps currentLevel
            // from passing the final level.
            if (currentLevel == GameScreen.levelId && currentLevel < 29 && this.game.previousMode == 1) {
                ++currentLevel;
                startComboFlash();
            }

            MainCanvas.saveGame();
            MainCanvas.saveSettings();
        }

        // Right soft key declines and goes to mode 8. The level still unlocks under the same
        // conditions, and it records shardBonus as the best score and 3 in attempts, which the
        // select screens read as the star count.
        if (Display2.keyCode == -7) {
            this.game.requestMode(8);
            if (currentLevel == GameScreen.levelId && currentLevel < 29 && this.game.previousMode == 1) {
                ++currentLevel;
                startComboFlash();
                GameScreen.bestScores[GameScreen.levelId] = shardBonus;
                GameScreen.attempts[GameScreen.levelId] = 3;
                MainCanvas.saveGame();
            }
        }
    }

    /**
     * Plays the 52-frame story animation, one action per call starting at action 33, and then
     * returns the board to mode 1. The page text is centered over the animation.
     */
    public final void drawStoryPage() {
        Display2.fillScreen(11704446);
        uiDataLoader.setAction(33 + animTick);
        uiDataLoader.drawTile(0, 0, 0);
        if (++animTick >= 52) {
            animTick = 0;
            MainCanvas.board.requestMode(1);
        }
        // Rough line count used to lift the text block. Because of integer division, any text
        // under 2800 characters gives 1. For example, a 300-character text gives 300/200 = 1, 1/14
        // = 0, plus 1 = 1 line, so the text starts at y 148.
        int lines = MainCanvas.cursorSprite.getText(this.storyPage).length() / 200 / 14 + 1;
        ScriptRunner.drawWrappedCentered(Display2.g, MainCanvas.cursorSprite.getText(this.storyPage), 120, 148 - lines / 2 * 24, 14, 16447926, 149513);
    }

    /**
     * Draws a still frame of the story backdrop without advancing animTick.
     */
    public static void drawBackdrop(int index) {
        Display2.fillScreen(11704446);
        uiDataLoader.setAction(index + 33);
        uiDataLoader.drawTile(0, 0, 0);
    }

    // the menu order is packed as 4-bit entries
    private int readPackedDigit(int index) {
        // index << 2 turns an entry number into a bit offset. For index 2 the value is shifted 8
        // bits and masked with 15, which returns bits 8 to 11.
        return (int) (this.packedDigits >> (index << 2) & 15L);
    }

    /**
     * Plays sound 0 for the first key press after the latch is cleared. pressHandled is set before
     * the state switch, so a press in a state with no sound still uses up the latch. Nothing
     * happens in mode 6.
     */
    public final void playMusicOnKey() {
        if (Display2.pressedKeys == 0) {
            return;
        }

        if (GameScreen.currentMode != 6) {
            if (this.pressHandled) {
                return;
            }
            this.pressHandled = true;
            switch (MainCanvas.state) {
                case 0:
                case 3:
                case 13:
                    Device.playSound(0);
                    return;
                case 6:
                    switch (GameScreen.currentMode) {
                        case 8:
                            Device.playSound(0);
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * One-shot sound guarded by exitHandled. Once it has played, later calls do nothing until
     * something clears the flag.
     */
    public final void playMusicOnce() {
        if (this.exitHandled) {
            return;
        }

        this.exitHandled = true;
        Device.playSound(0);
    }

    public final void playSound(int id) {
        Device.playSound(id);
    }

    /**
     * Puts the pause menu back on its first entry and makes the task text scroll in again the next
     * time it is shown.
     */
    public final void resetPauseMenu() {
        this.cursor = 0;
        this.menuScroll = 0;
        scrollTimer = 20;
        scrollTimer = 0;
        this.textScrollReset = true;
    }

    /**
     * Draws the pause panel with the four stat rows, the two item slots and a three-row menu
     * window, then handles input in this order: a pending confirm box, right soft key to resume,
     * OK to act on the entry, then up/down movement with wrap.
     */
    public final void drawPauseMenu() {
        ++this.frameCounter;
        // The mask keeps the counter between 0 and 65535, so frameCounter % 4 in the pointer
        // helpers never goes negative.
        this.frameCounter &= 0xffff;
        Display2.g.setColor(16772569);
        Display2.g.fillRect(32, 44, 176, 236);
        drawFrameBorder(32, 44, 176, 240);
        Display2.g.setColor(16037632);
        uiPicSheetAlt.setFrame(75);
        uiPicSheetAlt.drawFrameTransformed(69, 51, 24, 0);
        uiPicSheetAlt.drawFrameTransformed(69, 51, 20, 2);
        uiPicSheetAlt.setFrame(79);
        uiPicSheetAlt.drawFrameTransformed(40, 81, 20, 0);
        uiPicSheetAlt.drawFrameTransformed(98, 81, 24, 2);
        uiPicSheetAlt.setFrame(76);
        uiPicSheetAlt.drawFrameTransformed(69, 111, 24, 0);
        uiPicSheetAlt.drawFrameTransformed(69, 111, 20, 2);
        Effects.menuPanel.draw(69, 114, 20, 0, -1);
        Display2.g.setColor(11781379);
        Display2.g.fillRect(102, 54, 40, 80);
        Display2.g.setColor(16644466);
        Display2.g.drawRect(101, 53, 42, 82);
        Display2.g.setColor(5867264);
        Display2.g.drawRect(100, 52, 44, 84);

        // Stat rows are 19 pixels apart starting at y 63, and the fourth row sits 2 pixels lower.
        // Row 2 is centered at 54 + 38 + 9 = 101.
        for (int row = 0; row < 4; ++row) {
            uiPicSheetAlt.setFrame(row + 92);
            uiPicSheetAlt.drawFrameTransformed(113, 54 + row * 19 + 9 + (row == 3 ? 2 : 0), 3, 0);
            int value;
            if (row == 0) {
                value = GameScreen.lives;
            } else if (row == 1) {
                value = GameScreen.maxSelections;
            } else if (row == 2) {
                value = GridUnit.defaultStepLimit;
            } else {
                value = GameScreen.tierIndex;
            }

            // Values above 9 move 4 pixels left so a two-digit number stays roughly centered in
            // the column.
            drawScoreDigits(
                uiPicSheetAlt.setFrame(96),
                128 + (value > 9 ? -4 : 0),
                54 + row * 19 + 9 + (row == 3 ? 2 : 0) - 6,
                value,
                3,
                10,
                13,
                0
            );
        }

        uiPicSheetAlt.setFrame(0);
        uiPicSheetAlt.drawFrameTransformed(149, 64, 20, 0);
        uiPicSheetAlt.drawFrameTransformed(173, 64, 20, 2);
        uiPicSheetAlt.drawFrameTransformed(149, 101, 20, 0);
        uiPicSheetAlt.drawFrameTransformed(173, 101, 20, 2);
        // The item slots use tint value -1 when the item is owned or moves are pending and 100
        // otherwise, so unavailable items look different.
        uiPicSheetAlt.setFrameTinted(110, Effects.itemOwned ? (byte) -1 : (byte) 100);
        uiPicSheetAlt.drawFrame(173, 77, 3);
        uiPicSheetAlt.setFrameTinted(50, GameScreen.pendingMoves > 0 ? (byte) -1 : (byte) 100);
        uiPicSheetAlt.drawFrame(173, 114, 3);

        for (int row = 0; row < 3; ++row) {
            // The row whose absolute index (menuScroll + row) equals cursor gets the highlight
            // colour.
            Display2.g.setColor(this.menuScroll + row == this.cursor ? 12665914 : 16037632);
            Display2.g.fillRect(42, 154 + row * 30, 156, 29);
            // The label is looked up through the packed order, so screen row r shows
            // menuItems[readPackedDigit(menuScroll + r)].
            MainCanvas.drawOutlinedSprite(
                this.menuItems[this.readPackedDigit(this.menuScroll + row)],
                16777215,
                8263936,
                120,
                169 - Display2.lineHeight / 2 + row * 30,
                17
            );
        }

        drawPointerLeft(120, 149, this.frameCounter);
        drawPointerRight(120, 249, this.frameCounter);
        uiPicSheetAlt.setFrame(4);
        // Centers title frame 4 inside the 176-pixel panel that starts at x 32. The ribbon and
        // caption are placed relative to titleX.
        int titleX = 32 + (176 - uiPicSheetAlt.frameWidth(uiPicSheetAlt.currentFrame())) / 2;
        uiPicSheetAlt.drawFrame(titleX, 25, 20);
        uiPicSheetAlt.setFrame(81);
        uiPicSheetAlt.drawFrame(titleX + 18, 32, 20);
        uiPicSheetAlt.drawFrameTransformed(titleX + 18 + 80, 32, 24, 2);
        uiPicSheetAlt.setFrame(82);

        // Repeats the ribbon middle tile from offset 33 to under 83 in 18-pixel steps. That covers
        // offsets 33, 51 and 69, three tiles.
        for (int tileX = titleX + 18 + 15; tileX < titleX + 18 + 15 + 50; tileX += 18) {
            uiPicSheetAlt.drawFrame(tileX, 32, 20);
        }

        uiPicSheetAlt.setFrame(80);
        uiPicSheetAlt.drawFrame(titleX + 18 + 2 + 5, 34, 20);
        MainCanvas.drawOutlinedSprite("菜单", 16777215, 0, titleX + 18 + 46, 33, 17);
        uiPicSheetAlt.setFrame(70);
        uiPicSheetAlt.drawFrame(titleX - 15, 25, 20);
        uiPicSheetAlt.drawFrameTransformed(titleX - 15 + 3 + uiPicSheetAlt.frameWidth(4), 25, 20, 2);
        drawSoftKey(true, 41, 260);
        drawSoftKey(false, 171, 260);
        // All menu input waits while a script dialog is open.
        if (!ScriptRunner.dialogOpen) {
            // While the quit confirmation is up, only confirm or cancel is read and the method
            // returns, so menu keys cannot move the cursor behind it.
            if (Dialogs.isOpen()) {
                // Confirming the quit jumps to mode 8 and ends the running level script before
                // closing the box.
                if (Dialogs.isConfirmed()) {
                    this.game.requestMode(8);
                    ScriptRunner.finishScript();
                    Dialogs.dismiss();
                }

                if (Dialogs.isCancelled()) {
                    Dialogs.dismiss();
                }
                return;
            }

            if (-7 == Display2.keyCode) {
                this.game.requestMode(1);
            }

            // OK and the left soft key act on the unpacked id of the highlighted entry. Each id
            // maps to a mode request. Id 3 stops sound and logs a forum visit. Id 6 only opens the
            // quit tip, which the Dialogs branch above answers on a later call.
            if (MainCanvas.isOkPressed() || -6 == Display2.keyCode) {
                switch (this.readPackedDigit(this.cursor)) {
                    case 0:
                        this.game.requestMode(1);
                        break;
                    case 1:
                        this.game.requestMode(17);
                        break;
                    case 2:
                        this.game.requestMode(6);
                        break;
                    case 3:
                        Device.stopSound();
                        MainCanvas.dialog.logVisitForum();
                        break;
                    case 4:
                        this.game.requestMode(5);
                        break;
                    case 5:
                        this.game.requestMode(4);
                        break;
                    case 6:
                        ScriptRunner.showTip("放弃当前关卡？");
                        break;
                    default:
                        break;
                }
            }

            // Moving up past the top of the window pulls the window up with the cursor.
            if (MainCanvas.isUpPressed()) {
                --this.cursor;
                if (this.menuScroll > this.cursor) {
                    this.menuScroll = this.cursor;
                }
            }

            // Moving down past the third visible row pushes the window down, so it always shows
            // cursor-2 to cursor.
            if (MainCanvas.isDownPressed()) {
                ++this.cursor;
                if (this.menuScroll + 2 < this.cursor) {
                    this.menuScroll = this.cursor - 2;
                }
            }

            // Wraps from the top to entry 5 with the window on entries 3 to 5, and from past 5
            // back to entry 0 with the window at the top.
            if (this.cursor < 0) {
                this.cursor = 5;
                this.menuScroll = this.cursor - 2;
            }

            if (this.cursor > 5) {
                this.cursor = 0;
                this.menuScroll = this.cursor;
            }
        }
    }

    /**
     * Draws the up pointer, bobbing with dirOffsets[tick % 4] around y. It is drawn horizontally
     * centered at x 120.
     */
    public static void drawPointerLeft(int x, int y, int tick) {
        uiPicSheetAlt.setFrame(13);
        uiPicSheetAlt.drawFrameTransformed(120, y + dirOffsets[tick % 4], 33, 0);
    }

    /**
     * Draws the opposite pointer with the bob negated, so the two pointers move in opposite
     * directions.
     */
    public static void drawPointerRight(int x, int y, int tick) {
        uiPicSheetAlt.setFrame(13);
        uiPicSheetAlt.drawFrameTransformed(120, y - dirOffsets[tick % 4], 17, 3);
    }

    /**
     * Row 2 is the first row the shop keys can reach, because drawShopScreen clamps the selection
     * to at least 2. The window starts there too, and scrollTimer starts at 60 for the icon blink.
     */
    public final void resetPurchaseCursor() {
        this.shopSelection = 2;
        this.shopTopRow = 2;
        scrollTimer = 60;
    }

    /**
     * Draws the item shop: the same stat block as the pause menu, a three-row item list with a
     * scrollbar, the scrolling description, and the shard balance. Input follows: a pending
     * purchase confirm, the soft keys, the buy request with its cap checks, and up/down moves.
     */
    public final void drawShopScreen() {
        Display2.g.setColor(16772569);
        Display2.g.fillRect(32, 34, 196, 245);
        drawFrameBorder(32, 34, 196, 260);
        Display2.g.setColor(16037632);
        Display2.g.fillRect(37, 140, 188, 130);
        drawButtonBar(32, 34, 196, 260);
        uiPicSheetAlt.setFrame(75);
        uiPicSheetAlt.drawFrameTransformed(73, 41, 24, 0);
        uiPicSheetAlt.drawFrameTransformed(73, 41, 20, 2);
        uiPicSheetAlt.setFrame(79);
        uiPicSheetAlt.drawFrameTransformed(44, 71, 20, 0);
        uiPicSheetAlt.drawFrameTransformed(102, 71, 24, 2);
        uiPicSheetAlt.setFrame(76);
        uiPicSheetAlt.drawFrameTransformed(73, 101, 24, 0);
        uiPicSheetAlt.drawFrameTransformed(73, 101, 20, 2);
        Effects.menuPanel.draw(73, 104, 20, 0, -1);
        Display2.g.setColor(11781379);
        Display2.g.fillRect(111, 44, 40, 80);
        Display2.g.setColor(16644466);
        Display2.g.drawRect(110, 43, 42, 82);
        Display2.g.setColor(5867264);
        Display2.g.drawRect(109, 42, 44, 84);

        for (int row = 0; row < 4; ++row) {
            uiPicSheetAlt.setFrame(row + 92);
            uiPicSheetAlt.drawFrameTransformed(122, 44 + row * 19 + 9 + (row == 3 ? 2 : 0), 3, 0);
            int value;
            if (row == 0) {
                value = GameScreen.lives;
            } else if (row == 1) {
                value = GameScreen.maxSelections;
            } else if (row == 2) {
                value = GridUnit.defaultStepLimit;
            } else {
                value = GameScreen.tierIndex;
            }

            drawScoreDigits(
                uiPicSheetAlt.setFrame(96),
                142 + (value > 9 ? -4 : 0) - 5,
                44 + row * 19 + 9 + (row == 3 ? 2 : 0) - 6,
                value,
                3,
                10,
                13,
                0
            );
        }

        uiPicSheetAlt.setFrame(0);
        uiPicSheetAlt.drawFrameTransformed(163, 54, 20, 0);
        uiPicSheetAlt.drawFrameTransformed(187, 54, 20, 2);
        uiPicSheetAlt.drawFrameTransformed(163, 91, 20, 0);
        uiPicSheetAlt.drawFrameTransformed(187, 91, 20, 2);
        uiPicSheetAlt.setFrameTinted(110, Effects.itemOwned ? (byte) -1 : (byte) 100);
        uiPicSheetAlt.drawFrame(187, 67, 3);
        uiPicSheetAlt.setFrameTinted(50, GameScreen.pendingMoves > 0 ? (byte) -1 : (byte) 100);
        uiPicSheetAlt.drawFrame(187, 104, 3);
        Display2.g.setColor(14375425);
        Display2.g.fillRect(38, 130, 184, 10);
        Display2.g.setColor(16037632);
        Display2.g.fillRect(38, 129, 184, 1);
        uiPicSheetAlt.setFrame(4);
        int titleX = 32 + (196 - uiPicSheetAlt.frameWidth(uiPicSheetAlt.currentFrame())) / 2;
        uiPicSheetAlt.drawFrame(titleX, 15, 20);
        uiPicSheetAlt.setFrame(81);
        uiPicSheetAlt.drawFrame(titleX + 18, 22, 20);
        uiPicSheetAlt.drawFrameTransformed(titleX + 18 + 80, 22, 24, 2);
        uiPicSheetAlt.setFrame(82);

        for (int tileX = titleX + 18 + 15; tileX < titleX + 18 + 15 + 50; tileX += 18) {
            uiPicSheetAlt.drawFrame(tileX, 22, 20);
        }

        uiPicSheetAlt.setFrame(80);
        uiPicSheetAlt.drawFrame(titleX + 18 + 2, 24, 20);
        MainCanvas.drawOutlinedSprite("道具", 16777215, 0, titleX + 18 + 46, 23, 17);
        uiPicSheetAlt.setFrame(9);
        Dialogs.drawDialogBox(Display2.g, uiPicSheetAlt.image, 16777215, 100, 46, 145, 168, 126);
        uiPicSheetAlt.setFrame(70);
        uiPicSheetAlt.drawFrame(titleX - 15, 15, 20);
        uiPicSheetAlt.drawFrameTransformed(titleX - 15 + 3 + uiPicSheetAlt.frameWidth(4), 15, 20, 2);
        Display2.g.setColor(9397504);
        Display2.g.drawRect(51, 149, 158, 68);
        uiPicSheetAlt.setFrame(67);
        // Row size comes from frame 67. Rows stack at rowHeight + 3 spacing, and each row is frame
        // 67 plus its mirror, so it is twice rowWidth wide.
        int rowHeight = uiPicSheetAlt.frameHeight(67);
        int rowWidth = uiPicSheetAlt.frameWidth(67);

        for (int row = 0; row < 3; ++row) {
            uiPicSheetAlt.setFrame(67);
            uiPicSheetAlt.drawFrame(54, 154 + rowHeight * row + row * 3, 20);
            uiPicSheetAlt.drawFrameTransformed(rowWidth + 54, 154 + rowHeight * row + row * 3, 20, 2);
            // Rows with absolute index below 2 get an extra marker frame 69 at their centre.
            if (row + this.shopTopRow < 2) {
                uiPicSheetAlt.setFrame(69);
                uiPicSheetAlt.drawFrame(rowWidth + 53, 154 + rowHeight * row + row * 3 + (rowHeight + 2) / 2, 3);
            }

            if (row + this.shopTopRow == this.shopSelection) {
                drawCursorHand(54, 154 + rowHeight * row + row * 3 + 8);
            }
        }

        // Scrollbar position in percent. shopTopRow runs from 2 to keysA.length - 3, so the
        // divisor is that span. With 9 items the divisor is 4, and a top row of 4 gives
        // (4-2)*100/4 = 50.
        drawPanelBar(54 + (rowWidth << 1) + 5, 154, rowHeight * 3 + 6, (this.shopTopRow - 2) * 100 / (ResourceTables.keysA.length - 3 - 2));

        for (int row = 0; row < 3; ++row) {
            if (this.shopTopRow + row < 2) {
                // The first two rows alternate between a frame and the frame 3 further on,
                // switching every 2 increments of scrollTimer, which makes them blink.
                uiPicSheetAlt.setFrame(136 + (this.shopTopRow + row) + (scrollTimer / 2 % 2 == 0 ? 3 : 0));
                uiPicSheetAlt.drawFrame(55, 156 + rowHeight * row + row * 3, 20);
                uiPicSheetAlt.setFrame(138 + (scrollTimer / 2 % 2 == 0 ? 3 : 0));
                uiPicSheetAlt.drawFrame(53 + (rowWidth << 1) - 33, 156 + rowHeight * row + row * 3, 20);
            } else {
                // Other rows show their icon (skipped at -1), the item name, a shard icon and the
                // price from ordersB.
                if (this.taskIcons[row + this.shopTopRow] >= 0) {
                    uiPicSheetAlt.setFrame(this.taskIcons[row + this.shopTopRow]);
                    uiPicSheetAlt.drawFrame(55, 154 + rowHeight * row + row * 3 + 1, 20);
                }

                MainCanvas.drawOutlinedSprite(ResourceTables.keysA[row + this.shopTopRow], 16776386, 8594689, 74, 156 + rowHeight * row + row * 3, 20);
                uiPicSheetAlt.setFrame(7);
                uiPicSheetAlt.drawFrame(53 + (rowWidth << 1) - 35, 154 + rowHeight * row + row * 3 + 3, 24);
                MainCanvas.drawOutlinedSprite(
                    new StringBuffer().append(ResourceTables.ordersB[row + this.shopTopRow]).append("").toString(),
                    16776386,
                    8594689,
                    53 + (rowWidth << 1) - 33,
                    156 + rowHeight * row + row * 3,
                    20
                );
            }
        }

        // Advances the blink counter once per call and masks it to 16 bits.
        ++scrollTimer;
        scrollTimer &= 0xffff;
        Display2.g.setColor(8594689);
        Display2.g.fillRect(51, 224, 157, 39);
        Display2.g.setColor(9397504);
        Display2.g.drawRect(51, 224, 157, 39);
        // Scrolls the selected item's description that loadItemText prepared.
        drawScrollText(54, 227, 161, 36);
        uiPicSheetAlt.setFrame(8);
        uiPicSheetAlt.drawFrame(130, 292, 33);
        uiPicSheetAlt.setFrame(7);
        uiPicSheetAlt.drawFrame(105, 291, 36);
        Display2.g.setColor(16777215);
        Sprite.drawText(new StringBuffer().append("").append(GameScreen.score).toString(), 119, 294, 36, true);
        drawSoftKey(true, 41, 270);
        drawSoftKey(false, 191, 270);
        // A confirm box is open only after a buy request below. Confirming applies the selected
        // item; the box is dismissed first so any follow-up message can open its own box.
        if (Dialogs.isOpen()) {
            if (Dialogs.isConfirmed()) {
                Dialogs.dismiss();
                switch (this.shopSelection) {
                    // Row 0 sets skipCooldown and saves settings without checking or spending
                    // shards.
                    case 0:
                        GameScreen.skipCooldown = true;
                        Dialogs.show("购买成功!技能无冷却时间", -1);
                        MainCanvas.saveSettings();
                        break;
                    // Row 1 grants achievement 24 and 2000 shards the first time only, then always
                    // adds 50000 shards and saves progress.
                    case 1:
                        if (GameScreen.achievementDone[24] == 0) {
                            GameScreen.achievementDone[24] = 1;
                            ScriptRunner.showTextBox("购买成功！恭喜你获得成就：有钱银。获得奖励星之碎片2000", -1);
                            GameScreen.score += 2000;
                        } else {
                            ScriptRunner.showTextBox(
                                new StringBuffer().append(ResourceTables.keysA[this.shopSelection]).append("购买成功！").toString(),
                                -1
                            );
                        }

                        GameScreen.score += 50000;
                        MainCanvas.saveProgress();
                        break;
                    default:
                        // Paid rows check the price first, so a purchase never drives the score
                        // negative. On success both the default and the current value of the stat
                        // go up, so the gain lasts into later levels.
                        if (GameScreen.score >= ResourceTables.ordersB[this.shopSelection]) {
                            GameScreen.tutorialDone = true;
                            ScriptRunner.showTextBox(
                                new StringBuffer().append(ResourceTables.keysA[this.shopSelection]).append("购买成功！").toString(),
                                -1
                            );
                            GameScreen.score -= ResourceTables.ordersB[this.shopSelection];
                            switch (this.shopSelection) {
                                case 2:
                                    ++GameScreen.defaultSpeed;
                                    ++GridUnit.defaultStepLimit;
                                    break;
                                case 3:
                                    ++GameScreen.defaultMaxSelections;
                                    ++GameScreen.maxSelections;
                                    break;
                                case 4:
                                    ++GameScreen.initialTier;
                                    ++GameScreen.tierIndex;
                                    break;
                                case 5:
                                    ++GameScreen.defaultLives;
                                    GameScreen.setLives(GameScreen.lives + 1);
                                    break;
                                case 6:
                                    // Extra time goes only to this game's timeLimit and has no
                                    // default counterpart.
                                    this.game.timeLimit += 30;
                                    break;
                                case 7:
                                    Effects.itemOwned = true;
                                    break;
                                case 8:
                                    GameScreen.pendingMoves += 3;
                                    break;
                                default:
                                    break;
                            }

                            // Re-caps every stat after the increment and recomputes tierValue from
                            // tierIndex.
                            clampStats();
                            MainCanvas.saveProgress();
                            break;
                        }
                        ScriptRunner.showTextBox("购买失败，星之碎片不足！", -1);
                        break;
                }
            }

            if (Dialogs.isCancelled()) {
                Dialogs.dismiss();
                Dialogs.reset();
            }
            return;
        }

        // -7 leaves the shop. The OK keys (-6, -5, 53) request a purchase. -2/56 and -1/50 move
        // the selection down and up.
        boolean selectionMoved = false;
        switch (Display2.keyCode) {
            case -7:
                this.game.requestMode(1);
                break;
            case -6:
            case -5:
            case 53:
                // Rows 0 and 1 show a not-open message here and never reach the confirm box.
                if (this.shopSelection == 0) {
                    ScriptRunner.showTextBox("未开放！", 15);
                } else if (this.shopSelection == 1) {
                    MainCanvas.dialog.logStartCheckFee();
                    ScriptRunner.showTextBox("未开放！", 15);
                } else if (this.shopSelection == 2 && GridUnit.defaultStepLimit >= 9) {
                    ScriptRunner.showTextBox("属性已达到最大上限无法购买", -1);
                } else if (this.shopSelection == 3 && GameScreen.maxSelections >= 9) {
                    ScriptRunner.showTextBox("属性已达到最大上限无法购买", -1);
                } else if (this.shopSelection == 4 && GameScreen.tierIndex >= 3) {
                    ScriptRunner.showTextBox("属性已达到最大上限无法购买", -1);
                } else if (this.shopSelection == 5 && GameScreen.lives >= 15) {
                    ScriptRunner.showTextBox("属性已达到最大上限无法购买", -1);
                } else if (this.shopSelection == 2 && GameScreen.defaultSpeed >= 9) {
                    ScriptRunner.showTextBox("属性已达到最大上限无法购买", -1);
                } else if (this.shopSelection == 3 && GameScreen.defaultMaxSelections >= 9) {
                    ScriptRunner.showTextBox("属性已达到最大上限无法购买", -1);
                } else if (this.shopSelection == 4 && GameScreen.initialTier >= 3) {
                    ScriptRunner.showTextBox("属性已达到最大上限无法购买", -1);
                } else if (this.shopSelection == 9 && GameScreen.defaultLives >= 15) {
                    ScriptRunner.showTextBox("属性已达到最大上限无法购买", -1);
                } else if (this.shopSelection == 7 && Effects.itemOwned) {
                    ScriptRunner.showTextBox("你已拥有此物品，无需购买", 20);
                } else {
                    // Any other row opens a confirm tip showing the price. The answer is handled
                    // by the Dialogs branch above on a later call.
                    ScriptRunner.showTip(
                        new StringBuffer().append("需要").append(ResourceTables.ordersB[this.shopSelection]).append("星之碎片，确认购买？").toString()
                    );
                }
                break;
            case -2:
            case 56:
                this.shopSelection++;
                selectionMoved = true;
                break;
            case -1:
            case 50:
                this.shopSelection--;
                selectionMoved = true;
                break;
            default:
                break;
        }

        // Keeps the selection between row 2 and the last item. Rows 0 and 1 cannot be reached with
        // the keys.
        if (this.shopSelection < 2) {
            this.shopSelection = 2;
        }

        if (this.shopSelection > ResourceTables.keysA.length - 1) {
            this.shopSelection = ResourceTables.keysA.length - 1;
        }

        // Re-wraps the description only when the selection moved, which also restarts its scroll.
        if (selectionMoved) {
            this.loadItemText(this.shopSelection);
        }

        // Keeps the three-row window around the selection, the same way the pause menu does.
        if (this.shopTopRow > this.shopSelection) {
            this.shopTopRow = this.shopSelection;
        }

        if (this.shopTopRow + 2 < this.shopSelection) {
            this.shopTopRow = this.shopSelection - 2;
        }
    }

    /**
     * Draws the pointing hand beside a list row. It wobbles sideways one step every two calls,
     * since the tick is halved before indexing dirOffsets.
     */
    private void drawCursorHand(int x, int y) {
        ++this.shakeTick;
        this.shakeTick &= 0xfffff;
        uiPicSheetAlt.setFrame(49);
        uiPicSheetAlt.drawFrame(x + dirOffsets[this.shakeTick / 2 % dirOffsets.length], y, 10);
    }

    /**
     * Caps the upgradeable stats: lives at 15, selections, step limit and speed at 9, tiers at 3.
     * It then refreshes tierValue, which keeps tierIndex a valid index into tierValues when it is
     * at most 3.
     */
    public static void clampStats() {
        if (GameScreen.lives > 15) {
            GameScreen.setLives(15);
        }

        if (GameScreen.defaultLives > 15) {
            GameScreen.defaultLives = 15;
        }

        if (GameScreen.maxSelections > 9) {
            GameScreen.maxSelections = 9;
        }

        if (GameScreen.defaultMaxSelections > 9) {
            GameScreen.defaultMaxSelections = 9;
        }

        // The cap test reads GridUnit.getStepLimit() but writes defaultStepLimit.
        if (GridUnit.getStepLimit() > 9) {
            GridUnit.defaultStepLimit = 9;
        }

        if (GameScreen.defaultSpeed > 9) {
            GameScreen.defaultSpeed = 9;
        }

        if (GameScreen.tierIndex > 3) {
            GameScreen.tierIndex = 3;
        }

        if (GameScreen.initialTier > 3) {
            GameScreen.initialTier = 3;
        }

        GameScreen.tierValue = GameScreen.tierValues[GameScreen.tierIndex];
    }

    /**
     * Builds the level's three tasks: slot 0 from the level table, and slots 1 and 2 rolled at
     * random from the unlocked types. It then sets each target and display text and restarts the
     * task text scroll. Run it before any task update or task screen draw, since it replaces all
     * task arrays.
     */
    public final void startLevelTasks() {
        taskActive = true;
        taskTypes = new int[3];
        taskTargets = new int[3];
        taskProgress = new int[3];
        taskTexts = new String[3];
        taskDone = new boolean[3];
        // Level 1 is special: taskActive was just set, so its main task is type 0 once any level
        // is unlocked and type 3 when currentLevel is still 0. Other levels read
        // ResourceTables.levels.
        taskTypes[0] = GameScreen.levelId == 1 ? (taskActive && currentLevel > 0 ? 0 : 3) : ResourceTables.levels[GameScreen.levelId];

        // pick a second task that exists and whose skill is unlocked
        while (taskTypes[1] == 0
            || taskTypes[1] == 12 && !this.game.skillUnlocked[0]
            || taskTypes[1] == 13 && !this.game.skillUnlocked[1]
            || taskTypes[1] == 14 && !this.game.skillUnlocked[2]) {
            // The new array starts at 0, so this loop always rolls at least once. It keeps
            // rerolling while the type is 0 or is skill task 12, 13 or 14 whose skill is not
            // unlocked.
            taskTypes[1] = Display2.randomInt(4, ResourceTables.labels.length - 1);
        }

        // Slot 2 uses the same rules and must also differ from slot 1, so the two challenges are
        // never the same type.
        while (taskTypes[1] == taskTypes[2]
            || taskTypes[2] == 0
            || taskTypes[2] == 12 && !this.game.skillUnlocked[0]
            || taskTypes[2] == 13 && !this.game.skillUnlocked[1]
            || taskTypes[2] == 14 && !this.game.skillUnlocked[2]) {
            taskTypes[2] = Display2.randomInt(4, ResourceTables.labels.length - 1);
        }

        this.taskStarted = true;
        if (!taskActive) {
            ScriptRunner.pauseTimer();
            if (ScriptRunner.scriptRunning) {
                ScriptRunner.startTimer();
            } else {
                ScriptRunner.resumeTimer();
            }

            this.game.skillStartTime = ScriptRunner.getElapsedTime() - 180000L;
        }

        this.textScrollReset = true;

        // Targets by type: type 0 is the level's enemy count from offsetsA; type 1 is half of
        // coinCount; types 4 to 7 are random within bounds that ResourceTables stores at the
        // type's index; type 16 is a random value times 10. Other types need no number and get 0.
        for (int slot = 0; slot < 3; ++slot) {
            int type = taskTypes[slot];
            int target;
            switch (type) {
                case 0:
                    target = ResourceTables.offsetsA[GameScreen.levelId];
                    break;
                case 1:
                    target = this.game.coinCount / 2;
                    break;
                case 2:
                    target = 0;
                    break;
                case 3:
                    target = 0;
                    break;
                case 4:
                    target = Display2.randomInt(ResourceTables.widths[type], ResourceTables.heights[type]);
                    break;
                case 5:
                case 6:
                case 7:
                    target = Display2.randomInt(ResourceTables.offsetsX[type], ResourceTables.offsetsY[type]);
                    break;
                case 16:
                    target = Display2.randomInt(ResourceTables.frames[type], ResourceTables.durations[type]) * 10;
                    break;
                default:
                    target = 0;
                    break;
            }

            taskTargets[slot] = target;
            type = taskTypes[slot];
            String text;
            // Types with a number build their text around the target. All other types use the
            // fixed label stored at their index.
            switch (type) {
                case 0:
                    text = new StringBuffer().append("消灭").append(taskTargets[slot]).append("个敌人").toString();
                    break;
                case 1:
                    text = new StringBuffer().append("消灭").append(taskTargets[slot]).append("个障碍物").toString();
                    break;
                case 4:
                    text = new StringBuffer().append(taskTargets[slot]).append("分钟之内完成过关条件").toString();
                    break;
                case 5:
                    text = new StringBuffer().append("【火力】属性达到").append(taskTargets[slot]).toString();
                    break;
                case 6:
                    text = new StringBuffer().append("【炸弹数】属性达到").append(taskTargets[slot]).toString();
                    break;
                case 7:
                    text = new StringBuffer().append("【生命】属性达到").append(taskTargets[slot]).toString();
                    break;
                case 16:
                    text = new StringBuffer().append("连击数达到").append(taskTargets[slot]).append("!").toString();
                    break;
                default:
                    text = ResourceTables.labels[type];
                    break;
            }

            taskTexts[slot] = text;
        }

        // Restarting scrollTimer makes drawTaskScreen scroll the new texts from the start.
        scrollTimer = 0;
    }

    /**
     * Polls the conditions that are judged by state rather than by events. Completed slots are
     * skipped, so a finished task never reverts.
     */
    public final void updateTaskStates() {
        for (int slot = 0; slot < taskTypes.length; ++slot) {
            if (!this.taskDone[slot]) {
                switch (taskTypes[slot]) {
                    case 0:
                        break;
                    case 3:
                        // The type 3 goal finishes when the pool slot for this level's world
                        // (levelId / 6) reports finished. Six levels share one slot.
                        if (SpritePool.slots[GameScreen.levelId / 6].finished) {
                            advanceTasks(3);
                        }
                        break;
                    case 4:
                        // The time task counts only after the main task is done and only if
                        // elapsed time fits the limit. With target 3 (180 s), timeLimit 300 and
                        // timeLeft 150, elapsed is 150, so it completes.
                        if (this.taskDone[0] && taskTargets[slot] * 60 >= this.game.timeLimit - this.timeLeft) {
                            this.taskDone[slot] = true;
                        }
                        break;
                    case 5:
                    case 6:
                    case 7:
                        // Stat tasks re-check current stats through advanceTasks on every poll, so
                        // upgrades made outside a kill still complete them.
                        advanceTasks(taskTypes[slot]);
                        break;
                    case 15:
                        // Type 15 is judged once the main task is done. It succeeds only if its
                        // progress is still 0, meaning the tracked event never happened.
                        if (this.taskDone[0]) {
                            this.taskDone[slot] = taskProgress[slot] == 0;
                        }
                        break;
                    case 16:
                        // The combo task is handed to advanceTasks only once streakCount exceeds
                        // the target. advanceTasks then compares comboCount with it.
                        if (streakCount > taskTargets[slot]) {
                            advanceTasks(16);
                        }
                        break;
                    default:
                        // Event types 8 to 14 complete as soon as advanceTasks has set their
                        // progress flag to 1.
                        if (Display2.inRange(taskTypes[slot], 8, 11)) {
                            this.taskDone[slot] = taskProgress[slot] == 1;
                        }

                        if (Display2.inRange(taskTypes[slot], 12, 14)) {
                            this.taskDone[slot] = taskProgress[slot] == 1;
                        }
                        break;
                }
            }
        }
    }

    /**
     * Reports that an event of the given type happened. It updates every open slot of that type;
     * while taskActive is false only slot 0 is touched, so challenge slots stay frozen.
     */
    public final void advanceTasks(int type) {
        for (int slot = 0; slot < taskTypes.length; ++slot) {
            if (!this.taskDone[slot] && (taskActive || slot <= 0) && type == taskTypes[slot]) {
                switch (taskTypes[slot]) {
                    case 0:
                    case 1:
                        // Count tasks add one per event. For example, with a target of 20 the slot
                        // completes on the twentieth call.
                        taskProgress[slot]++;
                        if (taskProgress[slot] >= taskTargets[slot]) {
                            this.taskDone[slot] = true;
                        }
                        break;
                    // Types 2 and 3 complete on their first event.
                    case 2:
                    case 3:
                        this.taskDone[slot] = true;
                        break;
                    case 4:
                        break;
                    // Stat tasks compare the live stat with the target; the matching stat for 5, 6
                    // and 7 is step limit, selections and lives.
                    case 5:
                        if (GridUnit.defaultStepLimit >= taskTargets[slot]) {
                            this.taskDone[slot] = true;
                        }
                        break;
                    case 6:
                        if (GameScreen.maxSelections >= taskTargets[slot]) {
                            this.taskDone[slot] = true;
                        }
                        break;
                    case 7:
                        if (GameScreen.lives >= taskTargets[slot]) {
                            this.taskDone[slot] = true;
                        }
                        break;
                    // Skill events only raise a flag. updateTaskStates turns it into completion,
                    // and for type 15 a raised flag means failure.
                    case 12:
                    case 13:
                    case 14:
                        taskProgress[slot] = 1;
                        break;
                    case 15:
                        taskProgress[slot] = 1;
                        break;
                    case 16:
                        if (GameScreen.comboCount >= taskTargets[slot]) {
                            this.taskDone[slot] = true;
                        }
                        break;
                    default:
                        if (Display2.inRange(taskTypes[slot], 8, 11)) {
                            System.out.println("任务更新");
                            taskProgress[slot] = 1;
                        }
                        break;
                }
            }
        }
    }

    /**
     * Shows the main goal and the two challenge texts. Pressing an OK key starts or resumes the
     * level timer and sets skillStartTime 180000 ms before the current elapsed time. It also
     * clears taskStarted and, at one tutorial step, points the player at the shop soft key.
     */
    public final void drawTaskScreen() {
        if (Display2.keyCode == -6 || Display2.keyCode == 53 || Display2.keyCode == -5) {
            ScriptRunner.pauseTimer();
            if (!ScriptRunner.timerStarted) {
                ScriptRunner.startTimer();
            } else {
                ScriptRunner.resumeTimer();
            }

            this.game.skillStartTime = ScriptRunner.getElapsedTime() - 180000L;
            this.taskStarted = false;
            // Tutorial step: at levelIndex 5 on level 2 an overlay asks for the right soft key,
            // the HUD cursor moves onto it, and settingFlag makes drawHud show its marker.
            if (MainCanvas.levelIndex == 5 && GameScreen.levelId == 2) {
                ScriptRunner.showOverlay(
                    -7, null, "请按下右软键进入道具商店", ScriptRunner.newRect(180, 270, 60, 50), 90
                );
                this.game.hud.setCursor(210, 265);
                MainCanvas.settingFlag = true;
            }
        }

        Display2.g.setColor(16772569);
        Display2.g.fillRect(32, 94, 176, 152);
        drawFrameBorder(32, 94, 176, 156);
        Display2.g.setColor(16037632);
        Display2.g.fillRect(37, 140, 168, 83);
        drawButtonBar(32, 94, 176, 156);
        Display2.g.setColor(7805191);
        switch (taskTypes[0]) {
            case 0:
                uiPicSheetAlt.setFrame(151);
                // A one-digit enemy count draws only the left 37 and right 57 source pixels of the
                // label, skipping 35 in the middle. The number is then moved 13 pixels right to
                // fill the narrower gap.
                if (taskTargets[0] < 10) {
                    Painter.drawRegion(uiPicSheetAlt.image, 68, 109, 0, 0, 37, 27, 20);
                    Painter.drawRegion(uiPicSheetAlt.image, 125, 109, 72, 0, 57, 27, 20);
                } else {
                    uiPicSheetAlt.drawFrame(120, 121, 3);
                }

                uiPicSheetAlt.setFrame(155);
                drawNumber(uiPicSheetAlt.image, 92 + (taskTargets[0] < 10 ? 13 : 0), 109, taskTargets[0], 20, 10);
                break;
            case 1:
                // Main task types 1 to 3 use label frame 151 + type. Only type 1 adds a number.
                uiPicSheetAlt.setFrame(151 + taskTypes[0]);
                uiPicSheetAlt.drawFrame(120, 121, 3);
                uiPicSheetAlt.setFrame(155);
                drawNumber(uiPicSheetAlt.image, 82, 109, taskTargets[0], 20, 10);
                break;
            case 2:
            case 3:
                uiPicSheetAlt.setFrame(151 + taskTypes[0]);
                uiPicSheetAlt.drawFrame(120, 121, 3);
                break;
            default:
                break;
        }

        uiPicSheetAlt.setFrame(4);
        int titleX = 32 + (176 - uiPicSheetAlt.frameWidth(uiPicSheetAlt.currentFrame())) / 2;
        uiPicSheetAlt.drawFrame(titleX, 75, 20);
        uiPicSheetAlt.setFrame(81);
        uiPicSheetAlt.drawFrame(titleX + 18, 82, 20);
        uiPicSheetAlt.drawFrameTransformed(titleX + 18 + 80, 82, 24, 2);
        uiPicSheetAlt.setFrame(82);

        for (int tileX = titleX + 18 + 15; tileX < titleX + 18 + 15 + 50; tileX += 18) {
            uiPicSheetAlt.drawFrame(tileX, 82, 20);
        }

        uiPicSheetAlt.setFrame(80);
        uiPicSheetAlt.drawFrame(titleX + 18 + 2, 84, 20);
        MainCanvas.drawOutlinedSprite("本关任务", 16777215, 0, titleX + 18 + 46, 83, 17);
        uiPicSheetAlt.setFrame(66);
        uiPicSheetAlt.drawFrameTransformed(46, 145, 20, 2);
        uiPicSheetAlt.drawFrame(46 + uiPicSheetAlt.frameWidth(66), 145, 20);
        uiPicSheetAlt.setFrame(70);
        uiPicSheetAlt.drawFrame(34, 142, 20);
        uiPicSheetAlt.drawFrame(titleX - 15, 75, 20);
        uiPicSheetAlt.drawFrameTransformed(33 + (uiPicSheetAlt.frameWidth(66) << 1), 142, 20, 2);
        uiPicSheetAlt.drawFrameTransformed(titleX - 15 + 3 + uiPicSheetAlt.frameWidth(4), 75, 20, 2);
        Display2.g.setColor(7805191);
        Sprite.drawText("挑战任务", 120, 160, 3, true);
        if (taskActive) {
            // Challenge text scrolls inside a 42-pixel clip from y 175 to 217. Its y is 217 -
            // scrollTimer, so it rises one pixel per call from the bottom edge.
            Display2.g.setClip(32, 175, 176, 42);
            this.line1Height = new StringBuffer().append("1、").append(taskTexts[1]).toString().length() / 11 + 1;
            this.line2Height = new StringBuffer().append("2、").append(taskTexts[2]).toString().length() / 11 + 1;
            ScriptRunner.drawWrapped(Display2.g, new StringBuffer().append("1、").append(taskTexts[1]).toString(), 55, 217 - (this.textScrollReset ? 42 : scrollTimer), 11, 7805191);
            ScriptRunner.drawWrapped(Display2.g, new StringBuffer().append("2、").append(taskTexts[2]).toString(), 55, 217 + this.line1Height * 14 - (this.textScrollReset ? 42 : scrollTimer), 11, 7805191);
            Display2.g.setClip(0, 0, 240, 320);
            ++scrollTimer;
            // During the first pass the offset is held at 42, so the text sits at the top of the
            // clip until scrollTimer catches up at 42. It then keeps moving from that same spot
            // without a jump.
            if (this.textScrollReset && scrollTimer >= 42) {
                this.textScrollReset = false;
            }

            // After both texts and 28 more pixels have passed, the timer resets to 0 and the text
            // enters again from the bottom.
            if (scrollTimer > (this.line1Height + this.line2Height) * 14 + 28) {
                scrollTimer = 0;
            }
        } else {
            Sprite.drawText("未开放", 120, 190, 3, true);
        }

        drawSoftKey(true, 41, 226);
    }

    /**
     * Adds an item drop of the given amount at a map cell. An empty cell (-1) is marked 46 and its
     * amount is stored on the entity at that slot, or on a new Actor appended at entityCount. A
     * cell already marked 46 adds the amount to its existing entity.
     */
    public final void grantItem(int cell, int amount) {
        int found = -1;
        if (this.game.mapView.info.tiles[cell] == -1) {
            this.game.mapView.info.tiles[cell] = 46;

            for (int index = 0; index < this.game.entityCount; ++index) {
                if (this.game.entities[index].slot == cell) {
                    found = index;
                    break;
                }
            }

            if (found < 0) {
                this.game.entities[this.game.entityCount] = new Actor(this.game);
                // Converts the cell to 1-based column and row. With 10 columns, cell 23 becomes
                // column 4 and row 3.
                this.game.entities[this.game.entityCount].startCol = cell % this.game.mapView.info.cols + 1;
                this.game.entities[this.game.entityCount].startRow = cell / this.game.mapView.info.cols + 1;
                this.game.entities[this.game.entityCount].slot = cell;
                this.game.entities[this.game.entityCount].frameDelay = amount;
                ++this.game.entityCount;
                return;
            }
            this.game.entities[found].frameDelay = amount;
            return;
        }
        if (this.game.mapView.info.tiles[cell] == 46) {
            for (int index = 0; index < this.game.entityCount; ++index) {
                if (this.game.entities[index].slot == cell) {
                    found = index;
                    break;
                }
            }

            System.out.println(new StringBuffer().append("temp=").append(found).toString());
            this.game.mapView.info.tiles[cell] = 46;
            this.game.entities[found].frameDelay += amount;
        }
    }

    /**
     * Counts one kill into the current chain. A comboStep at 5 is reset here, so the kill opens a
     * new window. Kills in endless mode do not change killCount or the best chain.
     */
    public static void recordKill() {
        if (comboStep >= 5) {
            comboStep = 0;
        }

        ++chainCount;
        if (!Effects.endlessMode) {
            ++killCount;
            if (chainCount > maxSimultaneousKills) {
                maxSimultaneousKills = chainCount;
            }
        }
    }

    /**
     * Advances the combo window one step. When the window is already at its fifth step the chain
     * is cleared instead. Praise starts only from the third step on and needs at least two chained
     * kills.
     */
    public final void updateCombo() {
        if (comboStep < 5) {
            ++comboStep;
        } else {
            chainCount = 0;
        }

        if (comboStep < 3) {
            return;
        }
        if (chainCount < 2) {
            return;
        }
        this.showPraise = true;
        this.praiseTimer = 0;
        // The praise word rises with chain length and is capped at the fourth word. For example, a
        // chain of 4 gives level 2 and a chain of 7 gives 3.
        this.praiseLevel = chainCount - 2;
        if (this.praiseLevel > 3) {
            this.praiseLevel = 3;
        }
    }

    /**
     * Draws the praise word against the right edge at x 240 with a one-pixel bob, and hides it
     * after 21 calls.
     */
    public final void drawPraise() {
        if (!this.showPraise) {
            return;
        }
        String text = "";
        switch (this.praiseLevel) {
            case 0:
                text = "不错";
                break;
            case 1:
                text = "漂亮";
                break;
            case 2:
                text = "完美";
                break;
            case 3:
                text = "达人";
                break;
            default:
                break;
        }

        Painter.drawText(Display2.g, text, 240, 70 + dirOffsets[this.praiseTimer % dirOffsets.length], 24, 16777215, 0);
        ++this.praiseTimer;
        if (this.praiseTimer > 20) {
            this.showPraise = false;
        }
    }

    /**
     * Shows the overall stats and a three-row achievement list with obtained or not-obtained
     * status, the reward description and a scrollbar. Either soft key leaves: to mode 1 when
     * opened from the game state 6, otherwise to pending state 2.
     */
    public final void drawAchievementScreen() {
        Display2.g.setColor(16772569);
        Display2.g.fillRect(21, 56, 196, 212);
        drawFrameBorder(21, 56, 196, 216);
        Display2.g.setColor(8263936);
        Sprite.drawText(new StringBuffer().append("杀敌数:").append(killCount).toString(), 31, 66, 20, true);
        Sprite.drawText(new StringBuffer().append("最大连击:").append(maxCombo).toString(), 129, 66, 20, true);
        // The star total is out of 90: five worlds of six levels, three stars each.
        Sprite.drawText(new StringBuffer().append("获得星级:").append(this.starLevel).append("/").append(90).toString(), 31, 81, 20, true);
        Sprite.drawText(new StringBuffer().append("同时击杀:").append(maxSimultaneousKills).toString(), 31, 96, 20, true);
        Sprite.drawText(new StringBuffer().append("积分:").append(GameScreen.phase).toString(), 129, 81, 20, true);
        Display2.g.setColor(16037632);
        Display2.g.fillRect(26, 117, 188, 126);
        drawButtonBar(21, 56, 196, 216);
        uiPicSheetAlt.setFrame(4);
        int titleX = 21 + (196 - uiPicSheetAlt.frameWidth(uiPicSheetAlt.currentFrame())) / 2;
        uiPicSheetAlt.drawFrame(titleX, 37, 20);
        uiPicSheetAlt.setFrame(81);
        uiPicSheetAlt.drawFrame(titleX + 18, 44, 20);
        uiPicSheetAlt.drawFrameTransformed(titleX + 18 + 80, 44, 24, 2);
        uiPicSheetAlt.setFrame(82);

        for (int tileX = titleX + 18 + 15; tileX < titleX + 18 + 15 + 50; tileX += 18) {
            uiPicSheetAlt.drawFrame(tileX, 44, 20);
        }

        uiPicSheetAlt.setFrame(80);
        uiPicSheetAlt.drawFrame(titleX + 18 + 2, 46, 20);
        MainCanvas.drawOutlinedSprite("成就一览", 16777215, 0, titleX + 18 + 46, 45, 17);
        uiPicSheetAlt.setFrame(9);
        Dialogs.drawDialogBox(Display2.g, uiPicSheetAlt.image, 16777215, 100, 35, 122, 168, 126);
        uiPicSheetAlt.setFrame(70);
        uiPicSheetAlt.drawFrame(titleX - 15, 37, 20);
        uiPicSheetAlt.drawFrameTransformed(titleX - 15 + 3 + uiPicSheetAlt.frameWidth(4), 37, 20, 2);
        uiPicSheetAlt.setFrame(67);
        uiPicSheetAlt.drawFrame(43, 131, 20);
        uiPicSheetAlt.drawFrameTransformed(43 + uiPicSheetAlt.frameWidth(67), 131, 20, 2);
        uiPicSheetAlt.drawFrame(43, 134 + uiPicSheetAlt.frameHeight(67), 20);
        uiPicSheetAlt.drawFrameTransformed(43 + uiPicSheetAlt.frameWidth(67), 134 + uiPicSheetAlt.frameHeight(67), 20, 2);
        uiPicSheetAlt.drawFrame(43, 137 + (uiPicSheetAlt.frameHeight(67) << 1), 20);
        uiPicSheetAlt.drawFrameTransformed(43 + uiPicSheetAlt.frameWidth(67), 137 + (uiPicSheetAlt.frameHeight(67) << 1), 20, 2);
        // Scrollbar percent is shopTopRow*100/24. A top row of 12 places the thumb halfway.
        drawPanelBar(
            43 + (uiPicSheetAlt.frameWidth(67) << 1) + 5, 131, uiPicSheetAlt.frameHeight(67) * 3 + 6, this.shopTopRow * 100 / 24
        );
        Display2.g.setColor(9397504);
        Display2.g.drawRect(40, 126, 158, 68);

        for (int row = 0; row < 3; ++row) {
            // The selected row gets a highlight frame and the hand cursor. Each row's status comes
            // from achievementDone at its absolute index.
            if (row + this.shopTopRow == this.shopSelection) {
                uiPicSheetAlt.setFrame(68);
                uiPicSheetAlt.drawFrame(43, 131 + row * 21, 20);
                uiPicSheetAlt.drawFrameTransformed(43 + uiPicSheetAlt.frameWidth(67), 131 + row * 21, 20, 2);
                drawCursorHand(53, 131 + row * 21 + 8);
            }

            MainCanvas.drawOutlinedSprite(ResourceTables.captions[row + this.shopTopRow], 16776386, 8594689, 65, 133 + uiPicSheetAlt.frameHeight(67) * row + row * 3, 20);
            if (GameScreen.achievementDone[row + this.shopTopRow] == 1) {
                MainCanvas.drawOutlinedSprite("已获得", 8772863, 151454, 145, 133 + uiPicSheetAlt.frameHeight(67) * row + row * 3, 20);
            } else {
                MainCanvas.drawOutlinedSprite("未获得", 16776386, 14375425, 145, 133 + uiPicSheetAlt.frameHeight(67) * row + row * 3, 20);
            }
        }

        Display2.g.setColor(8594689);
        Display2.g.fillRect(40, 200, 157, 39);
        Display2.g.setColor(9397504);
        Display2.g.drawRect(40, 200, 157, 39);
        drawScrollText(51, 203, 161, 36);
        drawSoftKey(true, 30, 248);
        drawSoftKey(false, 180, 248);
        boolean selectionMoved = false;
        switch (Display2.keyCode) {
            case -7:
            case -6:
                if (MainCanvas.state == 6) {
                    this.game.requestMode(1);
                    break;
                }
                MainCanvas.setPendingState(2);
                break;
            case -2:
            case 56:
                ++this.shopSelection;
                selectionMoved = true;
                break;
            case -1:
            case 50:
                --this.shopSelection;
                selectionMoved = true;
                break;
            default:
                break;
        }

        // Unlike the shop, this list starts at index 0 and ends at the last codesA entry.
        if (this.shopSelection < 0) {
            this.shopSelection = 0;
        }

        if (this.shopSelection > ResourceTables.codesA.length - 1) {
            this.shopSelection = ResourceTables.codesA.length - 1;
        }

        // Loads the newly selected achievement's condition and reward text only after a move.
        if (selectionMoved) {
            this.loadAchievementText(this.shopSelection);
        }

        if (this.shopTopRow > this.shopSelection) {
            this.shopTopRow = this.shopSelection;
        }

        if (this.shopTopRow + 2 < this.shopSelection) {
            this.shopTopRow = this.shopSelection - 2;
        }
    }

    /**
     * Wraps the item description to 141 pixels. Text longer than two lines starts below the
     * 36-pixel window so it can scroll up into view.
     */
    public final void loadItemText(int index) {
        new Sprite();
        this.helpLines = Sprite.wrapText(ResourceTables.keysB[index], null, 141, true);
        this.helpScroll = this.helpLines.length > 2 ? 36 : 0;
    }

    /**
     * Builds the achievement text: the wrapped condition lines plus a final line holding the
     * codesA reward value. drawScrollText draws that last line as a reward row.
     */
    private void loadAchievementText(int index) {
        new Sprite();
        String[] wrapped = Sprite.wrapText(new StringBuffer().append("获得条件：").append(ResourceTables.descriptions[index]).toString(), null, 141, true);
        this.helpLines = new String[wrapped.length + 1];

        for (int line = 0; line < wrapped.length; ++line) {
            this.helpLines[line] = wrapped[line];
        }

        this.helpLines[wrapped.length] = new StringBuffer().append("").append(ResourceTables.codesA[index]).toString();
        this.helpScroll = this.helpLines.length > 2 ? 36 : 0;
    }

    /**
     * Draws helpLines 14 pixels apart inside a 161 by 36 clip. With more than two lines the block
     * moves up one pixel per call, and once it has fully left the top it restarts at 36.
     */
    private void drawScrollText(int x, int y, int width, int height) {
        if (this.helpLines == null) {
            return;
        }
        Display2.g.setClip(x, y - 1, 161, 36);

        for (int line = 0; line < this.helpLines.length; ++line) {
            // In mode 6 or state 15 the last line is drawn as the achievement reward row, with a
            // label and shard icon before the value.
            if (line == this.helpLines.length - 1 && (GameScreen.currentMode == 6 || MainCanvas.state == 15)) {
                MainCanvas.drawOutlinedSprite("称号奖励：", 16580352, 8594689, x, y + line * 14 + this.helpScroll, 20);
                uiPicSheetAlt.setFrame(7);
                uiPicSheetAlt.drawFrame(x + 60, y + line * 14 + this.helpScroll + 2, 20);
                MainCanvas.drawOutlinedSprite(this.helpLines[line], 16580352, 8594689, x + 75, y + line * 14 + this.helpScroll, 20);
            } else {
                MainCanvas.drawOutlinedSprite(this.helpLines[line], 16776386, 8594689, x, y + line * 14 + this.helpScroll, 20);
            }
        }

        Display2.g.setClip(0, 0, 240, 320);
        if (this.helpLines.length <= 2) {
            return;
        }
        --this.helpScroll;
        // With 4 lines the offset runs from 36 down to -57 before resetting, about 93 calls per
        // cycle.
        if (this.helpScroll < -this.helpLines.length * 14) {
            this.helpScroll = 36;
        }
    }

    /**
     * Draws a vertical scrollbar track of the given height with its thumb at percent of that
     * height. With height 66 and 50 percent the thumb sits at y + 35.
     */
    private static void drawPanelBar(int x, int y, int height, int percent) {
        uiPicSheetAlt.setFrame(99);
        uiPicSheetAlt.drawFrame(x, y + uiPicSheetAlt.frameHeight(99), 3);
        uiPicSheetAlt.drawFrame(x, y, 17);
        uiPicSheetAlt.drawFrameTransformed(x, y + height, 33, 1);
        uiPicSheetAlt.setFrame(98);
        uiPicSheetAlt.drawFrame(x, y + height * percent / 100 + 2, 3);
    }

    /**
     * Prepares the achievement list: counts stars from all attempts, starts at row 2, or jumps to
     * the last unlocked achievement when the guide flag is set, then loads that row's text.
     */
    public final void resetAchievementList() {
        this.shopSelection = 2;
        this.shopTopRow = 2;
        this.starLevel = 0;

        for (int level = 0; level < GameScreen.attempts.length; ++level) {
            this.starLevel += GameScreen.attempts[level];
        }

        if (this.game.guideShown) {
            this.game.guideShown = false;
            this.shopSelection = this.game.lastAchievement;
            // A jump target near the end puts the window on the last three rows so the list is not
            // padded. With 25 entries, selection 10 puts the top row at 10 and selection 23 puts
            // it at 21.
            if (this.shopSelection < ResourceTables.codesA.length - 1 - 2) {
                this.shopTopRow = this.shopSelection;
            } else {
                this.shopTopRow = this.shopSelection - 2;
            }
        }

        this.loadAchievementText(this.shopSelection);
    }

    /**
     * Plays the level result sequence one step per call through introPhase 0 to 3. Phase 4 works
     * through queued follow-ups one per call (reward message, achievement pop-ups, first-win tip),
     * waits while any dialog is open, and only then accepts the OK keys.
     */
    public final void drawLevelResult() {
        // The panel slides down over phase 0: slide goes from -202 at tick 0 to 0 at tick 5, in
        // steps of about 40 pixels.
        int slide = this.introPhase > 0 ? 0 : -202 + 202 * this.introTick / 5;
        int top = slide + 72;
        Display2.g.setColor(16772569);
        Display2.g.fillRect(25, top, 189, 198);
        drawFrameBorder(25, top, 189, 202);
        Display2.g.setColor(16037632);
        Display2.g.fillRect(30, top + 3, 181, 182);
        drawButtonBar(25, top + slide, 189, 202);
        uiPicSheetAlt.setFrame(6);
        int titleX = 25 + (189 - uiPicSheetAlt.frameWidth(uiPicSheetAlt.currentFrame())) / 2;
        uiPicSheetAlt.drawFrame(titleX, top - 19 + slide, 20);
        uiPicSheetAlt.setFrame(52);
        uiPicSheetAlt.drawFrame(119, top - 19 + 8 + slide, 17);
        uiPicSheetAlt.setFrame(74);
        uiPicSheetAlt.drawFrame(38, slide + 36, 20);
        uiPicSheetAlt.drawFrameTransformed(152, slide + 36, 20, 2);
        Display2.g.setColor(16047506);
        Display2.g.fillRect(34, slide + 95, 170, 148);
        Display2.g.setClip(30, slide + 91, 174, 152);
        uiPicSheetAlt.setFrame(5);

        for (int tileX = 34; tileX < 204; tileX += uiPicSheetAlt.frameWidth(5)) {
            uiPicSheetAlt.drawFrame(tileX, slide + 91, 20);
        }

        for (int tileY = 95; tileY < 243; tileY += uiPicSheetAlt.frameWidth(5)) {
            uiPicSheetAlt.drawFrameTransformed(30, tileY + slide, 20, 6);
        }

        uiPicSheetAlt.setFrame(12);
        uiPicSheetAlt.drawFrame(30, slide + 91, 20);
        Display2.g.setClip(0, 0, 240, 320);
        if (this.introPhase < 1) {
            ++this.introTick;
            if (this.introTick > 5) {
                this.introTick = 0;
                ++this.introPhase;
            }
            return;
        }

        // Labels slide in from 40 pixels left over ticks 0 to 2.
        int labelShift = this.introPhase < 2 ? -40 + 20 * this.introTick : 0;
        uiPicSheetAlt.setFrame(57);
        uiPicSheetAlt.drawFrame(labelShift + 38, 106, 20);
        uiPicSheetAlt.setFrame(58);
        uiPicSheetAlt.drawFrame(labelShift + 38, 143, 20);
        // Counts the completed challenge tasks; it is 0 when challenges are off.
        int bonusDone = taskActive ? (this.taskDone[1] ? 1 : 0) + (this.taskDone[2] ? 1 : 0) : 0;
        uiPicSheetAlt.setFrame(59);
        uiPicSheetAlt.drawFrame(labelShift + 38, 177, 20);
        if (this.introPhase < 2) {
            ++this.introTick;
            if (this.introTick > 2) {
                this.introTick = 0;
                ++this.introPhase;
            }
            return;
        }

        int scoreShift;
        int taskShift;
        int streakShift;
        if (this.introPhase < 3) {
            // The three numbers enter from 120 pixels right at 60 pixels per tick, each starting
            // two ticks after the previous one. At tick 3 the score has arrived and the task count
            // is halfway.
            scoreShift = 120 - (this.introTick > 2 ? 120 : 60 * this.introTick);
            taskShift = 120 - (this.introTick > 4 ? 120 : 60 * (this.introTick - 2));
            streakShift = 120 - (this.introTick > 6 ? 120 : 60 * (this.introTick - 4));
        } else {
            scoreShift = 0;
            taskShift = 0;
            streakShift = 0;
        }

        drawNumber(uiPicSheetAlt.setFrame(56), scoreShift + 124, 109, shardBonus, 20, 11);
        drawNumber(uiPicSheetAlt.setFrame(56), taskShift + 124, 146, bonusDone, 20, 11);
        Painter.drawRegion(uiPicSheetAlt.setFrame(56), taskShift + 144, 146, 160, 0, 16, 19, 20);
        // Task progress is drawn as done over 2, or over 0 when challenges are off.
        drawNumber(uiPicSheetAlt.setFrame(56), taskShift + 164, 146, taskActive ? 2 : 0, 20, 11);
        drawNumber(uiPicSheetAlt.setFrame(56), streakShift + 124, 180, streakCount, 20, 11);
        if (this.introPhase < 3) {
            ++this.introTick;
            if (this.introTick > 6) {
                this.introTick = 0;
                ++this.introPhase;
            }
            return;
        }

        int firstStar;
        int secondStar;
        int thirdStar;
        if (this.introPhase < 4) {
            // Each star steps through frames 0 to 2 of its strip, one frame per two ticks, four
            // ticks after the previous star. At tick 9 the first two are full (2) and the third is
            // at (9-8)/2 = 0.
            firstStar = this.introTick > 3 ? 2 : this.introTick / 2;
            secondStar = this.introTick > 7 ? 2 : (this.introTick - 4) / 2;
            thirdStar = this.introTick > 11 ? 2 : (this.introTick - 8) / 2;
        } else {
            firstStar = 2;
            secondStar = 2;
            thirdStar = 2;
        }

        // One star for clearing plus one per completed challenge; three when challenges are off.
        int stars = taskActive ? 1 + (this.taskDone[1] ? 1 : 0) + (this.taskDone[2] ? 1 : 0) : 3;
        uiPicSheetAlt.setFrame(54);
        Painter.drawRegion(uiPicSheetAlt.image, 52, 208, firstStar * 26, 0, 26, 24, 20);
        if (stars > 1) {
            Painter.drawRegion(uiPicSheetAlt.image, 107, 208, secondStar * 26, 0, 26, 24, 20);
        }

        if (stars > 2) {
            Painter.drawRegion(uiPicSheetAlt.image, 161, 208, thirdStar * 26, 0, 26, 24, 20);
        }

        if (this.introPhase < 4) {
            ++this.introTick;
            // Phase 3 lasts four ticks per earned star, so a two-star result moves on after tick
            // 7.
            if (this.introTick > (stars << 2) - 1) {
                this.introTick = 0;
                ++this.introPhase;
            }
            return;
        }

        if (Dialogs.isOpen()) {
            return;
        }
        // Follow-ups are handled one per call, each followed by a return, so every message gets
        // its own frame before the next one is considered.
        if (this.pendingTeach) {
            this.game.showRewardMessage();
            this.pendingTeach = false;
            return;
        }
        if (this.game.popupIds != null && this.game.popupIds.size() > 0) {
            // The queue holds achievement ids that are parsed from their string form. The first is
            // unlocked, removed, and the effect replays.
            this.game.unlockAchievement(Integer.parseInt(this.game.popupIds.elementAt(0).toString()));
            this.game.popupIds.removeElementAt(0);
            showAchievementEffect();
            return;
        }
        if (this.game.firstWinPending) {
            ScriptRunner.showTextBox("完成全部挑战任务可获3星评价！", -1);
            this.game.firstWinPending = false;
            return;
        }

        drawSoftKey(true, 34, top + 202 - 24);
        switch (Display2.keyCode) {
            case -6:
            case -5:
            case 53:
                // Clearing level 29 while it is the furthest level shows the final congratulations
                // before going to mode 8.
                if (currentLevel == GameScreen.levelId && currentLevel == 29) {
                    Dialogs.show("恭喜通关", -1);
                }

                this.game.requestMode(8);
                break;
            case -2:
            case 56:
                return;
            case -1:
            case 50:
                return;
            default:
                break;
        }
    }

    /**
     * Closes the result dialog: -7 goes to mode 8 and -6 goes to mode 2. Both dismiss and reset
     * Dialogs.
     */
    public final void handleResultKeys() {
        switch (Display2.keyCode) {
            case -7:
                this.game.requestMode(8);
                Dialogs.dismiss();
                Dialogs.reset();
                break;
            case -6:
                this.game.requestMode(2);
                Dialogs.dismiss();
                Dialogs.reset();
                return;
            default:
                break;
        }
    }

    /**
     * Moves the world title 240 pixels right. drawWorldSelect brings it in 80 pixels per call
     * (240, 160, 80, 0), so input opens after three calls.
     */
    public final void resetSlide() {
        this.slideOffset = 240;
        this.slideSettled = false;
        this.slideStart = true;
    }

    /**
     * Shows the current world title with its neighbours 240 pixels on each side, the world
     * description, and the world's score and star totals. It handles left/right slides between
     * worlds and confirmation into level select. Input waits until the slide has settled.
     */
    public final void drawWorldSelect() {
        Display2.fillScreen(11704446);
        uiDataLoader.setAction(32);
        uiDataLoader.drawTile(0, 0, 0);
        Painter.drawText(Display2.g, worldNames[this.worldIndex], 120 + this.slideOffset, 20, 17, 16777215, 0);
        // The next title wraps from world 4 to 0, and the previous one from 0 to 4. Both are
        // placed one screen away so a slide brings one of them to the centre.
        Painter.drawText(
            Display2.g, worldNames[this.worldIndex < 4 ? this.worldIndex + 1 : 0], 120 + this.slideOffset + 240, 20, 17, 16777215, 0
        );
        if (!this.slideStart) {
            Painter.drawText(
                Display2.g, worldNames[this.worldIndex > 0 ? this.worldIndex - 1 : 4], 120 + this.slideOffset - 240, 20, 17, 16777215, 0
            );
        }

        // Arrows only appear while no slide is running, and only toward worlds that exist.
        if (!this.slideStart && !this.slideLeft && !this.slideRight) {
            uiPicSheetAlt.setFrame(116);
            if (this.worldIndex > 0) {
                uiPicSheetAlt.drawFrameTransformed(27 + dirOffsets[this.titleScrollX / 2 % 4], 136, 10, 2);
            }

            if (this.worldIndex < 4) {
                uiPicSheetAlt.drawFrameTransformed(213 - dirOffsets[this.titleScrollX / 2 % 4], 136, 6, 0);
            }
        }

        Display2.g.setColor(16777215);
        String description = MainCanvas.iconSprite.getText(this.worldIndex);
        // The description counts 12 pixels per character. Shorter than a screen it is drawn still;
        // otherwise it scrolls.
        if (description.length() * 12 < 240) {
            Sprite.drawText(description, 0, 219, 20, true);
            this.titleScrollX = 0;
        } else {
            // long descriptions scroll through a one-line window
            Display2.g.setClip(0, 219, 240, 14);
            // The text starts at the right edge and moves 2 pixels per call. A 30-character text
            // (360 pixels) resets when titleScrollX*2 reaches 600, after 300 calls.
            Sprite.drawText(description, 0 - (this.titleScrollX << 1) + 240, 219, 20, true);
            Display2.g.setClip(0, 0, 240, 320);
            this.titleScrollX = (this.titleScrollX << 1) >= description.length() * 12 + 240 ? 0 : this.titleScrollX + 1;
        }

        uiPicSheetAlt.setFrame(17);
        uiPicSheetAlt.drawFrame(5, 249, 20);
        uiPicSheetAlt.drawFrameTransformed(58, 249, 20, 2);
        uiPicSheetAlt.drawFrame(182, 249, 24);
        uiPicSheetAlt.drawFrameTransformed(235, 249, 24, 2);
        uiPicSheetAlt.setFrame(88);
        uiPicSheetAlt.drawFrame(5, 249, 20);
        uiPicSheetAlt.drawFrameTransformed(235, 249, 24, 2);
        uiPicSheetAlt.setFrame(71);
        uiPicSheetAlt.drawFrame(5, 257, 36);
        uiPicSheetAlt.drawFrameTransformed(235, 257, 40, 2);
        uiPicSheetAlt.setFrame(74);
        uiPicSheetAlt.drawFrame(5, 257, 36);
        uiPicSheetAlt.drawFrameTransformed(235, 257, 40, 2);
        uiPicSheetAlt.setFrame(114);
        uiPicSheetAlt.drawFrame(14, 263, 20);
        int scoreSum = 0;
        int starSum = 0;

        // Sums the six levels of this world, indices worldIndex*6 to worldIndex*6+5.
        for (int level = this.worldIndex * 6; level < this.worldIndex * 6 + 6; ++level) {
            scoreSum += GameScreen.bestScores[level];
            starSum += GameScreen.attempts[level];
        }

        drawNumber(uiPicSheetAlt.setFrame(115), 51, 265, scoreSum, 20, 11);
        Painter.drawRegion(uiPicSheetAlt.setFrame(54), 136, 257, 52, 0, 26, 24, 20);
        drawNumber(uiPicSheetAlt.setFrame(115), 193 + (starSum / 10 == 0 ? -8 : 0), 265, starSum, 24, 11);
        Painter.drawRegion(uiPicSheetAlt.setFrame(115), 189, 265, 100, 0, 10, 11, 20);
        // The maximum is 18: six levels, three stars each.
        drawNumber(uiPicSheetAlt.setFrame(115), 200, 265, 18, 20, 11);
        drawConfirmButton();
        drawBackButton();
        // Input is read only when the slide has settled and no dialog is open. Left and right only
        // start a slide; the index changes when the slide completes.
        if (this.slideSettled) {
            if (!Dialogs.isOpen()) {
                if (MainCanvas.isPrevPressed()) {
                    if (!this.slideDone && this.worldIndex > 0) {
                        this.slideRight = true;
                    }
                } else if (MainCanvas.isNextPressed()) {
                    if (!this.slideDone && this.worldIndex < 4) {
                        this.slideLeft = true;
                    }
                } else if (53 != Display2.keyCode && -5 != Display2.keyCode && -6 != Display2.keyCode) {
                    if (-7 == Display2.keyCode) {
                        MainCanvas.setPendingState(2);
                    }
                } else if (currentLevel / 6 < this.worldIndex) {
                    ScriptRunner.showTextBox("场景未解锁", -1);
                } else {
                    // Confirming sets exitPending and resets titleScrollX and levelCursor, so
                    // drawLevelSelect starts its slide-in and cursor from zero.
                    this.exitPending = true;
                    this.titleScrollX = 0;
                    this.levelCursor = 0;
                }

                if (this.worldIndex < 0) {
                    this.worldIndex = 4;
                }

                if (this.worldIndex > 4) {
                    this.worldIndex = 0;
                }
            }
        }

        // The opening slide moves 80 pixels per call and settles at 0.
        if (this.slideStart) {
            this.slideOffset -= 80;
            if (this.slideOffset <= 0) {
                this.slideOffset = 0;
                this.slideSettled = true;
                this.slideStart = false;
                return;
            }
        } else {
            // A slide moves 80 pixels per call and is done once it has covered a full screen of
            // 240.
            if (this.slideLeft) {
                this.slideSettled = false;
                this.slideOffset -= 80;
                if (this.slideOffset <= -240) {
                    this.slideDone = true;
                }
            }

            if (this.slideRight) {
                this.slideSettled = false;
                this.slideOffset += 80;
                if (this.slideOffset >= 240) {
                    this.slideDone = true;
                }
            }

            // When a slide completes the index steps, the offset snaps back to 0 so the new title
            // is centred, and titleScrollX is set to 60 so a long description starts partway
            // across.
            if (this.slideDone) {
                this.slideSettled = true;
                if (this.slideLeft) {
                    ++this.worldIndex;
                    this.titleScrollX = 60;
                    this.slideDone = false;
                    this.slideLeft = false;
                    this.slideOffset = 0;
                }

                if (this.slideRight) {
                    --this.worldIndex;
                    this.titleScrollX = 60;
                    this.slideDone = false;
                    this.slideRight = false;
                    this.slideOffset = 0;
                }

                if (this.worldIndex < 0) {
                    this.worldIndex = 4;
                }

                if (this.worldIndex > 4) {
                    this.worldIndex = 0;
                }
            }
        }
    }

    /**
     * Shows the six level slots of the current world, sliding in over the first ten calls, with
     * best score and stars for the slot under the cursor. Confirming an unlocked slot sets levelId
     * and requests mode 2. The right soft key clears exitPending.
     */
    public final void drawLevelSelect() {
        Display2.fillScreen(11704446);
        uiDataLoader.setAction(32);
        uiDataLoader.drawTile(0, 0, 0);
        Painter.drawText(Display2.g, worldNames[this.worldIndex], 120, 20, 17, 16777215, 0);
        // Slots start 240 pixels right and move 24 pixels per call. At titleScrollX 5 they are 120
        // pixels out.
        int slideIn = this.titleScrollX < 10 ? (10 - this.titleScrollX) * 24 : 0;

        for (int slot = 0; slot < 6; ++slot) {
            uiPicSheetAlt.setFrame(slot == 5 ? 16 : 15);
            uiPicSheetAlt.drawFrame(9 + slot * 38 + slideIn, 232, 6);
            // Slots past currentLevel show a lock. The frontier slot plays the unlock flash after
            // the slide, slot 5 has its own frame, and every other slot shows its 1-based number.
            if (currentLevel < slot + this.worldIndex * 6) {
                uiPicSheetAlt.setFrame(126);
                uiPicSheetAlt.drawFrame(9 + slot * 38 + slideIn + 16, 232, 3);
            } else if (slot == currentLevel % 6 && comboFlash && this.titleScrollX > 10) {
                drawFlashEffect(9 + slot * 38 + slideIn + 16, 232);
            } else if (slot == 5) {
                uiPicSheetAlt.setFrame(19);
                uiPicSheetAlt.drawFrame(9 + slot * 38 + slideIn + 16, 232, 3);
            } else {
                drawNumber(uiPicSheetAlt.setFrame(30), 9 + slot * 38 + slideIn + 11, 226, slot + 1, 6, 10);
            }

            if (slot == this.levelCursor) {
                uiPicSheetAlt.setFrame(14);
                uiPicSheetAlt.drawFrame(6 + slot * 38 + slideIn, 232, 6);
            }
        }

        // Side panels start 160 pixels off screen on each side and close in 16 pixels per call.
        int panelShift = this.titleScrollX < 10 ? (10 - this.titleScrollX) << 4 : 0;
        uiPicSheetAlt.setFrame(17);
        uiPicSheetAlt.drawFrame(5 - panelShift, 255, 20);
        uiPicSheetAlt.drawFrameTransformed(58 - panelShift, 255, 20, 2);
        uiPicSheetAlt.drawFrame(panelShift + 182, 255, 24);
        uiPicSheetAlt.drawFrameTransformed(panelShift + 235, 255, 24, 2);
        uiPicSheetAlt.setFrame(114);
        uiPicSheetAlt.drawFrame(14 - panelShift, 269, 20);
        int level = this.worldIndex * 6 + this.levelCursor;
        drawNumber(uiPicSheetAlt.setFrame(115), 51 - panelShift, 271, GameScreen.bestScores[level], 20, 11);

        for (int star = 0; star < 3; ++star) {
            // A star is lit when attempts for the level reaches its number, so attempts[level] = 2
            // lights the first two.
            Painter.drawRegion(
                uiPicSheetAlt.setFrame(GameScreen.attempts[level] >= star + 1 ? 54 : 55), 141 + star * 26 + panelShift, 263, 52, 0, 26, 24, 20
            );
        }

        ++this.titleScrollX;
        drawConfirmButton();
        drawBackButton();
        // Input also waits while a script scroll is running.
        if (!Dialogs.isOpen() && !ScriptRunner.scrolling) {
            if (MainCanvas.isPrevPressed()) {
                --this.levelCursor;
            } else if (MainCanvas.isNextPressed()) {
                ++this.levelCursor;
            } else if (53 != Display2.keyCode && -5 != Display2.keyCode && -6 != Display2.keyCode) {
                if (Display2.keyCode == -7) {
                    this.exitPending = false;
                }
            } else if (currentLevel < this.levelCursor + this.worldIndex * 6) {
                ScriptRunner.showTextBox("关卡未开启", -1);
            } else {
                GameScreen.levelId = this.levelCursor + this.worldIndex * 6;
                this.game.requestMode(2);
            }

            // The cursor wraps between slot 0 and slot 5.
            if (this.levelCursor < 0) {
                this.levelCursor = 5;
            }

            if (this.levelCursor > 5) {
                this.levelCursor = 0;
            }
        }
    }

    /**
     * Starts the shard flash and stores its argument. It shares flashTick with the combo flash.
     */
    public static void startFlash(int value) {
        shardPopup = true;
        flashTick = 0;
        flashArg = value;
    }

    /**
     * Requests the unlock flash on the level select screen and restarts the shared flashTick.
     */
    public static void startComboFlash() {
        comboFlash = true;
        flashTick = 0;
    }

    /**
     * Advances the unlock flash one tick per call: the lock for ticks 0 and 1, then teach frames
     * 34 to 37 for two ticks each through tick 9. At tick 9 both flashes end, and at tutorial step
     * 1 the tutorial moves to step 5, starts a scroll and saves.
     */
    public static void drawFlashEffect(int x, int y) {
        if (flashTick < 2) {
            uiPicSheetAlt.setFrame(126);
            uiPicSheetAlt.drawFrame(x, y, 3);
        } else if (flashTick <= 9) {
            teachSheet.setFrame(34 + (flashTick - 2) / 2);
            if (teachSheet.image != null) {
                teachSheet.drawFrame(x, y, 3);
            }
        }

        if (flashTick >= 9) {
            shardPopup = false;
            comboFlash = false;
            if (MainCanvas.levelIndex == 1) {
                MainCanvas.levelIndex = 5;
                ScriptRunner.startScroll(0, 0, 1);
                MainCanvas.saveGame();
            }
        }

        ++flashTick;
    }

    /**
     * Confirm and back captions sit in the bottom-left and bottom-right corners of the 240 by 320
     * screen.
     */
    private static void drawConfirmButton() {
        uiPicSheetAlt.setFrame(124);
        uiPicSheetAlt.drawFrame(1, 318, 36);
        MainCanvas.drawOutlinedSprite("确认", 16777215, 5778435, 21, 315, 33);
    }

    private static void drawBackButton() {
        uiPicSheetAlt.setFrame(124);
        uiPicSheetAlt.drawFrame(239, 318, 40);
        MainCanvas.drawOutlinedSprite("返回", 16777215, 5778435, 219, 315, 33);
    }

    /**
     * Draws one page of help text with a page counter. Paging arrows appear only when there is an
     * earlier or later page.
     */
    public final void drawHelpScreen() {
        Display2.g.setColor(16772569);
        Display2.g.fillRect(31, 56, 176, 212);
        drawFrameBorder(31, 56, 176, 216);
        uiPicSheetAlt.setFrame(4);
        int titleX = 31 + (176 - uiPicSheetAlt.frameWidth(uiPicSheetAlt.currentFrame())) / 2;
        uiPicSheetAlt.drawFrame(titleX, 37, 20);
        uiPicSheetAlt.setFrame(81);
        uiPicSheetAlt.drawFrame(titleX + 18, 44, 20);
        uiPicSheetAlt.drawFrameTransformed(titleX + 18 + 80, 44, 24, 2);
        uiPicSheetAlt.setFrame(82);

        for (int tileX = titleX + 18 + 15; tileX < titleX + 18 + 15 + 50; tileX += 18) {
            uiPicSheetAlt.drawFrame(tileX, 44, 20);
        }

        uiPicSheetAlt.setFrame(80);
        uiPicSheetAlt.drawFrame(titleX + 18 + 2, 46, 20);
        MainCanvas.drawOutlinedSprite("帮助", 16777215, 0, titleX + 18 + 46, 45, 17);
        uiPicSheetAlt.setFrame(70);
        uiPicSheetAlt.drawFrame(titleX - 15, 37, 20);
        uiPicSheetAlt.drawFrameTransformed(titleX - 15 + 3 + uiPicSheetAlt.frameWidth(4), 37, 20, 2);
        drawSoftKey(true, 40, 248);
        drawSoftKey(false, 170, 248);
        MainCanvas.bannerSprite.drawLines(43, 68, 20, false, 3);
        Display2.g.setColor(0);
        Display2.g.drawString(new StringBuffer().append(MainCanvas.pageIndex).append("/").append(MainCanvas.pageCount).toString(), 119, 252, 33);
        drawPageArrows(119, 252 - Display2.lineHeight / 2, 60, MainCanvas.pageIndex > 1, MainCanvas.pageIndex < MainCanvas.pageCount);
    }

    /**
     * Draws the back arrow at x 89 and the forward arrow at x 149, each only when that page
     * exists.
     */
    private static void drawPageArrows(int x, int y, int spacing, boolean hasPrevious, boolean hasNext) {
        uiPicSheetAlt.setFrame(100);
        if (hasPrevious) {
            uiPicSheetAlt.drawFrameTransformed(89, y, 10, 0);
        }

        if (hasNext) {
            uiPicSheetAlt.drawFrameTransformed(149, y, 6, 2);
        }
    }

    /**
     * Same layout as the help screen but with the about caption and text source.
     */
    public final void drawAboutScreen() {
        Display2.g.setColor(16772569);
        Display2.g.fillRect(31, 56, 176, 212);
        drawFrameBorder(31, 56, 176, 216);
        uiPicSheetAlt.setFrame(4);
        int titleX = 31 + (176 - uiPicSheetAlt.frameWidth(uiPicSheetAlt.currentFrame())) / 2;
        uiPicSheetAlt.drawFrame(titleX, 37, 20);
        uiPicSheetAlt.setFrame(81);
        uiPicSheetAlt.drawFrame(titleX + 18, 44, 20);
        uiPicSheetAlt.drawFrameTransformed(titleX + 18 + 80, 44, 24, 2);
        uiPicSheetAlt.setFrame(82);

        for (int tileX = titleX + 18 + 15; tileX < titleX + 18 + 15 + 50; tileX += 18) {
            uiPicSheetAlt.drawFrame(tileX, 44, 20);
        }

        uiPicSheetAlt.setFrame(80);
        uiPicSheetAlt.drawFrame(titleX + 18 + 2, 46, 20);
        MainCanvas.drawOutlinedSprite("关于", 16777215, 0, titleX + 18 + 46, 45, 17);
        uiPicSheetAlt.setFrame(70);
        uiPicSheetAlt.drawFrame(titleX - 15, 37, 20);
        uiPicSheetAlt.drawFrameTransformed(titleX - 15 + 3 + uiPicSheetAlt.frameWidth(4), 37, 20, 2);
        drawSoftKey(true, 40, 248);
        drawSoftKey(false, 170, 248);
        MainCanvas.bannerSprite2.drawLines(43, 68, 20, false, 3);
        Display2.g.setColor(0);
        Display2.g.drawString(new StringBuffer().append(MainCanvas.pageIndex).append("/").append(MainCanvas.pageCount).toString(), 119, 252, 33);
        drawPageArrows(119, 252 - Display2.lineHeight / 2, 60, MainCanvas.pageIndex > 1, MainCanvas.pageIndex < MainCanvas.pageCount);
    }

    /**
     * Draws a framed border around a rectangle: top corners from frame 83, bottom corners and
     * inner bottom pieces from frames 1 and 2, and repeated edge tiles in between. Each edge is
     * clipped so tiles do not run into the corners, and the clip is put back to the full 240 by
     * 320 screen at the end.
     */
    private static void drawFrameBorder(int x, int y, int width, int height) {
        uiPicSheetAlt.setFrame(83);
        uiPicSheetAlt.drawFrameTransformed(x, y, 20, 2);
        uiPicSheetAlt.drawFrame(x + width, y, 24);
        uiPicSheetAlt.setFrame(1);
        uiPicSheetAlt.drawFrame(x, y + height, 36);
        uiPicSheetAlt.drawFrameTransformed(x + width, y + height, 40, 2);
        uiPicSheetAlt.setFrame(2);
        uiPicSheetAlt.drawFrame(x + uiPicSheetAlt.frameWidth(1), y + height, 36);
        uiPicSheetAlt.drawFrameTransformed(x + width - uiPicSheetAlt.frameWidth(1), y + height, 40, 2);
        uiPicSheetAlt.setFrame(84);
        // The clip stops the last top tile short of the right corner when the width is not a whole
        // number of tiles.
        Display2.g.setClip(
            x, y, width - uiPicSheetAlt.frameWidth(83), uiPicSheetAlt.frameHeight(84)
        );

        for (int tileX = x + uiPicSheetAlt.frameWidth(83);
            tileX < x + width - uiPicSheetAlt.frameWidth(83);
            tileX += uiPicSheetAlt.frameWidth(84)
        ) {
            uiPicSheetAlt.drawFrame(tileX, y, 20);
        }

        Display2.g.setClip(x, y, width, height - uiPicSheetAlt.frameHeight(1));

        // Side edges reuse tile 84 with transforms and step by its width.
        for (int tileY = y + uiPicSheetAlt.frameHeight(83);
            tileY < y + height - uiPicSheetAlt.frameHeight(1);
            tileY += uiPicSheetAlt.frameWidth(84)
        ) {
            uiPicSheetAlt.drawFrameTransformed(x, tileY, 20, 6);
            uiPicSheetAlt.drawFrameTransformed(x + width, tileY, 24, 5);
        }

        uiPicSheetAlt.setFrame(3);
        // The bottom edge is clipped between the inner corner pieces on both sides, which is why
        // both widths are subtracted twice.
        Display2.g.setClip(x + uiPicSheetAlt.frameWidth(1) + uiPicSheetAlt.frameWidth(2), y, width - (uiPicSheetAlt.frameWidth(1) + uiPicSheetAlt.frameWidth(2) << 1), height);

        for (int tileX = x + uiPicSheetAlt.frameWidth(1) + uiPicSheetAlt.frameWidth(2);
            tileX < x + width - (uiPicSheetAlt.frameWidth(1) + uiPicSheetAlt.frameWidth(2));
            tileX += uiPicSheetAlt.frameWidth(3)
        ) {
            uiPicSheetAlt.drawFrame(tileX, y + height, 36);
        }

        Display2.g.setClip(0, 0, 240, 320);
    }

    /**
     * Fills two 41 by 24 blocks in the lower corners and a 12-pixel strip joining them, 30 pixels
     * above the bottom of the panel, behind the soft keys.
     */
    private static void drawButtonBar(int x, int y, int width, int height) {
        Display2.g.setColor(16037632);
        Display2.g.fillRect(x + 6, y + height - 30, 41, 24);
        Display2.g.fillRect(x + width - 30 - 17, y + height - 30, 41, 24);
        Display2.g.fillRect(x + 6, y + height - 30, width - 12, 12);
    }

    /**
     * Builds a soft key from frame 102 and its mirror, then centres the confirm icon (101) or the
     * back icon (97) on the seam.
     */
    private static void drawSoftKey(boolean confirm, int x, int y) {
        uiPicSheetAlt.setFrame(102);
        uiPicSheetAlt.drawFrame(x, y, 20);
        uiPicSheetAlt.drawFrameTransformed(x + uiPicSheetAlt.frameWidth(102), y, 20, 2);
        if (confirm) {
            uiPicSheetAlt.setFrame(101);
        } else {
            uiPicSheetAlt.setFrame(97);
        }

        uiPicSheetAlt.drawFrame(x + uiPicSheetAlt.frameWidth(102), y + uiPicSheetAlt.frameHeight(102) / 2, 3);
    }

    /**
     * Draws the settings box from cached edge images, a sound on/off icon, and five rising bars
     * filled up to MainCanvas.selectedIndex.
     */
    public final void drawSettingsScreen() {
        // setFrame returns the frame's image, so the three edge pieces are captured once and
        // reused on later calls.
        if (this.frameBorderA == null) {
            this.frameBorderA = uiPicSheetAlt.setFrame(89);
            this.frameTileH = uiPicSheetAlt.setFrame(72);
            this.frameTileV = uiPicSheetAlt.setFrame(73);
        }

        int cornerWidth = this.frameBorderA.getWidth();
        int cornerHeight = this.frameBorderA.getHeight();
        int tileWidth = this.frameTileH.getWidth();
        int tileHeight = this.frameTileV.getHeight();
        // Enough tiles to span 180 pixels between the corners. With 10-pixel corners and 20-pixel
        // tiles that is 160/20 + 1 = 9 tiles.
        int columns = (180 - (cornerWidth << 1)) / this.frameTileH.getWidth() + 1;
        int rows = (100 - (cornerHeight << 1)) / this.frameTileV.getHeight() + 1;
        Display2.g.setColor(16772569);
        Display2.g.fillRect(40, 120, 160, 80);

        for (int column = 0; column < columns; ++column) {
            Painter.drawTile(this.frameTileH, cornerWidth + 30 + column * tileWidth, 110, 20, 0);
            Painter.drawTile(this.frameTileH, cornerWidth + 30 + column * tileWidth, 210, 36, 3);
        }

        for (int row = 0; row < rows; ++row) {
            Painter.drawTile(this.frameTileV, 210, cornerHeight + 110 + tileHeight * row, 24, 0);
            Painter.drawTile(this.frameTileV, 30, cornerHeight + 110 + tileHeight * row, 20, 2);
        }

        Painter.drawTile(this.frameBorderA, 30, 110, 20, 1);
        Painter.drawTile(this.frameBorderA, 210, 110, 24, 3);
        Painter.drawTile(this.frameBorderA, 210, 210, 40, 2);
        Painter.drawTile(this.frameBorderA, 30, 210, 36, 0);
        uiPicSheetAlt.setFrame(71);
        uiPicSheetAlt.drawFrameTransformed(30, 118, 36, 0);
        uiPicSheetAlt.setFrame(88);
        uiPicSheetAlt.drawFrameTransformed(30, 110, 20, 0);
        uiPicSheetAlt.setFrame(74);
        uiPicSheetAlt.drawFrameTransformed(30, 118, 36, 0);
        uiPicSheetAlt.setFrame(4);
        uiPicSheetAlt.setFrame(81);
        uiPicSheetAlt.drawFrame(60, 126, 20);
        uiPicSheetAlt.drawFrameTransformed(180, 126, 24, 2);
        uiPicSheetAlt.setFrame(82);

        for (int tileX = 75; tileX < 165; tileX += 18) {
            uiPicSheetAlt.drawFrame(tileX, 126, 20);
        }

        uiPicSheetAlt.setFrame(80);
        uiPicSheetAlt.drawFrame(65, 128, 20);
        uiPicSheetAlt.drawFrame(175, 128, 24);
        MainCanvas.drawOutlinedSprite("游戏设置", 16777215, 0, 120, 127, 17);
        uiPicSheetAlt.setFrame(109);
        uiPicSheetAlt.drawFrame(110, 170, 10);
        uiPicSheetAlt.setFrame(106);
        uiPicSheetAlt.drawFrame(120, 170, 6);
        // Frame 106 is replaced by 105 when sound is off.
        if (!MainCanvas.soundOn) {
            uiPicSheetAlt.setFrame(105);
        }

        uiPicSheetAlt.drawFrame(120, 170, 6);
        Display2.g.setColor(10229260);

        for (int bar = 0; bar < 5; ++bar) {
            // Bars grow 3 pixels taller each step. With selectedIndex 3 the first three are filled
            // and the rest outlined.
            if (bar + 1 <= MainCanvas.selectedIndex) {
                Display2.g.fillRect(138 + bar * 7, 165 - bar * 3, 4, 10 + bar * 3);
            } else {
                Display2.g.drawRect(138 + bar * 7, 165 - bar * 3, 4, 10 + bar * 3);
            }
        }

        drawSoftKey(false, 173, 182);
    }

    /**
     * Draws the in-play HUD: lives, shield marker, the level clock and the soft key icons. It also
     * updates timeLeft, which updateTaskStates reads for the time-limit task.
     */
    public final void drawHud() {
        uiPicSheetAlt.setFrame(130);
        uiPicSheetAlt.drawFrameTransformed(25, 28, 20, 0);
        uiPicSheetAlt.setFrame(133);
        uiPicSheetAlt.drawFrameTransformed(0, 0, 20, 0);
        // Negative lives are raised to 0 before drawing, because drawNumber cannot parse a minus
        // sign.
        if (GameScreen.lives < 0) {
            GameScreen.lives = 0;
        }

        uiPicSheetAlt.setFrame(134);
        uiPicSheetAlt.drawFrame(47, 35, 20);
        drawNumber(uiPicSheetAlt.setFrame(30), 58, 31, GameScreen.lives, 20, 10);
        int rank;
        // Shield levels 1 to 4 show marker frame 75 for levels 1 and 2 and frame 76 for levels 3
        // and 4.
        if (Display2.inRange(rank = GameScreen.player.getShieldLevel(), 1, 4)) {
            teachSheet.setFrame(75 + (rank - 1) / 2 % 2);
            teachSheet.drawFrame(61, 40, 3);
        }

        uiPicSheetAlt.setFrame(129);
        uiPicSheetAlt.drawFrameTransformed(120, 0, 17, 0);
        // Remaining seconds are the limit minus elapsed whole seconds. Endless mode pins the clock
        // at the full limit.
        this.timeLeft = (int) (this.game.timeLimit - ScriptRunner.getElapsedTime() / 1000L);
        if (Effects.endlessMode) {
            this.timeLeft = this.game.timeLimit;
        }

        // 125 seconds shows 2:05. Once time is negative, minutes stay at 0 and seconds are raised
        // to 0, so the clock stops at 0:00.
        int minutes = this.timeLeft / 60;
        int seconds = this.timeLeft % 60;
        if (minutes <= 0) {
            minutes = seconds == 60 ? -1 : 0;
        }

        if (seconds == 60) {
            seconds = 0;
            ++minutes;
        }

        // Outside mode 1 the previous values are shown, so the clock appears frozen during menus.
        if (GameScreen.currentMode != 1) {
            minutes = this.lastMinutes;
            seconds = this.lastSeconds;
        }

        if (seconds < 0) {
            seconds = 0;
        }

        // Minutes are right-aligned at 117 and seconds left-aligned at 123, around a separator
        // centred at 120.
        drawTimeDigits(uiPicSheetAlt.setFrame(128), 117, 4, minutes, 24, 11);
        Painter.drawRegion(uiPicSheetAlt.setFrame(128), 120, 4, 100, 0, 10, 8, 17);
        drawTimeDigits(uiPicSheetAlt.setFrame(128), 123, 4, seconds, 20, 11);
        uiPicSheetAlt.setFrame(124);
        uiPicSheetAlt.drawFrameTransformed(23, 306, 3, 0);
        Painter.drawRegion(uiPicSheetAlt.setFrame(125), 23, 306, 0, 0, 27, 14, 3);
        if (MainCanvas.settingFlag) {
            uiPicSheetAlt.setFrame(132);
            uiPicSheetAlt.drawFrameTransformed(240, 316, 40, 0);
        }

        this.lastMinutes = minutes;
        this.lastSeconds = seconds;
    }

    /**
     * The image is a horizontal strip of digitCount equal cells, and digit d is drawn from cell d.
     * Anchor bit 8 (Graphics.RIGHT) makes x the right edge. With a 110-pixel strip and 11 cells,
     * 42 right-aligned at 100 draws cells 4 and 2 starting at x 80. The value must be
     * non-negative, since a minus sign would make parseInt throw.
     */
    public static void drawNumber(Image image, int x, int y, int value, int anchor, int digitCount) {
        String digits = new StringBuffer().append("").append(value).toString();
        int digitWidth = image.getWidth() / digitCount;
        if ((anchor & 8) == 8) {
            x -= new StringBuffer().append("").append(value).toString().length() * digitWidth;
        }

        for (int index = 0; index < digits.length(); ++index) {
            Painter.drawRegion(image, x + index * digitWidth, y, Integer.parseInt(digits.substring(index, index + 1)) * digitWidth, 0, digitWidth, image.getHeight(), 20);
        }
    }

    /**
     * Same as drawNumber but always with 11 cells and a leading zero below 10, so 5 draws as 05.
     * The digits are drawn at y 4.
     */
    private static void drawTimeDigits(Image image, int x, int y, int value, int anchor, int digitCount) {
        String digits = new StringBuffer().append("").append(value).toString();
        int digitWidth = image.getWidth() / 11;
        if (value < 10) {
            digits = new StringBuffer().append("0").append(digits).toString();
        }

        if ((anchor & 8) == 8) {
            x -= digits.length() * digitWidth;
        }

        for (int index = 0; index < digits.length(); ++index) {
            Painter.drawRegion(image, x + index * digitWidth, 4, Integer.parseInt(digits.substring(index, index + 1)) * digitWidth, 0, digitWidth, image.getHeight(), 20);
        }
    }

    /**
     * Uses a sheet split into 10 columns and 13 rows of equal cells and draws only the top row,
     * digit d from column d.
     */
    public static void drawScoreDigits(Image image, int x, int y, int value, int anchor, int columns, int rows, int row) {
        String digits = new StringBuffer().append("").append(value).toString();
        int digitWidth = image.getWidth() / 10;
        if ((anchor & 8) == 8) {
            x -= new StringBuffer().append("").append(value).toString().length() * digitWidth;
        }

        int digitHeight = image.getHeight() / 13;

        for (int index = 0; index < digits.length(); ++index) {
            Painter.drawRegion(image, x + index * digitWidth, y, Integer.parseInt(digits.substring(index, index + 1)) * digitWidth, 0, digitWidth, digitHeight, 20);
        }
    }

    /**
     * Loads the achievement animation data and picture pack on first use and builds the effect
     * player once, then restarts it. Each call replays the unlock effect from the beginning.
     */
    public final void showAchievementEffect() {
        if (achievementAnimData == null) {
            achievementAnimData = new SpriteData(this, "cjdata", 40);
        }
        if (this.achievementPack == null) {
            this.achievementPack = Effects.resources;
        }
        if (effectPlayer == null) {
            // Action 145 is built with the same binding, but only the player for action 144 is
            // kept and restarted.
            effectPlayer = createEffect(144);
            createEffect(145);
        }
        effectPlayer.reset();
    }

    /**
     * Creates a player for one action and binds it to the region of the pack's sheet image that
     * belongs to that action.
     */
    private Logger createEffect(int action) {
        Logger effect = new Logger(achievementAnimData, action, 0);
        effect.bindPicture(this.achievementPack.getSheetImage(), this.achievementPack.getFrameRect(action));
        return effect;
    }

    /**
     * Returns to the mode that was active before and shows the pending reward message.
     */
    public final void returnToPreviousMode() {
        this.game.requestMode(this.game.previousMode);
        this.game.showRewardMessage();
    }

    /**
     * Fills the screen with 55-pixel tiles in an 8 by 8 grid starting one tile off screen,
     * choosing frames from a running counter modulo 7. The grid moves diagonally 2 pixels per call
     * and jumps back after 110 pixels; it is held still in state 6.
     */
    public final void drawBackgroundTiles() {
        int tile = 0;
        for (int column = -1; column < 7; ++column) {
            for (int row = -1; row < 7; ++row) {
                ++tile;
                if (tile % 7 == 0) {
                    uiPicSheetRef.setFrame(21);
                }

                if (tile % 7 == 1) {
                    uiPicSheetRef.setFrame(18);
                }

                if (tile % 7 == 2) {
                    uiPicSheetRef.setFrame(19);
                }

                if (tile % 7 == 3) {
                    uiPicSheetRef.setFrame(20);
                }

                if (tile % 7 == 4) {
                    uiPicSheetRef.setFrame(21);
                }

                if (tile % 7 == 5) {
                    uiPicSheetRef.setFrame(18);
                }

                if (tile % 7 == 6) {
                    uiPicSheetRef.setFrame(19);
                }

                if (tile % 7 == 7) {
                    uiPicSheetRef.setFrame(20);
                }

                // The extra tile before the screen edge covers the gap the scroll offsets open up.
                uiPicSheetRef.drawFrame(column * 55 - this.bgScrollX, row * 55 - 55 + this.bgScrollY, 20);
            }
        }

        if (MainCanvas.state != 6) {
            ++this.bgTick;
            // bgTick is cleared right after reaching 1, so the scroll advances on every call
            // outside state 6.
            if (this.bgTick == 1) {
                this.bgTick = 0;
                this.bgScrollX += 2;
                this.bgScrollY += 2;
                if (this.bgScrollX >= 110) {
                    this.bgScrollX = 0;
                    this.bgScrollY = 0;
                }
            }
        }
    }
}
