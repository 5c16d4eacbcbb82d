/*
 * Runs the game's screen state machine and the in-level loop. requestMode only records a wanted
 * mode; applyPendingMode later swaps it in, runs exit actions for the old mode and setup for the
 * new one (mode 2 builds a level from its tile map, mode 1 resets run stats when it follows mode
 * 2, mode 11 records results). During play, handleInput turns key codes into facing, cell
 * selection and skills; updateTick advances actors, timers, the idle bonus trigger and achievement
 * checks; render draws each mode and also moves between modes on some key presses. Most state is
 * static and shared with Stage, ScriptRunner, Effects, GridUnit, BulletManager and SpritePool.
 */
package game;

import engine.core.gfx.Painter;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import engine.core.ui.Device;
import engine.core.ui.Dialogs;
import engine.core.ui.Display2;
import engine.core.ui.Sprite;
import st.Stage;

public final class GameScreen {

  /**
   * Active mode id that applyPendingMode, handleInput, updateTick and render all switch on; it
   * changes only inside applyPendingMode.
   */
  public static int currentMode;
  public static int boardState;
  /**
   * Mode that was active before the last switch; mode 1 setup tests it for 2 to tell a fresh level
   * start from a return out of another screen.
   */
  public int previousMode = -1;
  /**
   * -1 means no request. requestMode writes it and applyPendingMode consumes it, so when several
   * requests come before one apply, only the last is used.
   */
  private int pendingMode = -1;
  MainCanvas canvas;
  public TileMap mapView;
  public static Effects player;
  public static BulletManager spriteManager;
  public static PathFinder grid;
  /**
   * Starts at 3, but mode 1 setup after a level build overwrites it with defaultLives, or with 10
   * on the first levels.
   */
  public static int lives = 3;
  public static int phase = 0;
  public static int maxSelections = 1;
  public static int tierIndex = 0;
  /**
   * Always one entry of tierValues, chosen by initialTier when a level starts; currentTierValue
   * replaces it with the top entry while power mode is on.
   */
  public static int tierValue = 4;
  /**
   * Number of hazard marks the player may still place in placing mode; each accepted placement
   * subtracts one.
   */
  public static int pendingMoves = 0;
  public static int defaultLives = 3;
  public static int defaultSpeed = 1;
  public static int defaultMaxSelections = 1;
  public static int initialTier = 1;
  public static final int[] tierValues = new int[] { 4, 6, 8, 12 };
  public static int score = 0;
  public static boolean skipCooldown = false;
  public static boolean advancedDrops = true;
  public static boolean extendedMode = false;
  /**
   * Both arrays hold 30 entries indexed by levelId; attempts keeps the best rating (1 to 3) ever
   * reached on a level and bestScores the best shard bonus.
   */
  public static int[] bestScores = new int[30];
  public static int[] attempts = new int[30];
  /**
   * Copied into uiManager.timeLeft each time a level is built, and set back to 599 when play
   * starts from the story page.
   */
  public int timeLimit = 599;
  /**
   * Elapsed-time reading taken when a skill was last used; all three skills share it, so using any
   * one restarts the cooldown of all three.
   */
  public long skillStartTime = 0;
  public static int comboCount = 0;
  public static boolean comboVisible = false;
  /**
   * comboFailed chooses the failure text over the count; comboTimer counts shown frames in render
   * and comboPhase picks the bobbing (0) or sliding-away (1) stage.
   */
  private static boolean comboFailed = false;
  private static int comboTimer = 0;
  private static int comboPhase = 0;
  public static boolean tutorialDone = false;
  private boolean seeArriveShown = false;
  public ScriptRunner hud;
  /**
   * When false, applyPendingMode swaps the mode but skips all exit and setup actions, then sets
   * this back to true.
   */
  private boolean ready = true;
  /**
   * Frame counter of the mode 11 result animation; render steps it once per frame and its value
   * picks the banner stage.
   */
  private int introFrame = 0;
  /**
   * The three vectors are parallel: index i in each holds the x, y and value of one flying pickup,
   * all stored as decimal strings.
   */
  private Vector pickupXs;
  private Vector pickupYs;
  private Vector pickupValues;
  /**
   * Achievement ids queued as strings at level end by buildPopupList.
   */
  public Vector popupIds;
  private int lastKeyCode;
  private int lastGameAction;
  public boolean placingMode = false;
  /**
   * 9 means a skill was just used; once the cooldown has passed it is set to 0, and drawSkillBar
   * counts it up to 2, showing a ready flash while it is below 2.
   */
  private int cooldownTicks = 9;
  public boolean guideShown = false;
  /**
   * idleStart is when the current idle span began (0 when none); idleLast is the time seen on the
   * latest tick of that span.
   */
  private long idleStart = 0;
  private long idleLast = 0;
  public boolean inGame = false;
  private static int idleThresholdMs = 5000;
  public static boolean isPaused = false;
  public boolean firstWinPending = false;
  /**
   * Screen offsets passed to mapView.paint while shaking; updateShake toggles them between 0 and
   * 2.
   */
  private int shakeX;
  private int shakeY;
  private int shakeTick = 0;
  private int shakeCount = 0;
  public boolean shaking = false;
  private Sprite stringTable;
  private int animFrame = 0;
  /**
   * One flag per skill slot: slot 0 goes with key 42, slot 1 with key 48 and slot 2 with key 35 in
   * handleInput. Unlocked slots also make their 47, 48 or 49 map tiles vanish at level build.
   */
  public boolean[] skillUnlocked = new boolean[3];
  public static int levelId = 0;
  /**
   * Cells chosen by the player; selectedCount says how many leading entries are in use, and the
   * array has room for 20.
   */
  public static GridUnit[] selectedCells;
  public static int selectedCount;
  public SpritePool waveManager;
  public static Stage uiManager;
  /**
   * Up to 400 actors built from map tiles at level start; entityCount is how many leading slots
   * are filled.
   */
  public Actor[] entities;
  public int entityCount;
  private int bonusCount = 0;
  /**
   * Actors built from map tiles 5 to 19; bonusCount is the filled prefix of these 20 slots.
   */
  private Actor[] bonuses;
  public int coinCount = 0;
  private boolean spawnPending = false;
  /**
   * Bounding box of all type 3 tiles in the map, in 0-based rows and columns, filled during the
   * level build scan.
   */
  public static int spawnRow;
  public static int maxRow;
  public static int spawnCol;
  public static int maxCol;
  /**
   * Pixel size of one cell on the minimap drawn by drawGrid.
   */
  private int tileSize = 4;
  private int blinkFrame = 0;
  private int removeCount = 0;
  /**
   * Indices into selectedCells to drop, written in ascending order by render and used up by
   * compactTargets.
   */
  private int[] removeIndices;
  private Sprite achievementTable;
  private Sprite rewardConfig;
  private static int achievementCount = 26;
  private static String[] achievementNames;
  private static int[] achievementIds;
  private static int[] achievementRewards;
  /**
   * One entry per achievement: 0 while still locked, 1 once unlocked.
   */
  public static int[] achievementDone;
  private String parseBuffer = "";
  public int lastAchievement = -1;

  public static void setLives( int value)
  {
    lives = value;
  }

  /**
   * Power mode always gets the largest tier, 12, whatever tier the run has reached.
   */
  public static int currentTierValue()
  {
    if (Effects.powerMode) {
      return tierValues[3];
    }
    return tierValue;
  }

  /**
   * Each call grows the combo by one. The record maxCombo only moves outside power mode, while
   * streakCount always tracks the longest run. The shard bonus grows by comboCount - 1, so the
   * first hit adds 0, the second 1 and the third 2, giving 3 for a run of three.
   */
  public static void addCombo()
  {
    if ((++comboCount > Stage.maxCombo) && (!Effects.powerMode)) {
      Stage.maxCombo = comboCount;
    }
    if (comboCount > Stage.streakCount) {
      Stage.streakCount = comboCount;
    }
    // Restarts the combo banner from its first phase so render shows the new count.
    comboPhase = 0;
    comboVisible = true;
    comboTimer = 0;
    comboFailed = false;
    Stage.shardBonus += comboCount - 1;
    // A third or later combo hit in play on level index 6 opens a tutorial dialog.
    if ((comboCount >= 3) && (MainCanvas.levelIndex == 6) && (currentMode == 1)) {
      ScriptRunner.openTutorialDialog();
    }
  }

  /**
   * Does nothing when no combo is running, so repeated misses show the failure banner only once.
   */
  public static void breakCombo()
  {
    if (comboCount <= 0) {
      return;
    }
    comboVisible = true;
    comboTimer = 0;
    comboFailed = true;
    comboCount = 0;
  }

  /**
   * uiManager is static and made only once, so every GameScreen shares the same Stage; each screen
   * gets its own ScriptRunner.
   */
  public GameScreen( MainCanvas canvas)
  {
    this.canvas = canvas;
    if (uiManager == null) {
      uiManager = new Stage( this);
    }
    this.hud = new ScriptRunner( this);
  }

  /**
   * Turns every entity in state 46 whose map tile still holds 46 into a flying pickup that render
   * mode 11 moves toward the player. The entity's state and tile are both set to -1, so a second
   * call finds nothing new and each pickup is counted once.
   */
  private void collectPickups()
  {
    this.pickupXs = new Vector();
    this.pickupYs = new Vector();
    this.pickupValues = new Vector();
    for (int i = 0; i < this.entityCount; i++) {
      if ((this.entities[i].state == 46) && 
        (this.mapView.info.tiles[this.entities[i].slot] == this.entities[i].state)) {
        this.pickupXs.addElement(this.entities[i].pixelX + "");
        this.pickupYs.addElement(this.entities[i].pixelY + "");
        this.pickupValues.addElement(this.entities[i].frameDelay + "");
        this.entities[i].state = -1;
        this.mapView.info.tiles[this.entities[i].slot] = -1;
      }
    }
    System.out.println(" mcx =" + this.pickupXs.size());
  }

  /**
   * Applies the mode stored by requestMode. It first runs actions for leaving the old mode, then
   * setup for the new one; callers see the new mode only after this runs.
   */
  public final void applyPendingMode()
  {
    if (this.pendingMode < 0) {
      return;
    }
    this.previousMode = currentMode;
    currentMode = this.pendingMode;
    this.pendingMode = -1;

    if (!this.ready) {

      this.ready = true;
      return;
    }

    // Leaving play pauses the level timer; leaving the result screen stops sound and saves the
    // game.
    switch (this.previousMode)
    {
    case 1:
      ScriptRunner.pauseTimer();
      break;
    case 11:
      MainCanvas.stopSound();
      MainCanvas.saveGame();
    }

    this.hud.textAge = 11;
    switch (currentMode)
    {
    // Entering play straight after the story page (mode 2) resets all run state to defaults. From
    // any other mode, such as pause, the run goes on and only the timer is resumed.
    case 1:
      uiManager.exitHandled = false;
      uiManager.playMusicOnce();
      if (this.previousMode == 2) {
        Effects.frozen = false;
        this.inGame = true;
        uiManager.showPraise = false;
        this.placingMode = false;
        this.seeArriveShown = false;
        tutorialDone = false;
        Effects.buffLevel = 0;
        comboVisible = false;
        Stage.shardBonus = 0;
        Stage.streakCount = 0;
        ScriptRunner.unlockPending = false;
        Effects.powerMode = false;
        Effects.stunned = false;
        pendingMoves = 0;
        lives = defaultLives;
        maxSelections = defaultMaxSelections;
        GridUnit.defaultStepLimit = defaultSpeed;
        tierIndex = initialTier;
        tierValue = tierValues[initialTier];
        this.timeLimit = 599;
        comboCount = 0;
        System.out.println(" myUI.mapPassNow=" + Stage.currentLevel);
        // The first levels override the default lives with 10. This runs after the defaults above,
        // so it wins.
        if (((MainCanvas.levelIndex == 0) && (levelId == 0)) || ((Stage.currentLevel < 2) && (levelId == 1))) {
          lives = 10;
          return;
        }
        break;
      }
      ScriptRunner.resumeTimer();
      break;

    case 0:
      break;

    case 7:
      uiManager.resetPurchaseCursor();
      uiManager.loadItemText( 2);
      break;

    case 6:
      uiManager.resetAchievementList();
      break;

    case 16:
      Device.resetInput();
      System.out.println("???????");
      System.out.println("!!!!!!!");
      break;

    // Game over: stops the level sound, starts the key-driven music and opens a two-button dialog
    // that render mode 12 answers through uiManager.handleResultKeys.
    case 12:
      MainCanvas.stopSound();
      uiManager.pressHandled = false;
      uiManager.playMusicOnKey();
      Dialogs.show("游戏失败", "重试", "返回");
      break;

    case 13:
      uiManager.showAchievementEffect();
      break;

    case 14:
      uiManager.loadAssets();
      break;
    // Level build. The order matters: counters and managers are reset, the tile map is loaded, its
    // tiles are scanned into actors, and only then are the player, path grid, waves and per-cell
    // arrays created at the map's size.
    case 2:
      Device.resetInput();
      MainCanvas.loadLevel();

      if ((MainCanvas.levelIndex == 0) && (levelId == 0)) {
        ScriptRunner.runScript("Move()");
      }

      Stage.teachSheet.reload();
      Stage.uiPicSheet.reload();

      Stage.uiPicSheetAlt.reload();

      // Picks a random story page from 0 to the cursor sprite's count minus one for mode 2 to
      // draw.
      uiManager.storyPage = Display2.randomInt(0, MainCanvas.cursorSprite.getCount() - 1);

      System.out.println("初始化");
      ScriptRunner.scriptRunning = false;
      ScriptRunner.timerStarted = false;

      SpritePool.resetCount();
      BulletManager.resetBulletCounts();

      EffectManager.resetEffectCounts();

      this.entityCount = 0;

      if (uiManager == null) {
        uiManager = new Stage(this);
      }

      this.mapView = new TileMap( this);
      this.entities = new Actor[400];

      spriteManager = new BulletManager( this);
      BulletManager.resetBulletCounts();
      TileMap.loadResources();
      // The viewport is the full 240 by 320 screen; the tileset resource is 30 + levelId and the
      // map is levelId itself.
      this.mapView.setViewport( 0, 0, 240, 320);
      this.mapView.loadTileset( 30 + levelId);
      this.mapView.loadMap( 0 + levelId);
      Actor.altPos[0] = 0; Actor.altPos[1] = 0;
      this.coinCount = 0;
      // Two slots for terrain types 20 to 25 that appear on this map with terrainFlags still 0; -1
      // marks a free slot.
      ScriptRunner.pendingSlots = new int[] { -1, -1 };
      Actor.killCount = 0;
      this.bonuses = new Actor[20];
      this.spawnPending = true;
      this.bonusCount = 0;
      this.entityCount = 0;

      // Row-major scan of every tile. Negative tiles and type 2 are skipped, type 3 only widens
      // the spawn box, types 5 to 19 become bonuses and vanish from the map, types 47 to 49 vanish
      // when their skill is unlocked, and every other type, type 1 coins included, becomes an
      // entity.
      for (int row = 0; row < this.mapView.info.rows; row++) {
        for (int col = 0; col < this.mapView.info.cols; col++) {
          int tileType = this.mapView.info.tiles[(row * this.mapView.info.cols + col)];
          if ((tileType >= 0) && (tileType != 3) && (tileType != 2))
          {
            if (tileType == 1) {
              this.coinCount += 1;
            }

            if ((tileType >= 5) && (tileType <= 19))
            {
              this.mapView.info.tiles[(row * this.mapView.info.cols + col)] = -1;
              this.bonuses[this.bonusCount] = new Actor( this);
              this.bonuses[this.bonusCount].startCol = (col + 1);
              this.bonuses[this.bonusCount].startRow = (row + 1);
              this.bonuses[this.bonusCount].enterState( tileType);
              this.bonusCount += 1;
            }
            else if ((tileType == 47) && (this.skillUnlocked[0]))
            {
              this.mapView.info.tiles[(row * this.mapView.info.cols + col)] = -1;
            }
            else if ((tileType == 48) && (this.skillUnlocked[1]))
            {
              this.mapView.info.tiles[(row * this.mapView.info.cols + col)] = -1;
            }
            else if ((tileType == 49) && (this.skillUnlocked[2]))
            {
              this.mapView.info.tiles[(row * this.mapView.info.cols + col)] = -1;
            }
            else {
              // Entities keep 1-based start positions and a 0-based slot index. With 10 columns,
              // row 2 column 3 gives slot 23, startRow 3 and startCol 4.
              this.entities[this.entityCount] = new Actor( this);
              this.entities[this.entityCount].startCol = (col + 1);
              this.entities[this.entityCount].startRow = (row + 1);
              this.entities[this.entityCount].slot = (row * this.mapView.info.cols + col);
              this.entities[this.entityCount].enterState( tileType);
              this.entityCount += 1;

              // Each terrain type takes the first free slot, or reuses the slot that already holds
              // it, so repeats of a type fill one slot and a third distinct type finds no room.
              if ((Display2.inRange( tileType, 20, 25)) && (ScriptRunner.terrainFlags[(tileType - 20)] == 0))
              {
                for (int k = 0; k < ScriptRunner.pendingSlots.length; k++) {
                  if ((ScriptRunner.pendingSlots[k] < 0) || (ScriptRunner.pendingSlots[k] == tileType)) {
                    ScriptRunner.pendingSlots[k] = tileType;
                    break;
                  }
                }
              }
            }
          } else if (tileType == 3) {
            // The first type 3 tile sets both corners; later ones only push the max corner out.
            // Because the scan is row-major, spawnRow is the smallest row but spawnCol is just the
            // column of the first tile found.
            if (this.spawnPending) {
              spawnRow = row; spawnCol = col;
              maxRow = row; maxCol = col;
              this.spawnPending = false;
            } else {
              if (row > maxRow) {
                maxRow = row;
              }
              if (col > maxCol) {
                maxCol = col;
              }
            }
          }
        }
      }
      player = new Effects();
      player.placeAt( Actor.lastBossPos[0], Actor.lastBossPos[1]);
      Effects.state = Effects.stateSpawn;
      Effects.hidden = false; Effects.stunned = false;

      selectedCells = new GridUnit[20]; selectedCount = 0;
      grid = new PathFinder(this.mapView.info.rows, this.mapView.info.cols);
      // Subtracting 120 and 160, half the screen size, centres the view on the player.
      this.mapView.scrollToX(player.pixelX - 120);
      this.mapView.scrollToY(player.pixelY - 160);
      this.mapView.setScrollSpeed( 400);
      this.waveManager = new SpritePool( this);
      SpritePool.resetCount();
      // Outside levelId 1, six waves are spawned at Actor.altPos and each existing slot starts out
      // defeated.
      if (levelId != 1) {
        for (int i = 0; i < 6; i++) {
          System.out.println(Actor.altPos[0] + " :" + Actor.altPos[0]);
          this.waveManager.spawn(Actor.altPos[0], Actor.altPos[1]);

          if (SpritePool.slots[i] != null)
            SpritePool.slots[i].defeated = true;
        }
      }
      // Levels 5, 11, 17, 23 and 29 are the sixth level of each group of six; each one wakes the
      // single slot levelId / 6, so level 17 wakes slot 2.
      switch (levelId) {
      case 5:
        SpritePool.slots[0].defeated = false;
        break;
      case 11:
        SpritePool.slots[1].defeated = false;
        break;
      case 17:
        SpritePool.slots[2].defeated = false;
        break;
      case 23:
        SpritePool.slots[3].defeated = false;
        break;
      case 29:
        SpritePool.slots[4].defeated = false;
      }

      this.removeCount = 0;
      this.removeIndices = new int[20];
      // All four per-cell arrays are sized to the new map's cell count, so they must be rebuilt
      // here whenever the map changes.
      GridUnit.explosionMap = new int[this.mapView.info.cellCount];
      GridUnit.occupancy = new boolean[this.mapView.info.cellCount];
      GridUnit.hazardFlags = new boolean[this.mapView.info.cellCount];
      GridUnit.reachable = new boolean[this.mapView.info.cellCount];
      for (int i = 0; i < this.mapView.info.cellCount; i++) {
        GridUnit.explosionMap[i] = 0;
        GridUnit.occupancy[i] = false;
        GridUnit.reachable[i] = false;
      }
      uiManager.startLevelTasks();

      uiManager.timeLeft = this.timeLimit;

      ScriptRunner.firstLevel = Stage.currentLevel == 0;
			break;
    case 3:
      uiManager.pressHandled = false;
      uiManager.playMusicOnKey();
      uiManager.resetPauseMenu();

      break;
    // Help screen page count is the item count divided by items per page, rounded up: with 13
    // items and 4 per page, 13 / 4 gives 3 and the remainder adds a fourth page.
    case 4:
      MainCanvas.pageIndex = 1;
      MainCanvas.bannerSprite.setIndex( 0);
      MainCanvas.itemCount = MainCanvas.bannerSprite.getCount();
      MainCanvas.pageCount = (MainCanvas.bannerSprite.getCount() / (MainCanvas.bannerSprite.columns / Sprite.calcRows( false, 5)));
      if (MainCanvas.itemCount % (MainCanvas.bannerSprite.columns / Sprite.calcRows( false, 5)) != 0) {
        MainCanvas.pageCount += 1;
      }
      break;
    case 5:
      break;
    case 17:
      break;
    // Level resources are released only when a level was built before. The cursor then comes from
    // currentLevel after comboFlash, from levelId when a level list was already open, and
    // otherwise starts at world 0; currentLevel 13 gives world 2, entry 1.
    case 8:
      if (this.mapView != null) {
        TileMap.releaseResources();
        Effects.release();
      }
      uiManager.resetSlide();

      uiManager.pressHandled = false;
      uiManager.playMusicOnKey();
      uiManager.levelCursor = 0;
      if (Stage.comboFlash) {
        uiManager.worldIndex = (Stage.currentLevel / 6);
        uiManager.exitPending = true;
        uiManager.levelCursor = (Stage.currentLevel % 6);
      } else if (uiManager.exitPending) {
        uiManager.worldIndex = (levelId / 6);
        uiManager.levelCursor = (levelId % 6);
      } else {
        uiManager.worldIndex = 0; uiManager.exitPending = false;
      }

      break;
    // Level result: keeps the best shard bonus, marks the first clear of level 0, and raises the
    // stored rating to this run's rating.
    case 11:
      if (bestScores[levelId] < Stage.shardBonus) {
        bestScores[levelId] = Stage.shardBonus;
      }
      if ((levelId == 0) && (attempts[levelId] == 0)) {
        this.firstWinPending = true;
      }

      // Starting at 20 for level 1 without tasks jumps past the banner slide and past frame 10,
      // where collectPickups runs.
      this.introFrame = (((levelId == 1) && (!Stage.taskActive)) ? 20 : 0);

      // With tasks the rating is 1 plus one per finished side task, so side task 1 done and side
      // task 2 open gives 2; without tasks it is always 3.
      int maxRating = Stage.taskActive ? 1 + (uiManager.taskDone[1] ? 1 : 0) + (uiManager.taskDone[2] ? 1 : 0) : 3;

      if (attempts[levelId] < maxRating) {
        attempts[levelId] = maxRating; }
      uiManager.pressHandled = false;
      uiManager.playMusicOnKey();
      uiManager.introPhase = 0; uiManager.introTick = 0;

      buildPopupList();

      break;
    case 10:
    case 9:
    case 15:
    default:
      break;
    }
  }

  /**
   * Rebuilds the queue of achievement popups for the result screen from still-locked achievements
   * whose conditions now hold. The contains checks keep each id at most once in the queue.
   */
  private void buildPopupList()
  {
    uiManager.pendingTeach = false;
    if (this.popupIds == null) {
      this.popupIds = new Vector();
    }
    this.popupIds.removeAllElements();
    if ((levelId == 0) && (achievementDone[15] == 0)) {
      this.popupIds.addElement("15");
    }

    if ((uiManager.lastMinutes >= 8) && 
      (achievementDone[14] == 0) && (!this.popupIds.contains("14"))) {
      this.popupIds.addElement("14");
    }

    // Id 16 needs all six levels of the current world (worldIndex * 6 to worldIndex * 6 + 5) rated
    // at least 3.
    if ((achievementDone[16] == 0) && (!this.popupIds.contains("16")))
    {
      boolean complete = true;
      for (int i = 0; i < 6; i++) {
        System.out.println(" " + attempts[(uiManager.worldIndex * 6 + i)]);
        if (attempts[(uiManager.worldIndex * 6 + i)] < 3) {
          complete = false;
          break;
        }
      }
      if (complete) {
        this.popupIds.addElement("16");
      }
    }
    // Id 17 needs every one of the 30 stored ratings to be exactly 3.
    if ((achievementDone[17] == 0) && (!this.popupIds.contains("17")))
    {
      boolean all3Stars = true;
      for (int i = 0; i < attempts.length; i++) {
        if (attempts[i] != 3) {
          all3Stars = false;
        }
      }
      if (all3Stars) {
        this.popupIds.addElement("17");
      }
    }

    if ((achievementDone[23] == 0) && (!tutorialDone) && (!this.popupIds.contains("23")))
    {
      this.popupIds.addElement("23");
    }
  }

  /**
   * Only records the wish; nothing changes until applyPendingMode runs. It also sets ready, so the
   * next swap runs its full setup.
   */
  public final void requestMode( int modeId)
  {
    this.ready = true;
    this.pendingMode = modeId;
  }

  /**
   * Handles keys in play mode only. While a script dialog is open, only key codes listed in
   * ScriptRunner.activeIds get through; in play, input is also dropped during dialogs, the task
   * screen, a paused timer, a freeze or a locked cursor.
   */
  public final void handleInput()
  {
    if ((ScriptRunner.dialogOpen) && (!ScriptRunner.activeIds.contains(Display2.keyCode + ""))) {
      return;
    }
    switch (currentMode)
    {
    case 1:
      if (Dialogs.isOpen()) {
        return;
      }

      if ((!uiManager.taskStarted) && 
        (!ScriptRunner.timerPaused)) {
        if (Effects.frozen) {
          return;
        }

        if (ScriptRunner.cursorLocked) {
          return;
        }

        // heldKey drives facing and extended-mode actions; keyCode drives the one-shot actions in
        // the switch further down.
        this.lastKeyCode = Display2.heldKey;
        this.lastGameAction = Display2.keyCode;

        // Extended mode keeps the current facing and handles only the fire keys, and a new
        // selection here does not call activateTargetCell.
        if (extendedMode)
        {
          player.face( player.direction);
          switch (this.lastKeyCode)
          {
          case 53:
          case -5:
            if (ScriptRunner.bombReady) {
              return;
            }

            // Player row and col are 1-based, hence the -1 on each: with 10 columns, row 3 column
            // 4 is cell 2 * 10 + 3 = 23.
            if ((pendingMoves > 0) && (this.placingMode)) {
              if ((!GridUnit.occupancy[((player.row - 1) * this.mapView.info.cols + player.col - 1)]) && (!GridUnit.hazardFlags[((player.row - 1) * this.mapView.info.cols + player.col - 1)]))
              {
                if (Enemy.isOpen( player.col, player.row)) {
                  GridUnit.hazardFlags[((player.row - 1) * this.mapView.info.cols + player.col - 1)] = true;
                  pendingMoves -= 1;
                  if (pendingMoves <= 0)
                  {
                    this.placingMode = false;
                    return;
                  }
                }
              }
            } else if ((!GridUnit.occupancy[((player.row - 1) * this.mapView.info.cols + player.col - 1)]) && (!GridUnit.hazardFlags[((player.row - 1) * this.mapView.info.cols + player.col - 1)]))
            {
              // Power mode raises the selection cap from maxSelections to 9.
              if ((Enemy.isOpen( player.col, player.row)) && (selectedCount < (Effects.powerMode ? 9 : maxSelections)))
              {
                selectedCells[selectedCount] = new GridUnit( player.col, player.row);

                selectedCount += 1;
              }

            }

          }

          return;
        }

        // Digit keys 2, 8, 4 and 6 and the codes -1 to -4 give facings 0 to 3.
        switch (this.lastKeyCode)
        {
        case 50:
        case -1:
          player.face( 0);
          break;
        case 56:
        case -2:
          player.face( 1);
          break;
        case 52:
        case -3:
          player.face( 2);
          break;
        case 54:
        case -4:
          player.face( 3);
        }

        switch (this.lastGameAction)
        {
        // Soft keys open pause (3) or, when settingFlag is set, the shop (7); both are ignored
        // while a script runs.
        case -6:
          if (!ScriptRunner.scriptRunning)
            this.requestMode( 3);
          break;
        case -7:
          if (!ScriptRunner.scriptRunning) {
            if (MainCanvas.settingFlag) {
              this.requestMode( 7);
            }
          }
          break;

        case -5:
        case 53:
          if (ScriptRunner.bombReady) {
            return;
          }

          // In placing mode a fire press marks the player's cell as a hazard if it is free,
          // unflagged and open, and placing mode ends when no moves remain. Otherwise it adds a
          // selected cell up to the cap and calls activateTargetCell on it.
          if ((pendingMoves > 0) && (this.placingMode)) {
            if ((!GridUnit.occupancy[((player.row - 1) * this.mapView.info.cols + player.col - 1)]) && (!GridUnit.hazardFlags[((player.row - 1) * this.mapView.info.cols + player.col - 1)]))
            {
              if (Enemy.isOpen( player.col, player.row)) {
                GridUnit.hazardFlags[((player.row - 1) * this.mapView.info.cols + player.col - 1)] = true;
                pendingMoves -= 1;
                if (pendingMoves <= 0)
                {
                  this.placingMode = false;
                  return;
                }
              }
            }
          } else if ((!GridUnit.occupancy[((player.row - 1) * this.mapView.info.cols + player.col - 1)]) && (!GridUnit.hazardFlags[((player.row - 1) * this.mapView.info.cols + player.col - 1)]))
          {
            if ((Enemy.isOpen( player.col, player.row)) && (selectedCount < (Effects.powerMode ? 9 : maxSelections)))
            {
              selectedCells[selectedCount] = new GridUnit( player.col, player.row);

              selectedCount += 1;
              activateTargetCell();

              return;
            }
          }

          break;
        // Skill 0 is refused while hidden; once it passes the unlock and cooldown checks, the
        // player's facing picks the up, down or side skill state.
        case 42:
          if ((ScriptRunner.scriptRunning) && (ScriptRunner.showHintFlag)) {
            return;
          }

          if (Effects.hidden) {
            return;
          }

          if ((!this.skillUnlocked[0]) || (!isSkillReady()))
          {
            this.hud.setText(!this.skillUnlocked[0] ? "技能未开启" : "技能冷却中");
            return;
          }

          this.skillStartTime = ScriptRunner.getElapsedTime();
          this.cooldownTicks = 9;
          switch (player.direction)
          {
          case 0:
            Effects.state = Effects.stateSkillUp;
            break;
          case 1:
            Effects.state = Effects.stateSkillDown;
            break;
          case 2:
          case 3:
            Effects.state = Effects.stateSkillSide;
          }

          uiManager.playSound( 12);
          break;
        // Skill 2 sets buffLevel to 3; key 35 carries no hidden-state check.
        case 35:
          if ((ScriptRunner.scriptRunning) && (ScriptRunner.showHintFlag)) {
            return;
          }

          if ((!isSkillReady()) || (!this.skillUnlocked[2]))
          {
            this.hud.setText(!this.skillUnlocked[2] ? "技能未开启" : "技能冷却中");
            return;
          }

          this.skillStartTime = ScriptRunner.getElapsedTime();
          this.cooldownTicks = 9;
          Effects.buffLevel = 3;
          uiManager.playSound( 14);
          break;
        // Key 48 toggles hiding and is allowed only while standing, walking or running. Leaving
        // the hidden state needs an open cell and leaves the cooldown alone; entering it needs
        // skill 1 ready and is refused on task type 2 levels.
        case 48:
          if ((ScriptRunner.scriptRunning) && (ScriptRunner.showHintFlag)) {
            return;
          }

          boolean canHide = (Effects.state == Effects.stateStand) || (Effects.state == Effects.stateWalk) || (Effects.state == Effects.stateRun);

          if (canHide == false) {
            return;
          }

          if (Effects.hidden)
          {
            if (Enemy.isOpen( player.col, player.row)) {
              Effects.hidden = false;
              player.placeAt( player.col, player.row);
              return;
            }

            return;
          }

          if ((!this.skillUnlocked[1]) || (!isSkillReady()))
          {
            this.hud.setText(!this.skillUnlocked[1] ? "技能未开启" : "技能冷却中");
            return;
          }

          if (uiManager.taskTypes[0] == 2) {
            this.hud.setText("当前关卡不可使用");
            return;
          }

          Effects.hidden = true;
          this.skillStartTime = ScriptRunner.getElapsedTime();
          uiManager.playSound( 13);
          this.cooldownTicks = 9;
          break;
        case 51:
          this.placingMode = !this.placingMode;
          break;
        case 55:
          return;
        case 57:
          return;
        }
        return;
      }

      return;
    }
  }

  /**
   * Acts on the newest selected cell, using a 24-pixel box at its tile position times 24. Live
   * player bullets whose 1-based tile is that cell and that move in direction 1 are moved one row
   * up. Bullets whose goal is that cell and that move in directions 0, 2 or 3 are reset to their
   * current tile. Either way the hit box must overlap the cell box within a margin of 6.
   */
  private static void activateTargetCell()
  {
    Bounds targetBox = new Bounds(selectedCells[(selectedCount - 1)].tileX * 24, selectedCells[(selectedCount - 1)].tileY * 24, 24, 24);

    for (int i = 0; i < BulletManager.playerBulletCount; i++) {
      if ((BulletManager.playerBullets[i] != null) && (!BulletManager.playerBullets[i].eaten)) {
        if ((BulletManager.playerBullets[i].tileX - 1 == selectedCells[(selectedCount - 1)].tileX) && (BulletManager.playerBullets[i].tileY - 1 == selectedCells[(selectedCount - 1)].tileY))
        {
          if (Bounds.overlaps( BulletManager.playerBullets[i].hitBox, targetBox, 6))
          {
            switch (BulletManager.playerBullets[i].direction)
            {
            case 1:
              BulletManager.playerBullets[i].setPosition( BulletManager.playerBullets[i].tileX, BulletManager.playerBullets[i].tileY - 1);
            }
          }
        }
        else if ((BulletManager.playerBullets[i].goalX - 1 == selectedCells[(selectedCount - 1)].tileX) && (BulletManager.playerBullets[i].goalY - 1 == selectedCells[(selectedCount - 1)].tileY) && (Bounds.overlaps( BulletManager.playerBullets[i].hitBox, targetBox, 6)))
        {
          switch (BulletManager.playerBullets[i].direction)
          {
          case 0:
            BulletManager.playerBullets[i].setPosition( BulletManager.playerBullets[i].tileX, BulletManager.playerBullets[i].tileY);
            break;
          case 2:
            BulletManager.playerBullets[i].setPosition( BulletManager.playerBullets[i].tileX, BulletManager.playerBullets[i].tileY);
            break;
          case 3:
            BulletManager.playerBullets[i].setPosition( BulletManager.playerBullets[i].tileX, BulletManager.playerBullets[i].tileY);
          }
        }
      }
    }
  }

  /**
   * skipCooldown bypasses the wait. Otherwise the elapsed difference divided by 1000 must reach
   * 180.
   */
  private boolean isSkillReady()
  {
    if (skipCooldown) {
      return true;
    }

    return (ScriptRunner.getElapsedTime() - this.skillStartTime) / 1000L >= 180L;
  }

  /**
   * Clears the first 15 slots of both bullet arrays and zeroes both counts.
   */
  public static void resetSprites() {
    for (int i = 0; i < 15; i++) {
      if (BulletManager.playerBullets[i] != null)
        BulletManager.playerBullets[i] = null;
      if (BulletManager.enemyBullets[i] != null)
        BulletManager.enemyBullets[i] = null;
    }
    BulletManager.playerBulletCount = 0;
    BulletManager.enemyBulletCount = 0;
  }

  /**
   * One game tick. It advances tasks, timers and every actor, runs the idle bonus trigger, and
   * checks stat-based achievements.
   */
  public final void updateTick() {
    if (1 == currentMode) {
      uiManager.updateTaskStates(); uiManager.updateCombo();
      // Main task done: end the level. Before hud.update, so command 42's frame cannot restart it.
      if ((uiManager.taskDone[0]) && (!ScriptRunner.scriptRunning)) ScriptRunner.runScript("LevelEnd()");
      // An item's first-find message paused the clock (unlockPending); it runs again once the message closes.
      if ((ScriptRunner.unlockPending) && (!Dialogs.isOpen())) {
        ScriptRunner.unlockPending = false;
        ScriptRunner.resumeTimer();
      }
    }

    // Walks all slots, not just entityCount, skipping nulls.
    if (this.entities != null) {
      for (int i = 0; i < this.entities.length; i++) {
        if (this.entities[i] != null) {
          this.entities[i].think();
        }
      }
    }

    if (this.bonuses != null) {
      for (int i = 0; i < this.bonuses.length; i++) {
        if (this.bonuses[i] != null) {
          this.bonuses[i].think();
        }
      }
    }

    // Key 51 while a dialog with a footer is open (the footer showRewardMessage sets) dismisses it
    // and goes to the achievement screen.
    if ((currentMode ==1) && (Dialogs.isOpen()) && (Display2.keyCode == 51) && 
      (Dialogs.footer != null)) {
      this.requestMode( 6);
      Dialogs.dismiss();
      this.guideShown = true;
    }

    if ((currentMode == 1) || (currentMode == 14))
    {
      if ((this.hud != null) && (ScriptRunner.scriptArgs != null)) {
        this.hud.update();
      }

      // Once the cooldown has passed, a cooldownTicks of 9 drops to 0 so drawSkillBar flashes the
      // ready icon for two frames.
      if ((ScriptRunner.getElapsedTime() - this.skillStartTime) / 1000L >= 180L) {
        if (this.cooldownTicks == 9) {
          this.cooldownTicks = 0;
        }
      }

      // Walks the six wave slots and stops at the first one still fighting. The first defeated
      // slot marked finished is replaced by a type 5 MonsterSpec at the same spot. Reaching index
      // 5 without stopping plays sound 3, which happens on every tick while that holds.
      if (SpritePool.slots != null) {
        for (int i = 0; i < 6; i++) {
          if (SpritePool.slots[i] != null) {
            if (!SpritePool.slots[i].defeated) break;
            if (SpritePool.slots[i].finished) {
              SpritePool.slots[i] = new  MonsterSpec( 5, SpritePool.slots[i].x, SpritePool.slots[i].y);
              break;
            }
          }if (i == 5) {
            uiManager.playSound( 3);
          }
        }
      }

    }

    // Idle bonus trigger. The first tick records a start time and later ticks record the latest
    // time. Once the recorded gap reaches idleThresholdMs both reset, so the trigger fires one
    // tick after the threshold is crossed.
    if ((currentMode == 1) && (this.inGame)) {
      if (this.idleStart == 0L) {
        this.idleStart = System.currentTimeMillis();
      } else if (this.idleLast - this.idleStart >= idleThresholdMs) {
        this.idleStart = 0L;
        this.idleLast = 0L;

        int activeBullets = 0;
        if (BulletManager.playerBullets != null) {
          for (int i = 0; i < 15; i++) {
            if (BulletManager.playerBullets[i] != null) {
              activeBullets++;
            }
          }
        }
        // One random bonus is told to fire for each kill beyond the live player bullets: killCount
        // 4 with 1 bullet gives 3 picks, and the same bonus may be picked twice.
        int deadCount = Actor.killCount - activeBullets;
        for (int i = 0; i < deadCount; i++) {
          int idx = Display2.randomInt(0, this.bonusCount - 1);
          this.bonuses[idx].pendingFire = true;
        }
      }
      else {
        this.idleLast = System.currentTimeMillis();
      }

    }

    // Stat achievements 0 to 3 fire on reaching step limit 9, 9 pending moves, 15 lives or the top
    // tier, and achievement 4 once all four are done. unlockAchievement ignores ones already done.
    if ((!Dialogs.isOpen()) && (!ScriptRunner.scriptRunning))
    {
      if (GridUnit.defaultStepLimit == 9) {
        unlockAchievement( 0);
      }
      if (pendingMoves == 9)
      {
        unlockAchievement( 1);
      }
      if (lives == 15) {
        unlockAchievement( 2);
      }
      if (tierValue == tierValues[(tierValues.length - 1)]) {
        unlockAchievement( 3);
      }
      boolean allComplete = true;
      for (int i = 0; i < 4; i++) {
        if (achievementDone[i] != 1)
          allComplete = false;
      }
      if (allComplete)
        unlockAchievement( 4);
    }
  }

  /**
   * Draws the current mode. Some modes also read keys here and request mode changes that take
   * effect on the next applyPendingMode.
   */
  public final void render( Graphics g)
  {
    System.out.println("mode ========" + currentMode);
    switch (currentMode)
    {
    // Start mode sends level index 0 straight to level 0's story page and everything else to the
    // world select.
    case 0:
      if (MainCanvas.levelIndex == 0) {
        levelId = 0;
        requestMode( 2); } else {
        requestMode( 8);
        uiManager.exitPending = false;
      }

      break;
    case 1:
      if (uiManager.taskStarted) {
        this.mapView.paint( 0, 0);

        uiManager.drawTaskScreen();

        return;
      }

      if (!this.seeArriveShown) {
        if ((uiManager.taskTypes[0] == 2) && 
          (!ScriptRunner.dialogOpen)) {
          this.seeArriveShown = ScriptRunner.runScript("seeArrive()");
        }

      }

      // Selected cells whose fuse passed 29 are listed for removal in ascending order, which is
      // the order compactTargets needs.
      for (int i = 0; i < selectedCount; i++) {
        if (selectedCells[i].fuse > 29) {
          int idx = i;
          this.removeIndices[this.removeCount] = idx;
          this.removeCount += 1;
        }
      }
      compactTargets();

      // Drawable layout: entities first, then the player at index entityCount, then waves, bullets
      // and effects placed by their own managers, then selected cells, then bonuses. The total
      // must match the sum of those counts.
      this.mapView.setDrawableCount(selectedCount + this.entityCount + 1 + BulletManager.playerBulletCount + BulletManager.enemyBulletCount + SpritePool.count + EffectManager.visibleCount + this.bonusCount);

      for (int i = 0; i < this.entityCount; i++) {
        this.mapView.setDrawable( i, this.entities[i]);
      }

      // When hidden, the player's slot is left unset for this frame.
      if (!Effects.hidden) {
        this.mapView.setDrawable( this.entityCount, player);
      }
      if (this.waveManager != null) {
        this.waveManager.addToLayer();

        for (int i = 0; i < 6; i++) {
          if ((SpritePool.slots != null) && (SpritePool.slots[i] != null) && (!SpritePool.slots[i].defeated) && ((SpritePool.slots[i].type == 0) || (SpritePool.slots[i].type == 3) || (SpritePool.slots[i].type == 4)))
          {
            SpritePool.slots[i].companion.attach();
          }
        }
      }
      spriteManager.registerPlayerBullets(); spriteManager.registerEnemyBullets();

      for (int i = 0; i < selectedCount; i++) {
        this.mapView.setDrawable( this.entityCount + 1 + i + SpritePool.count + BulletManager.playerBulletCount + BulletManager.enemyBulletCount + EffectManager.visibleCount, selectedCells[i]);
      }
      for (int i = 0; i < this.bonusCount; i++) {
        this.mapView.setDrawable( selectedCount + this.entityCount + 1 + i + SpritePool.count + BulletManager.playerBulletCount + BulletManager.enemyBulletCount + EffectManager.visibleCount, this.bonuses[i]);
      }

      this.mapView.sortDrawables();

      // Player, bullets and waves advance only while no dialog is open, but the map is still
      // painted.
      if (!Dialogs.isOpen()) {
        player.step();
        spriteManager.updateBullets(); this.waveManager.updateAll();
      }
      this.mapView.paint( this.shakeX, this.shakeY);
      this.drawTileMarks();
      if (Effects.hidden) {
        player.drawMarker();
      }
      updateShake();
      ScriptRunner.updateFloats();
      ScriptRunner.drawFloats();

      drawHud();

      this.hud.updateBursts();
      if (this.hud != null) {
        this.hud.updateScroll();
        this.hud.render( g);
      }

      // Combo banner at (15, 100). Phase 0 bobs by dirOffsets and, unless a script dialog is open,
      // moves on after 20 frames. Phase 1 slides 3 pixels up and right per frame and hides after
      // 10. The timer holds still while the level timer is paused.
      int textY = 100; int textX = 15;
      if (comboVisible)
      {
        switch (comboPhase)
        {
        case 0:
          Painter.drawText( Display2.g, 
            comboFailed ? "连击失败" : new StringBuffer().append(comboCount).append("连击").toString(), textX, textY + Stage.dirOffsets[(comboTimer % Stage.dirOffsets.length)], 20, 16777215, 0);

          if ((!ScriptRunner.dialogOpen) && 
            (comboTimer > 20)) {
            comboPhase += 1;
            comboTimer = 0;
          }

          break;
        case 1:
          Painter.drawText( Display2.g, 
            comboFailed ? "连击失败" : new StringBuffer().append(comboCount).append("连击").toString(), textX + 3 * comboTimer, textY - 3 * comboTimer, 20, 16777215, 0);

          if (comboTimer > 10)
          {
            comboVisible = false;
          }
        }

        if (!ScriptRunner.timerPaused) {
          comboTimer += 1;
        }
      }

      uiManager.drawPraise();
      break;
    case 2:
      uiManager.drawStoryPage();
      break;
    case 3:
      this.mapView.paint( 0, 0);
      uiManager.drawPauseMenu();
      if (this.hud != null) {
        this.hud.render( g);
      }
      break;

    case 8:
      if (uiManager.exitPending)
        uiManager.drawLevelSelect();
      else
        uiManager.drawWorldSelect();
      this.hud.updateScroll();
      break;

    // Settings: previous and next move selectedIndex within 0 to 5 and apply it at once; either
    // soft key goes back to play and saves.
    case 5:
      this.mapView.paint( 0, 0);
      uiManager.drawSettingsScreen();

      if (MainCanvas.isPrevPressed()) {
        MainCanvas.selectedIndex -= 1;
        if (MainCanvas.selectedIndex < 0) {
          MainCanvas.selectedIndex = 0;
        }
        MainCanvas.applyLevel();
      }
      else if (MainCanvas.isNextPressed()) {
        MainCanvas.selectedIndex += 1;
        if (MainCanvas.selectedIndex > 5) {
          MainCanvas.selectedIndex = 5;
        }
        MainCanvas.applyLevel();
      }

      if ((Display2.keyCode == -6) || (Display2.keyCode == -7)) {
        requestMode( 1);
        MainCanvas.saveLevel();
      }
      break;
    case 6:
      this.mapView.paint( 0, 0);
      uiManager.drawAchievementScreen();
      break;
    case 13:
      this.mapView.paint( this.shakeX, this.shakeY);
      uiManager.returnToPreviousMode();
      break;
    // Help: previous and next page through 1 to pageCount; the clamp runs after every press.
    case 4:
      this.mapView.paint( 0, 0);
      uiManager.drawHelpScreen();

      if (MainCanvas.isPrevPressed()) {
        MainCanvas.pageIndex -= 1;
      }
      else if (MainCanvas.isNextPressed()) {
        MainCanvas.pageIndex += 1;
      }

      if (MainCanvas.pageIndex < 1) {
        MainCanvas.pageIndex = 1;
      }
      else if (MainCanvas.pageIndex > MainCanvas.pageCount) {
        MainCanvas.pageIndex = MainCanvas.pageCount;
      }

      if ((Display2.keyCode == -6) || (Display2.keyCode == -7)) {
        requestMode( 1);
      }
      break;
    // Revive dialog: confirming revives the player and returns to play, cancelling goes to the
    // game over mode.
    case 16:
      this.mapView.paint( this.shakeX, this.shakeY);
      drawHud();
      if (Dialogs.isOpen()) {
        if (Dialogs.isConfirmed()) {
          player.revive();
          Dialogs.dismiss();
          requestMode( 1);
          Dialogs.dismiss();
        }
        else if (Dialogs.isCancelled()) {
          Dialogs.dismiss();
          requestMode( 12);
        }
      }
      break;

    case 12:
      this.mapView.paint( this.shakeX, this.shakeY);
      drawHud();

      uiManager.handleResultKeys();
      break;
    case 14:
      uiManager.drawPurchasePanel();

      break;
    case 15:
      break;

    case 7:
      this.mapView.paint( 0, 0);
      uiManager.drawShopScreen();
      break;

    case 17:
      this.mapView.paint( 0, 0);

      uiManager.drawTaskScreen();

      if ((-6 == Display2.keyCode) || (MainCanvas.isOkPressed())) {
        requestMode( 1);
      }
      break;
    // Level result animation. Up to frame 25 the full map is painted; after that only the map info
    // and the player marker are drawn.
    case 11:
      if (this.introFrame <= 25)
        this.mapView.paint( this.shakeX, this.shakeY);
      else {
        this.mapView.info.draw( this.shakeX, this.shakeY);
        player.drawMarker();
      }
      updateShake();

      drawHud();

      int listY = 70;

      if ((this.pickupXs != null) && (this.pickupXs.size() != 0)) {
        // at most one pickup is collected per frame
        for (int i = 0; i < this.pickupXs.size(); i++) {
          int pxs = Integer.parseInt(this.pickupXs.elementAt(i).toString());
          int pys = Integer.parseInt(this.pickupYs.elementAt(i).toString());

          if ((Math.abs(pxs - player.pixelX) <= 5) && (Math.abs(pys - player.pixelY + 20) <= 5))
          {
            score += Integer.parseInt(this.pickupValues.elementAt(i).toString());

            this.pickupXs.removeElementAt(i);
            this.pickupYs.removeElementAt(i);
            this.pickupValues.removeElementAt(i);

            break;
          }

        }

        // Each remaining pickup moves 8 pixels per frame on each axis toward a point 20 pixels
        // above the player until within 5 pixels: x = 100 with the player at 140 goes 108, 116,
        // and so on.
        for (int i = 0; i < this.pickupXs.size(); i++) {
          int pxs = Integer.parseInt(this.pickupXs.elementAt(i).toString());
          int pys = Integer.parseInt(this.pickupYs.elementAt(i).toString());

          if (Math.abs(pxs - player.pixelX) > 5) {
            if (pxs < player.pixelX)
              pxs += 8;
            else {
              pxs -= 8;
            }
          }
          if (Math.abs(pys - player.pixelY + 20) > 5) {
            if (pys < player.pixelY - 20)
              pys += 8;
            else {
              pys -= 8;
            }
          }
          this.pickupXs.setElementAt(pxs + "", i);
          this.pickupYs.setElementAt(pys + "", i);

          Stage.teachSheet.setFrame( 28);
          Stage.teachSheet.drawFrame( TileMap.toScreenX( pxs), TileMap.toScreenY( pys), 3);
        }

      }

      // Banner timeline: frames 0 to 4 slide it in from x = 240 by 37 pixels a frame, frames 5 to
      // 9 shake it 3 pixels about x = 55, and frames 10 to 24 hold it still.
      if (this.introFrame < 5) {
        Stage.teachSheet.setFrame( 67); Stage.teachSheet.drawFrame( 240 - 37 * this.introFrame, 70, 20); }
      else if (this.introFrame < 10) {
        Stage.teachSheet.setFrame( 66); Stage.teachSheet.drawFrame( 55 + (this.introFrame % 2 == 1 ? -3 : 3), 70, 20); }
      else if (this.introFrame < 25) {
        Stage.teachSheet.setFrame( 66); Stage.teachSheet.drawFrame( 55, 70, 20);
      }
      if (this.introFrame == 10) {
        collectPickups();
      }
      this.introFrame += 1;

      if (this.hud != null) {
        this.hud.render( g);
      }

      // The result panel waits until frame 26 and until every pickup has been absorbed.
      if (this.introFrame <= 25) break;
      if ((this.pickupXs == null) || (this.pickupXs.size() <= 0))
      {
        uiManager.drawLevelResult();
      }
    }

    // Runs after every mode's drawing.
    if (this.hud != null)
      this.hud.checkNewTerrain();
  }

  /**
   * Each call while shaking toggles both offsets, starting at 2, 2, and after three toggles (2, 0,
   * 2) shaking stops. The next call then sets them back to 0.
   */
  private void updateShake()
  {
    if (!this.shaking) {
      this.shakeY = 0; this.shakeX = 0;
      return;
    }
    this.shakeTick += 1;
    if (this.shakeTick == 1) {
      this.shakeCount += 1;
      this.shakeTick = 0;
      this.shakeX = (this.shakeX == 0 ? 2 : 0);
      this.shakeY = (this.shakeY == 0 ? 2 : 0);
      if (this.shakeCount == 3) {
        this.shakeCount = 0;
        this.shaking = false;
      }
    }
  }

  /**
   * Builds a task label from the string table entry for the task type and its target: type 4 puts
   * the number first, types 5, 6, 7 and 16 put it after the text, and other types show text only.
   */
  private String buildTaskLabel(int index, int skillId)
  {
    switch (skillId)
    {
    case 4:
      return new StringBuffer().append( uiManager.taskTargets[index]).append( this.stringTable.getText( skillId)).toString();
    case 5:
      return new StringBuffer().append( this.stringTable.getText( skillId)).append( uiManager.taskTargets[index]).toString();
    case 6:
      return new StringBuffer().append( this.stringTable.getText( skillId)).append( uiManager.taskTargets[index]).toString();
    case 7:
      return new StringBuffer().append( this.stringTable.getText( skillId)).append( uiManager.taskTargets[index]).toString();
    case 16:
      return new StringBuffer().append( this.stringTable.getText( skillId)).append( uiManager.taskTargets[index]).toString();
    }
    return this.stringTable.getText( skillId);
  }

  /**
   * Draws the in-play overlay: companion, shield, Stage HUD, health bars of active waves, task
   * progress, the minimap and the skill bar.
   */
  private void drawHud()
  {
    if ((SpritePool.slots[0] != null) && (SpritePool.slots[0].companion != null))
      SpritePool.slots[0].companion.paint();
    player.drawShield();
    uiManager.drawHud();
    if (!ScriptRunner.scriptRunning) {
      for (int k = 0; k < SpritePool.count; k++) {
        if (!SpritePool.slots[k].defeated)
        {
          int hp = SpritePool.slots[k].hp;
          int maxHp =  MonsterSpec.maxHp[SpritePool.slots[k].type];

          // Each bar is 7 parts of 17 pixels (119 pixels), and the fill is clipped from the top by
          // the share of hp lost: maxHp 100 with hp 40 gives 60 * 119 / 100 = 71 pixels lost.
          int heightLost = (maxHp - hp) * 17 * 7 / maxHp;
          for (int part = 0; part < 7; part++)
          {
            Stage.teachSheet.setFrame(part == 0 ? 24 : part == 6 ? 26 : 25);
            Stage.teachSheet.drawFrame( 2, 115 + part * 17, 20);
          }
          Display2.g.setClip(2, 115 + heightLost, 19, 7 * 17 - heightLost);
          for (int part = 0; part < 7; part++)
          {
            Stage.teachSheet.setFrame(part == 0 ? 68 : part == 6 ? 74 : 69 + (part > 5 ? 4 : part - 1));
            Stage.teachSheet.drawFrame( 2, 115 + part * 17, 20);
          }
          // Resets the clip to the full 240 by 320 screen so later drawing is not cut off.
          Display2.g.setClip(0, 0, 240, 320);
        }
      }
    }
    if ((uiManager.taskTypes[0] == 0) || (uiManager.taskTypes[0] == 1))
    {
      MainCanvas.drawOutlinedText(new StringBuffer().append(uiManager.taskTypes[0] == 0 ? "杀敌：" : "障碍：").append(uiManager.taskProgress[0]).append("/").append(uiManager.taskTargets[0]).toString(), 16513585, 7799298, 120, 50, 33);
    }
    if (Stage.taskActive) {
      // The task string table is loaded from resource 11 the first time it is needed.
      if (this.stringTable == null) {
        this.stringTable = new Sprite();
        try
        {
          this.stringTable.load( MainCanvas.resources.getStream( 11));
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
      MainCanvas.drawOutlinedSprite(new StringBuffer().append("1.").append(buildTaskLabel(1, uiManager.taskTypes[1])).toString(), 16777215, 0, 0, 50, 20);

      MainCanvas.drawOutlinedSprite(new StringBuffer().append("2.").append(buildTaskLabel(2, uiManager.taskTypes[2])).toString(), 16777215, 0, 0, 50 + Display2.lineHeight + 2, 20);

      if (uiManager.taskDone[1]) {
        Stage.uiPicSheetAlt.setFrame( 117);
        // The check mark is placed at 12 pixels per character of the label text.
        Stage.uiPicSheetAlt.drawFrame(new StringBuffer().append("1").append(buildTaskLabel(1, uiManager.taskTypes[1])).toString().length() * 12, 50, 20);
      }
      if (uiManager.taskDone[2]) {
        Stage.uiPicSheetAlt.setFrame( 117);
        Stage.uiPicSheetAlt.drawFrame(new StringBuffer().append("2").append(buildTaskLabel(2, uiManager.taskTypes[2])).toString().length() * 12, 50 + Display2.lineHeight + 2, 20);
      }

    }

    drawGrid( 185, 3);
    drawSkillBar( 120, 320);
  }

  /**
   * Draws three skill slots 35 pixels apart from x = 85. Ready and unlocked slots animate frames
   * 111 to 113, locked ones get a cover, and cooling ones a shrinking overlay.
   */
  private void drawSkillBar(int originX, int originY)
  {
    this.hud.drawText();
    for (int i = 0; i < 3; i++) {
      Stage.uiPicSheetAlt.setFrame( 23);
      Stage.uiPicSheetAlt.drawFrameTransformed( 85 + i * 35, 318, 33, 0);
      Stage.uiPicSheetAlt.setFrame( 111 + ((isSkillReady()) && (this.skillUnlocked[i]) ? this.animFrame / 3 % 3 : 0));
      Stage.uiPicSheetAlt.drawFrameTransformed( 85 + i * 35, 320, 33, 0);
      if ((uiManager.taskTypes[0] == 2) && (i == 1)) {
        Stage.teachSheet.setFrameTinted( i + 9, (byte) 100);
      }
      else {
        Stage.teachSheet.setFrame( i + 9);
      }
      Stage.teachSheet.drawFrame( 85 + i * 35, 306, 3);
    }

    Painter.drawRegion( Stage.uiPicSheetAlt.setFrameTinted( 33, (this.skillUnlocked[0] ? (byte) -1 : (byte) 100)), 85, 296, 0, 0, 8, 7, 33);

    Stage.drawNumber( Stage.uiPicSheetAlt.setFrameTinted( 32, (this.skillUnlocked[1] ? (byte) -1 : (byte) 100)), 118, 289, 0, 33, 10);

    Painter.drawRegion( Stage.uiPicSheetAlt.setFrameTinted( 33, (this.skillUnlocked[2] ? (byte) -1 : (byte) 100)), 156, 296, 8, 0, 8, 7, 33);

    for (int i = 0; i < 3; i++) {
      if ((Stage.shardPopup) && (Stage.flashArg == i)) {
        Stage.drawFlashEffect( 85 + i * 35, 306);
      }
      else if (!this.skillUnlocked[i]) {
        Stage.uiPicSheetAlt.setFrame( 126);
        Stage.uiPicSheetAlt.drawFrame( 85 + i * 35, 306, 3);
      }
      if (this.skillUnlocked[i]) {
        if (!isSkillReady()) {
          // The overlay height is 16 * remain / 180, so 90 seconds left gives 8 pixels.
          int remain = (int)(180L - (ScriptRunner.getElapsedTime() - this.skillStartTime) / 1000L);
          Painter.drawRegion( Stage.teachSheet.setFrameTinted( 17, (byte) 255), 85 + i * 35, 298, 0, 0, 16, 16 * remain / 180, 17);
        }

        else if (this.cooldownTicks < 2) {
          Stage.teachSheet.setFrameTinted( 16, (byte) 255);
          Stage.teachSheet.drawFrame( 85 + i * 35, 314, 33);
        }
      }
    }
    // cooldownTicks rises once per draw until 2, so the ready flash lasts two frames.
    if (this.cooldownTicks < 2) {
      this.cooldownTicks += 1;
    }
    // The placing hint shows on 10 of every 15 frames while moves remain and no dialog is open.
    if ((this.animFrame % 15 <= 9) && (pendingMoves > 0) && (!Dialogs.isOpen())) {
      Stage.teachSheet.setFrame(38);
      Stage.teachSheet.drawFrame( 120, 270, 33);
    }
    this.animFrame += 1;
    this.animFrame &= 65535;
  }

  /**
   * Draws a marker at the bottom centre of each hazard cell. It also advances each cell's
   * explosion animation through actions 140 to 146 and clears the entry after its seventh frame.
   */
  public final void drawTileMarks() {
    Display2.g.setColor( 16711680);
    for (int i = 0; i < this.mapView.info.cellCount; i++) {
      if (GridUnit.hazardFlags[i])
      {
        Effects.markerSprite.setFrame(9);
        Effects.markerSprite.drawFrame( 
          TileMap.toScreenX(i % this.mapView.info.cols * this.mapView.info.tileW + this.mapView.info.tileW / 2), TileMap.toScreenY((i / this.mapView.info.cols + 1) * this.mapView.info.tileH), 33);
      }
      if (GridUnit.explosionMap[i] > 0) {
        Effects.explosionAnim.setAction(140 + GridUnit.explosionMap[i] - 1);
        Effects.explosionAnim.drawTile(TileMap.toScreenX((i % this.mapView.info.cols - 3) * this.mapView.info.tileW - this.mapView.info.tileW / 2 - 5), 
          TileMap.toScreenY((i / this.mapView.info.cols - 2) * this.mapView.info.tileH - this.mapView.info.tileH - 5), 0);
        GridUnit.explosionMap[i] += 1;
        if (GridUnit.explosionMap[i] > 7) {
          GridUnit.explosionMap[i] = 0;
        }
      }
    }
  }

  /**
   * Rewards a cleared cell: sound, 10 shards and task progress, then a random drop. Draws below 20
   * of 0 to 99 leave the cell empty.
   */
  public final void placeRandomTile( int cell)
  {
    uiManager.playSound( 1);
    Stage.shardBonus += 10;
    uiManager.advanceTasks( 1);
    if (Display2.randomInt( 0, 99) < 20) {
      this.mapView.info.tiles[cell] = -1;

      return;
    }
    int tileType = Display2.randomInt( 0, 99);

    // Early levels, or no advanced drops: below 40 gives tile 40, 40 to 69 gives 43, the rest 41.
    if ((!advancedDrops) || (Stage.currentLevel < 2))
    {
      if (tileType < 40) {
        this.mapView.info.tiles[cell] = 40;

        return;
      }
      this.mapView.info.tiles[cell] = (tileType < 70 ? 43 : 41);

      return;
    }

    // Advanced drops: 20 points each for tiles 40, 41, 42 and 43, then 10 each for 44 and 45.
    if (tileType < 20) {
      this.mapView.info.tiles[cell] = 40;

      return;
    }
    if (tileType < 40) {
      this.mapView.info.tiles[cell] = 41;
    }
    else if (tileType < 60) {
      this.mapView.info.tiles[cell] = 42;
    }
    else if (tileType < 80) {
      this.mapView.info.tiles[cell] = 43;
    }
    else if (tileType < 90) {
      this.mapView.info.tiles[cell] = 44;

    }
    else
      this.mapView.info.tiles[cell] = 45;
  }

  /**
   * Minimap of 4-pixel cells anchored at (185, 3), scrolled so the player sits near column 7, with
   * the offset held within the map edges. With the player in column 10, renderX = (7 - 10) * 4 +
   * 185 = 173 and startCol = 3. Only the rows and columns from startRow and startCol to 12 past
   * them are filled.
   */
  private void drawGrid(int originX, int originY)
  {
    if (this.mapView == null) {
      return;
    }

    int renderX = (7 - player.col) * this.tileSize + 185;
    int renderY = (7 - player.row) * this.tileSize + 3;

    if (renderX > 185) {
      renderX = 185;
    }
    else if (renderX + this.mapView.info.cols * this.tileSize < 185) {
      renderX = 185 - this.mapView.info.cols * this.tileSize;
    }

    if (renderY > 3) {
      renderY = 3;
    }
    else if (renderY + this.mapView.info.rows * this.tileSize < 3) {
      renderY = 3 - this.mapView.info.rows * this.tileSize;
    }

    int startCol = (185 - renderX) / this.tileSize;
    int startRow = (3 - renderY) / this.tileSize;

    for (int row = 1; row < this.mapView.info.rows + 1; row++) {
      if (!Display2.inRange( row, startRow, startRow + 12))
      {
        continue;
      }

      for (int col = 1; col < this.mapView.info.cols + 1; col++) {
        if (Display2.inRange( col, startCol, startCol + 12))
        {
          int cellState = Effects.getCellType( col, row);

          Display2.g.setColor( 0);
          if (cellState == -1) {
            Display2.g.setColor( 8537095);
          }
          else if (cellState == 1) {
            Display2.g.setColor( 46534);
          }

          Display2.g.fillRect(renderX + col * this.tileSize, renderY + row * this.tileSize, this.tileSize, this.tileSize);
        }
      }
    }
    // The player's cell blinks white, on for two frames and off for two.
    if (this.blinkFrame / 2 % 2 == 1) {
      Display2.g.setColor( 16777215);
      Display2.g.fillRect(renderX + player.col * this.tileSize, renderY + player.row * this.tileSize, this.tileSize, this.tileSize);
    }

    Stage.uiPicSheetAlt.setFrame( 60);
    Stage.uiPicSheetAlt.drawFrame( 182, 1, 20);
    this.blinkFrame += 1;
    this.blinkFrame &= 1048575;
  }

  /**
   * Removes the listed indices from selectedCells, which must be ascending and distinct, by
   * sliding the survivors left. With count 5 and indices [1, 3], the first loop copies cell 2 to
   * index 1, the tail loop copies cell 4 to index 2, and the count becomes 3.
   */
  private void compactTargets()
  {
    if (this.removeCount <= 0) {
      return;
    }

    for (int g = 0; g < this.removeCount - 1; g++) {
      for (int i = this.removeIndices[g] - g; i < this.removeIndices[(g + 1)] - g - 1; i++) {
        selectedCells[i] = selectedCells[(i + g + 1)];
      }
    }

    for (int i = this.removeIndices[(this.removeCount - 1)] - this.removeCount + 1; i < selectedCount - this.removeCount; i++) {
      selectedCells[i] = selectedCells[(i + this.removeCount)];
    }
    selectedCount -= this.removeCount;
    this.removeCount = 0;
  }

  /**
   * Rebuilds all four achievement arrays from resource 2, discarding earlier unlock flags. Each
   * record reads "id|name|reward|done|", and every field needs a following bar. A parse failure
   * ends loading quietly and leaves later entries at 0 or null.
   */
  public final void loadAchievements()
  {
    achievementIds = new int[achievementCount];
    achievementNames = new String[achievementCount];
    achievementRewards = new int[achievementCount];
    achievementDone = new int[achievementCount];
    try
    {
      if (this.achievementTable == null)
        this.achievementTable = new Sprite();
      if (this.rewardConfig == null) {
        this.rewardConfig = new Sprite();
      }
      try
      {
        this.achievementTable.load( MainCanvas.resources.getStream( 2));
      } catch (Exception e) {
        e.printStackTrace();
      }
      for (int i = 0; i < achievementCount; i++) {
        this.parseBuffer = (this.achievementTable.getText( i) + "");
        achievementIds[i] = Integer.parseInt(this.parseBuffer.substring(0, this.parseBuffer.indexOf("|")));

        this.parseBuffer = this.parseBuffer.substring(this.parseBuffer.indexOf("|") + 1, this.parseBuffer.length());

        achievementNames[i] = this.parseBuffer.substring(0, this.parseBuffer.indexOf("|"));

        this.parseBuffer = this.parseBuffer.substring(this.parseBuffer.indexOf("|") + 1, this.parseBuffer.length());

        achievementRewards[i] = Integer.parseInt(this.parseBuffer.substring(0, this.parseBuffer.indexOf("|")));

        this.parseBuffer = this.parseBuffer.substring(this.parseBuffer.indexOf("|") + 1, this.parseBuffer.length());

        achievementDone[i] = Integer.parseInt(this.parseBuffer.substring(0, this.parseBuffer.indexOf("|")));
      }
      return;
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Unlocks only in play or on the result screen, never while a script runs, and only once per id.
   * In play it switches to mode 13 for the effect; on the result screen it only sets pendingTeach.
   */
  public final void unlockAchievement(int achievementId)
  {
    if (ScriptRunner.scriptRunning)
      return;
    if ((currentMode != 1) && (currentMode != 11)) {
      return;
    }
    if (achievementDone[achievementId] == 0) {
      this.lastAchievement = achievementId;
      achievementDone[achievementId] = 1;


      uiManager.pendingTeach = true;
      if (currentMode != 11)
        this.requestMode( 13);
    }
  }

  /**
   * Adds the last achievement's shard reward to score and shows it in a text box. Outside the
   * result screen it sets the footer that makes key 51 in updateTick open the achievement screen.
   */
  public final void showRewardMessage()
  {
    String msg = "奖励星之碎片" + achievementRewards[this.lastAchievement] + "个";
    Dialogs.title = new StringBuffer().append("恭喜您获得成就:").append(achievementNames[this.lastAchievement]).toString();

    score += achievementRewards[this.lastAchievement];
    ScriptRunner.showTextBox( msg, -1);

    if (currentMode != 11)
      Dialogs.footer = "3键进入成就界面";
  }
}
