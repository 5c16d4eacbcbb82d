package game;

import engine.core.gfx.Painter;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import engine.core.ui.Device;
import engine.core.ui.Dialogs;
import engine.core.ui.Display2;
import engine.core.ui.Sprite;

/**
 * Screen state machine for the game. requestMode only records a target mode, and applyPendingMode
 * switches to it later, so a handler never swaps modes while another mode is still running. Most
 * gameplay state is static and shared by every instance.
 */
public final class GameScreen {

  public static int currentMode;
  public int previousMode = -1;
  /**
   * A value of -1 means no transition is waiting. Any value of 0 or more is applied and then
   * cleared by applyPendingMode.
   */
  private int pendingMode = -1;
  MainCanvas canvas;
  public TileMap mapView;
  public static Effects player;
  public static BulletManager spriteManager;
  public static PathFinder grid;
  public static int stage = 3;
  public static int phase = 0;
  public static int maxSelections = 1;
  public static int tierIndex = 0;
  public static int tierValue = 4;
  public static int pendingMoves = 0;
  public static int defaultStage = 3;
  public static int defaultSpeed = 1;
  public static int defaultMaxSelections = 1;
  public static int initialTier = 1;
  /**
   * In order, these are the tier values for tierIndex 0 to 3. Index 3 is also the value forced
   * while Effects.powerMode is on.
   */
  public static final int[] tierValues = new int[] { 4, 6, 8, 12 };
  public static int score = 0;
  public static boolean skipCooldown = false;
  public static boolean advancedDrops = true;
  public static boolean extendedMode = false;
  /**
   * Both arrays are indexed by levelId, 30 levels in all. Level select treats them as five
   * chapters of six (levelId / 6, levelId % 6). attempts holds the star rating (0 to 3), not a
   * count.
   */
  public static int[] bestScores = new int[30];
  public static int[] attempts = new int[30];
  public int timeLimit = 599;
  public long skillStartTime = 0;
  public static int comboCount = 0;
  public static boolean comboVisible = false;
  private static boolean comboFailed = false;
  private static int comboTimer = 0;
  private static int comboPhase = 0;
  public static boolean tutorialDone = false;
  private boolean seeArriveShown = false;
  public Platform hud;
  private boolean ready = true;
  private int introFrame = 0;
  private Vector pickupXs;
  private Vector pickupYs;
  private Vector pickupValues;
  Vector popupIds;
  private int lastKeyCode;
  private int lastGameAction;
  public boolean placingMode = false;
  private int cooldownTicks = 9;
  public boolean guideShown = false;
  private long idleStart = 0;
  private long idleLast = 0;
  public boolean inGame = false;
  private static int idleThresholdMs = 5000;
  private boolean isPaused = false;
  public boolean firstWinPending = false;
  private int shakeX;
  private int shakeY;
  private int shakeTick = 0;
  private int shakeCount = 0;
  public boolean shaking = false;
  private Sprite stringTable;
  private int animFrame = 0;
  public boolean[] skillUnlocked = new boolean[3];
  public static int levelId = 0;
  public static GridUnit[] selectedCells;
  public static int selectedCount;
  public SpritePool waveManager;
  public static Stage uiManager;
  public Actor[] entities;
  public int entityCount;
  private int bonusCount = 0;
  private Actor[] bonuses;
  public int coinCount = 0;
  private boolean spawnPending = false;
  public static int spawnRow;
  public static int maxRow;
  public static int spawnCol;
  public static int maxCol;
  /**
   * Size in pixels of one cell in the minimap drawn by drawGrid.
   */
  private int tileSize = 4;
  private int blinkFrame = 0;
  private int removeCount = 0;
  private int[] removeIndices;
  private Sprite levelConfig;
  private Sprite rewardConfig;
  private static int achievementCount = 26;
  private static String[] achievementNames;
  private static int[] achievementIds;
  private static int[] achievementRewards;
  public static int[] achievementDone;
  private String parseBuffer = "";
  public int lastAchievement = -1;

  public static void setStage( int value)
  {
    stage = value;
  }

  /**
   * In power mode this always returns the top tier (12) and ignores tierIndex.
   */
  public static int currentTierValue()
  {
    if (Effects.powerMode) {
      return tierValues[3];
    }
    return tierValue;
  }

  /**
   * The combo count always raises Stage.maxCombo, but raises bestCombo only outside power mode.
   * The score bonus is comboCount - 1, so the first hit adds 0 and the third adds 2. Each call
   * restarts the banner at phase 0.
   */
  public static void addCombo()
  {
    if ((++comboCount > Stage.bestCombo) && (!Effects.powerMode)) {
      Stage.bestCombo = comboCount;
    }
    if (comboCount > Stage.maxCombo) {
      Stage.maxCombo = comboCount;
    }
    comboPhase = 0;
    comboVisible = true;
    comboTimer = 0;
    comboFailed = false;
    Stage.levelScore += comboCount - 1;
    if ((comboCount >= 3) && (MainCanvas.levelIndex == 6) && (currentMode == 1)) {
      Platform.showComboTip();
    }
  }

  /**
   * Does nothing when no combo is running, so the "failed" banner only shows after at least one
   * hit.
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
   * uiManager is static and built only once. Later GameScreen instances reuse the same Stage,
   * which still points at the first screen.
   */
  public GameScreen( MainCanvas canvas)
  {
    this.canvas = canvas;
    if (uiManager == null) {
      uiManager = new Stage( this);
    }
    this.hud = new Platform( this);
  }

  /**
   * Entities in state 46 whose tile still holds 46 become flying pickups. The three Vectors are
   * parallel: index i in each one describes the same pickup, stored as decimal strings. Clearing
   * both the entity state and the tile stops a second call from collecting it again.
   */
  private void collectPickups()
  {
    this.pickupXs = new Vector();
    this.pickupYs = new Vector();
    this.pickupValues = new Vector();
    for (int i = 0; i < this.entityCount; i++) {
      if ((this.entities[i].state == 46) && 
        (this.mapView.grid.tiles[this.entities[i].slot] == this.entities[i].state)) {
        this.pickupXs.addElement(this.entities[i].pixelX + "");
        this.pickupYs.addElement(this.entities[i].pixelY + "");
        this.pickupValues.addElement(this.entities[i].frameDelay + "");
        this.entities[i].state = -1;
        this.mapView.grid.tiles[this.entities[i].slot] = -1;
      }
    }
    System.out.println(" mcx =" + this.pickupXs.size());
  }

  /**
   * Runs the transition recorded by requestMode. previousMode is saved before the switch so that
   * both the leave handlers and the enter handlers can see where play came from.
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

    switch (this.previousMode)
    {
    case 1:
      Platform.onLeaveGame();
      break;
    case 11:
      MainCanvas.stopSound();
    }

    // Reset on every transition, before the new mode's enter handling runs.
    this.hud.displayMode = 11;
    switch (currentMode)
    {
    case 1:
      uiManager.popupOpen = false;
      uiManager.resetPopup();
      // The full run reset happens only when coming from loading (mode 2). Returning from pause or
      // a menu resumes the current run instead.
      if (this.previousMode == 2) {
        Effects.frozen = false;
        this.inGame = true;
        uiManager.warningShown = false;
        this.placingMode = false;
        this.seeArriveShown = false;
        tutorialDone = false;
        Effects.buffLevel = 0;
        comboVisible = false;
        Stage.levelScore = 0;
        Stage.maxCombo = 0;
        Platform.alertShown = false;
        Effects.powerMode = false;
        Effects.stunned = false;
        pendingMoves = 0;
        stage = defaultStage;
        maxSelections = defaultMaxSelections;
        GridUnit.defaultStepLimit = defaultSpeed;
        tierIndex = initialTier;
        tierValue = tierValues[initialTier];
        this.timeLimit = 599;
        comboCount = 0;
        System.out.println(" myUI.mapPassNow=" + Stage.currentLevel);
        // The first levels override the default stage with 10. This runs after the defaults above,
        // so it wins.
        if (((MainCanvas.levelIndex == 0) && (levelId == 0)) || ((Stage.currentLevel < 2) && (levelId == 1))) {
          stage = 10;
          return;
        }
        break;
      }
      Platform.onResumeGame();
      break;

    case 0:
      break;

    case 7:
      uiManager.openMenu();
      uiManager.selectMenuItem( 0);
      break;

    case 6:
      uiManager.openAchievements();
      break;

    case 16:
      Device.resetInput();
      System.out.println("???????");
      System.out.println("!!!!!!!");
      break;

    case 12:
      MainCanvas.stopSound();
      uiManager.viewReady = false;
      uiManager.resetView();
      Dialogs.show("游戏失败", "重试", "返回");
      break;

    case 13:
      uiManager.openAchievementPopup();
      break;

    case 14:
      uiManager.openSkillScene();
      break;
    case 2:
      // Loading a level: shared pools are reset before the new TileMap and actors are built. All
      // per-level arrays are reallocated, so nothing carries over from the previous level.
      Device.resetInput();
      MainCanvas.loadLevelData();

      if ((MainCanvas.levelIndex == 0) && (levelId == 0)) {
        Platform.runScript("Move()");
      }

      Stage.gameSheet.reload();
      Stage.menuSheet.reload();

      Stage.hudSheet.reload();

      uiManager.hintIndex = Display2.random(0, MainCanvas.hintTexts.lineCount() - 1);

      System.out.println("初始化");
      Platform.scriptRunning = false;

      SpritePool.reset();
      BulletManager.reset();

      EffectManager.reset();

      this.entityCount = 0;

      if (uiManager == null) {
        uiManager = new Stage(this);
      }

      this.mapView = new TileMap( this);
      // Fixed capacity. The map scan below writes without bounds checks, so a map may produce at
      // most 400 entities and 20 bonuses.
      this.entities = new Actor[400];

      spriteManager = new BulletManager( this);
      BulletManager.reset();
      TileMap.init();
      this.mapView.setViewport( 0, 0, 240, 320);
      this.mapView.loadTileset( 30 + levelId);
      this.mapView.loadMap( 0 + levelId);
      // Zeroed before the scan; the wave spawns further down use it as their position.
      Actor.altPos[0] = 0; Actor.altPos[1] = 0;
      this.coinCount = 0;
      Platform.hintTiles = new int[] { -1, -1 };
      Actor.killCount = 0;
      this.bonuses = new Actor[20];
      this.spawnPending = true;
      this.bonusCount = 0;
      this.entityCount = 0;

      // Tiles are stored row-major and 0-based (row * cols + col), while actors take 1-based
      // startCol/startRow. Negative tiles are empty and tile 2 is skipped. Tile 3 marks the spawn
      // area. Tiles 5 to 19 become bonuses. Tiles 47, 48 and 49 are erased once skill 0, 1 or 2 is
      // unlocked. Every other tile becomes an entity and stays in the grid.
      for (int row = 0; row < this.mapView.grid.rows; row++) {
        for (int col = 0; col < this.mapView.grid.cols; col++) {
          int tileType = this.mapView.grid.tiles[(row * this.mapView.grid.cols + col)];
          if ((tileType >= 0) && (tileType != 3) && (tileType != 2))
          {
            if (tileType == 1) {
              this.coinCount += 1;
            }

            if ((tileType >= 5) && (tileType <= 19))
            {
              this.mapView.grid.tiles[(row * this.mapView.grid.cols + col)] = -1;
              this.bonuses[this.bonusCount] = new Actor( this);
              this.bonuses[this.bonusCount].startCol = (col + 1);
              this.bonuses[this.bonusCount].startRow = (row + 1);
              this.bonuses[this.bonusCount].enterState( tileType);
              this.bonusCount += 1;
            }
            else if ((tileType == 47) && (this.skillUnlocked[0]))
            {
              this.mapView.grid.tiles[(row * this.mapView.grid.cols + col)] = -1;
            }
            else if ((tileType == 48) && (this.skillUnlocked[1]))
            {
              this.mapView.grid.tiles[(row * this.mapView.grid.cols + col)] = -1;
            }
            else if ((tileType == 49) && (this.skillUnlocked[2]))
            {
              this.mapView.grid.tiles[(row * this.mapView.grid.cols + col)] = -1;
            }
            else {
              this.entities[this.entityCount] = new Actor( this);
              this.entities[this.entityCount].startCol = (col + 1);
              this.entities[this.entityCount].startRow = (row + 1);
              this.entities[this.entityCount].slot = (row * this.mapView.grid.cols + col);
              this.entities[this.entityCount].enterState( tileType);
              this.entityCount += 1;

              // An unseen tile type from 20 to 25 is stored in the first free slot of hintTiles,
              // or in the slot already holding that type, so it is never stored twice. A third
              // distinct type is dropped.
              if ((Display2.inRange( tileType, 20, 25)) && (Platform.seenTiles[(tileType - 20)] == 0))
              {
                for (int k = 0; k < Platform.hintTiles.length; k++) {
                  if ((Platform.hintTiles[k] < 0) || (Platform.hintTiles[k] == tileType)) {
                    Platform.hintTiles[k] = tileType;
                    break;
                  }
                }
              }
            }
          } else if (tileType == 3) {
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

      // Capacity 20 matches removeIndices. The selection cap is maxSelections, or 9 in power mode.
      selectedCells = new GridUnit[20]; selectedCount = 0;
      grid = new PathFinder(this.mapView.grid.rows, this.mapView.grid.cols);
      // The offsets are half the 240x320 viewport, which centres the camera on the player.
      this.mapView.scrollToX(player.pixelX - 120);
      this.mapView.scrollToY(player.pixelY - 160);
      this.mapView.setScrollSpeed( 400);
      this.waveManager = new SpritePool( this);
      SpritePool.reset();
      // Every level except 1 spawns six monsters, all marked defeated. Only the last level of each
      // six-level chapter wakes one of them, at index levelId / 6; for example, level 17 wakes
      // monster 2.
      if (levelId != 1) {
        for (int i = 0; i < 6; i++) {
          System.out.println(Actor.altPos[0] + " :" + Actor.altPos[0]);
          this.waveManager.spawn(Actor.altPos[0], Actor.altPos[1]);

          if (SpritePool.monsters[i] != null)
            SpritePool.monsters[i].defeated = true;
        }
      }
      switch (levelId) {
      case 5:
        SpritePool.monsters[0].defeated = false;
        break;
      case 11:
        SpritePool.monsters[1].defeated = false;
        break;
      case 17:
        SpritePool.monsters[2].defeated = false;
        break;
      case 23:
        SpritePool.monsters[3].defeated = false;
        break;
      case 29:
        SpritePool.monsters[4].defeated = false;
      }

      this.removeCount = 0;
      this.removeIndices = new int[20];
      GridUnit.explosionMap = new int[this.mapView.grid.cellCount];
      GridUnit.occupancy = new boolean[this.mapView.grid.cellCount];
      GridUnit.hazardFlags = new boolean[this.mapView.grid.cellCount];
      GridUnit.reachable = new boolean[this.mapView.grid.cellCount];
      for (int i = 0; i < this.mapView.grid.cellCount; i++) {
        GridUnit.explosionMap[i] = 0;
        GridUnit.occupancy[i] = false;
        GridUnit.reachable[i] = false;
      }
      uiManager.startLevel();

      // Copied after startLevel, so the value set here is the one play starts with.
      uiManager.timeLeft = this.timeLimit;

      Platform.firstLevel = Stage.currentLevel == 0;
			break;
    case 3:
      uiManager.viewReady = false;
      uiManager.resetView();
      uiManager.openPause();

      break;
    case 4:
      MainCanvas.pageIndex = 1;
      MainCanvas.bannerSprite.layout( 0);
      MainCanvas.itemCount = MainCanvas.bannerSprite.lineCount();
      // pageCount is the number of lines divided by lines per page, rounded up. For example, 25
      // lines at 10 per page gives 2 + 1 = 3. bannerSprite must be at least one line tall, or the
      // division throws.
      MainCanvas.pageCount = (MainCanvas.bannerSprite.lineCount() / (MainCanvas.bannerSprite.height / Sprite.lineHeight( false, 5)));
      if (MainCanvas.itemCount % (MainCanvas.bannerSprite.height / Sprite.lineHeight( false, 5)) != 0) {
        MainCanvas.pageCount += 1;
      }
      break;
    case 5:
      break;
    case 17:
      break;
    case 8:
      // Level resources are released only if a level was ever loaded.
      if (this.mapView != null) {
        TileMap.release();
        Effects.release();
      }
      uiManager.openLevelSelect();

      uiManager.viewReady = false;
      uiManager.resetView();
      uiManager.chapterLevel = 0;
      // jumpToCurrent opens the chapter holding the furthest level; for example, currentLevel 13
      // gives chapter 2, entry 1. Otherwise an open chapter follows the level just played.
      if (Stage.jumpToCurrent) {
        uiManager.chapter = (Stage.currentLevel / 6);
        uiManager.inChapter = true;
        uiManager.chapterLevel = (Stage.currentLevel % 6);
      } else if (uiManager.inChapter) {
        uiManager.chapter = (levelId / 6);
        uiManager.chapterLevel = (levelId % 6);
      } else {
        uiManager.chapter = 0; uiManager.inChapter = false;
      }

      break;
    case 11:
      // Best score and star rating only ever rise. firstWinPending is tested before attempts is
      // raised below, so it detects the first clear of level 0.
      if (bestScores[levelId] < Stage.levelScore) {
        bestScores[levelId] = Stage.levelScore;
      }
      if ((levelId == 0) && (attempts[levelId] == 0)) {
        this.firstWinPending = true;
      }

      // Starting at 20 skips the banner slide and also the pickup collection at frame 10.
      this.introFrame = (((levelId == 1) && (!Stage.hasGoals)) ? 20 : 0);

      // Levels without goals always rate 3 stars. Levels with goals rate 1 plus one for each
      // optional goal done.
      int maxRating = Stage.hasGoals ? 1 + (uiManager.goalDone[1] ? 1 : 0) + (uiManager.goalDone[2] ? 1 : 0) : 3;

      if (attempts[levelId] < maxRating) {
        attempts[levelId] = maxRating; }
      uiManager.viewReady = false;
      uiManager.resetView();
      uiManager.resultStep = 0; uiManager.resultTick = 0;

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
   * Rebuilds the queue of achievement ids, stored as strings, to announce after a result. The id
   * 16 check reads attempts[chapter * 6 + i], so uiManager.chapter must be 0 to 4.
   */
  private void buildPopupList()
  {
    uiManager.achievementPending = false;
    if (this.popupIds == null) {
      this.popupIds = new Vector();
    }
    this.popupIds.removeAllElements();
    if ((levelId == 0) && (achievementDone[15] == 0)) {
      this.popupIds.addElement("15");
    }

    if ((uiManager.hitCount >= 8) && 
      (achievementDone[14] == 0) && (!this.popupIds.contains("14"))) {
      this.popupIds.addElement("14");
    }

    if ((achievementDone[16] == 0) && (!this.popupIds.contains("16")))
    {
      boolean complete = true;
      for (int i = 0; i < 6; i++) {
        System.out.println(" " + attempts[(uiManager.chapter * 6 + i)]);
        if (attempts[(uiManager.chapter * 6 + i)] < 3) {
          complete = false;
          break;
        }
      }
      if (complete) {
        this.popupIds.addElement("16");
      }
    }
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
   * Takes effect at the next applyPendingMode. A later request before then overwrites an earlier
   * one.
   */
  public final void requestMode( int modeId)
  {
    this.ready = true;
    this.pendingMode = modeId;
  }

  /**
   * Only play mode (1) reacts to input. During a tutorial, keys missing from allowedKeys (compared
   * as strings) are dropped. heldKey drives facing and pressedKey drives actions.
   */
  public final void handleInput()
  {
    if ((Platform.tutorialActive) && (!Platform.allowedKeys.contains(Display2.pressedKey + ""))) {
      return;
    }
    switch (currentMode)
    {
    case 1:
      if (Dialogs.isOpen()) {
        return;
      }

      if ((!uiManager.tipVisible) && 
        (!Platform.paused)) {
        if (Effects.frozen) {
          return;
        }

        if (Platform.busy) {
          return;
        }

        this.lastKeyCode = Display2.heldKey;
        this.lastGameAction = Display2.pressedKey;

        // In extended mode only fire is handled and the current facing is kept. Selecting a cell
        // here does not call activateTargetCell.
        if (extendedMode)
        {
          player.face( player.direction);
          switch (this.lastKeyCode)
          {
          case 53:
          case -5:
            if (Platform.fireLocked) {
              return;
            }

            // (row - 1) * cols + col - 1 turns the player's 1-based cell into a 0-based array
            // index; for example, row 2, col 3 on 10 columns gives 13.
            if ((pendingMoves > 0) && (this.placingMode)) {
              if ((!GridUnit.occupancy[((player.row - 1) * this.mapView.grid.cols + player.col - 1)]) && (!GridUnit.hazardFlags[((player.row - 1) * this.mapView.grid.cols + player.col - 1)]))
              {
                if (Enemy.canPlace( player.col, player.row)) {
                  GridUnit.hazardFlags[((player.row - 1) * this.mapView.grid.cols + player.col - 1)] = true;
                  pendingMoves -= 1;
                  if (pendingMoves <= 0)
                  {
                    this.placingMode = false;
                    return;
                  }
                }
              }
            } else if ((!GridUnit.occupancy[((player.row - 1) * this.mapView.grid.cols + player.col - 1)]) && (!GridUnit.hazardFlags[((player.row - 1) * this.mapView.grid.cols + player.col - 1)]))
            {
              if ((Enemy.canPlace( player.col, player.row)) && (selectedCount < (Effects.powerMode ? 9 : maxSelections)))
              {
                selectedCells[selectedCount] = new GridUnit( player.col, player.row);

                selectedCount += 1;
              }

            }

          }

          return;
        }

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
        // Both keys are ignored while a script runs. Pause is mode 3; the menu is mode 7 and only
        // opens when menuAllowed is set.
        case -6:
          if (!Platform.scripted)
            this.requestMode( 3);
          break;
        case -7:
          if (!Platform.scripted) {
            if (MainCanvas.menuAllowed) {
              this.requestMode( 7);
            }
          }
          break;

        case -5:
        case 53:
          if (Platform.fireLocked) {
            return;
          }

          if ((pendingMoves > 0) && (this.placingMode)) {
            if ((!GridUnit.occupancy[((player.row - 1) * this.mapView.grid.cols + player.col - 1)]) && (!GridUnit.hazardFlags[((player.row - 1) * this.mapView.grid.cols + player.col - 1)]))
            {
              if (Enemy.canPlace( player.col, player.row)) {
                GridUnit.hazardFlags[((player.row - 1) * this.mapView.grid.cols + player.col - 1)] = true;
                pendingMoves -= 1;
                if (pendingMoves <= 0)
                {
                  this.placingMode = false;
                  return;
                }
              }
            }
          } else if ((!GridUnit.occupancy[((player.row - 1) * this.mapView.grid.cols + player.col - 1)]) && (!GridUnit.hazardFlags[((player.row - 1) * this.mapView.grid.cols + player.col - 1)]))
          {
            if ((Enemy.canPlace( player.col, player.row)) && (selectedCount < (Effects.powerMode ? 9 : maxSelections)))
            {
              selectedCells[selectedCount] = new GridUnit( player.col, player.row);

              selectedCount += 1;
              activateTargetCell();

              return;
            }
          }

          break;
        // Canvas.KEY_STAR. All three skills share skillStartTime, so using any skill starts the
        // 180 s cooldown for all three. Setting cooldownTicks to 9 lets updateTick reset it to 0
        // once the cooldown ends, which starts the two-frame ready flash.
        case 42:
          if ((Platform.scripted) && (Platform.skillsLocked)) {
            return;
          }

          if (Effects.hidden) {
            return;
          }

          if ((!this.skillUnlocked[0]) || (!isSkillReady()))
          {
            this.hud.showMessage(!this.skillUnlocked[0] ? "技能未开启" : "技能冷却中");
            return;
          }

          this.skillStartTime = Platform.now();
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
        case 35:
          if ((Platform.scripted) && (Platform.skillsLocked)) {
            return;
          }

          if ((!isSkillReady()) || (!this.skillUnlocked[2]))
          {
            this.hud.showMessage(!this.skillUnlocked[2] ? "技能未开启" : "技能冷却中");
            return;
          }

          this.skillStartTime = Platform.now();
          this.cooldownTicks = 9;
          Effects.buffLevel = 3;
          uiManager.playSound( 14);
          break;
        // Canvas.KEY_NUM0 toggles hiding, only from the stand, walk or run states. Leaving the
        // hidden state needs no cooldown but does need a cell where Enemy.canPlace allows it.
        // Hiding itself is refused on levels whose first goal type is 2.
        case 48:
          if ((Platform.scripted) && (Platform.skillsLocked)) {
            return;
          }

          boolean canHide = (Effects.state == Effects.stateStand) || (Effects.state == Effects.stateWalk) || (Effects.state == Effects.stateRun);

          if (canHide == false) {
            return;
          }

          if (Effects.hidden)
          {
            if (Enemy.canPlace( player.col, player.row)) {
              Effects.hidden = false;
              player.placeAt( player.col, player.row);
              return;
            }

            return;
          }

          if ((!this.skillUnlocked[1]) || (!isSkillReady()))
          {
            this.hud.showMessage(!this.skillUnlocked[1] ? "技能未开启" : "技能冷却中");
            return;
          }

          if (uiManager.goalType[0] == 2) {
            this.hud.showMessage("当前关卡不可使用");
            return;
          }

          Effects.hidden = true;
          this.skillStartTime = Platform.now();
          uiManager.playSound( 13);
          this.cooldownTicks = 9;
          break;
        // Canvas.KEY_NUM3 switches between selecting cells and placing hazard flags.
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
   * Acts only on the most recently selected cell. A bullet whose head cell matches it and whose
   * bounds overlap the 24x24 box by the margin of 6 is moved up one row when its direction is 1. A
   * bullet whose tail cell matches is moved to its own head cell.
   */
  private static void activateTargetCell()
  {
    Bounds targetBox = new Bounds(selectedCells[(selectedCount - 1)].tileX * 24, selectedCells[(selectedCount - 1)].tileY << 3, 24, 24);

    for (int i = 0; i < BulletManager.bulletCount; i++) {
      if ((BulletManager.bullets[i] != null) && (!BulletManager.bullets[i].dead)) {
        if ((BulletManager.bullets[i].col - 1 == selectedCells[(selectedCount - 1)].tileX) && (BulletManager.bullets[i].row - 1 == selectedCells[(selectedCount - 1)].tileY))
        {
          if (Bounds.overlaps( BulletManager.bullets[i].bounds, targetBox, 6))
          {
            switch (BulletManager.bullets[i].direction)
            {
            case 1:
              BulletManager.bullets[i].moveTo( BulletManager.bullets[i].col, BulletManager.bullets[i].row - 1);
            }
          }
        }
        else if ((BulletManager.bullets[i].tailCol - 1 == selectedCells[(selectedCount - 1)].tileX) && (BulletManager.bullets[i].tailRow - 1 == selectedCells[(selectedCount - 1)].tileY) && (Bounds.overlaps( BulletManager.bullets[i].bounds, targetBox, 6)))
        {
          switch (BulletManager.bullets[i].direction)
          {
          case 0:
            BulletManager.bullets[i].moveTo( BulletManager.bullets[i].col, BulletManager.bullets[i].row);
            break;
          case 2:
            BulletManager.bullets[i].moveTo( BulletManager.bullets[i].col, BulletManager.bullets[i].row);
            break;
          case 3:
            BulletManager.bullets[i].moveTo( BulletManager.bullets[i].col, BulletManager.bullets[i].row);
          }
        }
      }
    }
  }

  /**
   * Whole seconds are truncated, so the skill is not ready until a full 180 s have passed.
   * skipCooldown bypasses the check.
   */
  private boolean isSkillReady()
  {
    if (skipCooldown) {
      return true;
    }

    return (Platform.now() - this.skillStartTime) / 1000L >= 180L;
  }

  /**
   * Clears the first 15 slots, so both arrays must hold at least 15 entries.
   */
  public static void resetSprites() {
    for (int i = 0; i < 15; i++) {
      if (BulletManager.bullets[i] != null)
        BulletManager.bullets[i] = null;
      if (BulletManager.trails[i] != null)
        BulletManager.trails[i] = null;
    }
    BulletManager.bulletCount = 0;
    BulletManager.trailCount = 0;
  }

  public final void updateTick() {
    if (1 == currentMode) {
      uiManager.update();
    }

    if (this.entities != null) {
      // The whole array is walked, not just entityCount, so slots left from the load still think
      // until they are replaced.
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

    // Key 51 is the "3" key named in the footer that showRewardMessage sets. While that dialog is
    // open during play, it opens the achievements screen.
    if ((currentMode ==1) && (Dialogs.isOpen()) && (Display2.pressedKey == 51) && 
      (Dialogs.footer != null)) {
      this.requestMode( 6);
      Dialogs.dismiss();
      this.guideShown = true;
    }

    if ((currentMode == 1) || (currentMode == 14))
    {
      if ((this.hud != null) && (Platform.activeScript != null)) {
        this.hud.update();
      }

      // cooldownTicks is 9 only right after a skill use, so this reset fires once per cooldown.
      if ((Platform.now() - this.skillStartTime) / 1000L >= 180L) {
        if (this.cooldownTicks == 9) {
          this.cooldownTicks = 0;
        }
      }

      // Walks the monsters in order and stops at the first live one. The first one that is
      // defeated and finished is replaced by a type 5 MonsterSpec at the same spot. Sound 3 plays
      // on each tick that the walk reaches the last slot without stopping.
      if (SpritePool.monsters != null) {
        for (int i = 0; i < 6; i++) {
          if (SpritePool.monsters[i] != null) {
            if (!SpritePool.monsters[i].defeated) break;
            if (SpritePool.monsters[i].finished) {
              SpritePool.monsters[i] = new  MonsterSpec( 5, SpritePool.monsters[i].x, SpritePool.monsters[i].y);
              break;
            }
          }if (i == 5) {
            uiManager.playSound( 3);
          }
        }
      }

    }

    // This fires about every idleThresholdMs of play, because idleLast is taken on the tick before
    // the comparison. Nothing here resets it on input. Each time it fires, killCount minus the
    // live bullets random bonuses start shaking.
    if ((currentMode == 1) && (this.inGame)) {
      if (this.idleStart == 0L) {
        this.idleStart = System.currentTimeMillis();
      } else if (this.idleLast - this.idleStart >= idleThresholdMs) {
        this.idleStart = 0L;
        this.idleLast = 0L;

        int activeBullets = 0;
        if (BulletManager.bullets != null) {
          for (int i = 0; i < 15; i++) {
            if (BulletManager.bullets[i] != null) {
              activeBullets++;
            }
          }
        }
        int deadCount = Actor.killCount - activeBullets;
        for (int i = 0; i < deadCount; i++) {
          int idx = Display2.random(0, this.bonusCount - 1);
          this.bonuses[idx].shaking = true;
        }
      }
      else {
        this.idleLast = System.currentTimeMillis();
      }

    }

    // Checked every tick; unlockAchievement ignores ids already done. Achievement 4 needs
    // achievements 0 to 3 all done.
    if ((!Dialogs.isOpen()) && (!Platform.scripted))
    {
      if (GridUnit.defaultStepLimit == 9) {
        unlockAchievement( 0);
      }
      if (pendingMoves == 9)
      {
        unlockAchievement( 1);
      }
      if (stage == 15) {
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
   * Besides drawing, several modes handle their own keys and transitions here: options, help, the
   * revival dialog and the result sequence.
   */
  public final void render( Graphics g)
  {
    System.out.println("mode ========" + currentMode);
    switch (currentMode)
    {
    // Mode 0 only picks where to start: straight into level 0 on the first run, otherwise level
    // select.
    case 0:
      if (MainCanvas.levelIndex == 0) {
        levelId = 0;
        requestMode( 2); } else {
        requestMode( 8);
        uiManager.inChapter = false;
      }

      break;
    case 1:
      if (uiManager.tipVisible) {
        this.mapView.paint( 0, 0);

        uiManager.drawTip();

        return;
      }

      if (!this.seeArriveShown) {
        if ((uiManager.goalType[0] == 2) && 
          (!Platform.tutorialActive)) {
          this.seeArriveShown = Platform.runScript("seeArrive()");
        }

      }

      // Indices are collected in ascending order, which compactTargets relies on.
      for (int i = 0; i < selectedCount; i++) {
        if (selectedCells[i].age > 29) {
          int idx = i;
          this.removeIndices[this.removeCount] = idx;
          this.removeCount += 1;
        }
      }
      compactTargets();

      // Drawable slots are laid out as entities, player, monsters, bullets, trails, effects,
      // selected cells, then bonuses. The offsets below must keep this order. While hidden, the
      // player's slot is left unset.
      this.mapView.setDrawableCount(selectedCount + this.entityCount + 1 + BulletManager.bulletCount + BulletManager.trailCount + SpritePool.monsterCount + EffectManager.count + this.bonusCount);

      for (int i = 0; i < this.entityCount; i++) {
        this.mapView.setDrawable( i, this.entities[i]);
      }

      if (!Effects.hidden) {
        this.mapView.setDrawable( this.entityCount, player);
      }
      if (this.waveManager != null) {
        this.waveManager.registerMonsters();

        for (int i = 0; i < 6; i++) {
          if ((SpritePool.monsters != null) && (SpritePool.monsters[i] != null) && (!SpritePool.monsters[i].defeated) && ((SpritePool.monsters[i].type == 0) || (SpritePool.monsters[i].type == 3) || (SpritePool.monsters[i].type == 4)))
          {
            SpritePool.monsters[i].companion.attach();
          }
        }
      }
      spriteManager.registerBullets(); spriteManager.registerTrails();

      for (int i = 0; i < selectedCount; i++) {
        this.mapView.setDrawable( this.entityCount + 1 + i + SpritePool.monsterCount + BulletManager.bulletCount + BulletManager.trailCount + EffectManager.count, selectedCells[i]);
      }
      for (int i = 0; i < this.bonusCount; i++) {
        this.mapView.setDrawable( selectedCount + this.entityCount + 1 + i + SpritePool.monsterCount + BulletManager.bulletCount + BulletManager.trailCount + EffectManager.count, this.bonuses[i]);
      }

      this.mapView.sortDrawables();

      // While a dialog is open the scene is still drawn but does not advance.
      if (!Dialogs.isOpen()) {
        player.update();
        spriteManager.update(); this.waveManager.update();
      }
      this.mapView.paint( this.shakeX, this.shakeY);
      if (Effects.hidden) {
        player.drawMarker();
      }
      updateShake();
      Platform.drawHints();
      Platform.drawMarks();

      drawHud();

      this.hud.prepare();
      if (this.hud != null) {
        this.hud.tick();
        this.hud.paint( g);
      }

      int textY = 100; int textX = 15;
      // Phase 0 bounces until comboTimer passes 20, and holds for as long as a tutorial is active.
      // Phase 1 slides up and right 3 px per tick and hides after 11 ticks. The timer stops while
      // paused.
      if (comboVisible)
      {
        switch (comboPhase)
        {
        case 0:
          Painter.drawOutlined( Display2.graphics, 
            comboFailed ? "连击失败" : new StringBuffer().append(comboCount).append("连击").toString(), textX, textY + Stage.bounceOffsets[(comboTimer % Stage.bounceOffsets.length)], 20, 16777215, 0);

          if ((!Platform.tutorialActive) && 
            (comboTimer > 20)) {
            comboPhase += 1;
            comboTimer = 0;
          }

          break;
        case 1:
          Painter.drawOutlined( Display2.graphics, 
            comboFailed ? "连击失败" : new StringBuffer().append(comboCount).append("连击").toString(), textX + 3 * comboTimer, textY - 3 * comboTimer, 20, 16777215, 0);

          if (comboTimer > 10)
          {
            comboVisible = false;
          }
        }

        if (!Platform.paused) {
          comboTimer += 1;
        }
      }

      uiManager.drawTopBar();
      break;
    case 2:
      uiManager.drawLoading();
      break;
    case 3:
      this.mapView.paint( 0, 0);
      uiManager.drawPause();
      if (this.hud != null) {
        this.hud.paint( g);
      }
      break;

    case 8:
      if (uiManager.inChapter)
        uiManager.drawLevelList();
      else
        uiManager.drawChapterList();
      break;

    case 5:
      this.mapView.paint( 0, 0);
      uiManager.drawOptions();

      if (MainCanvas.isUpPressed()) {
        MainCanvas.selectedIndex -= 1;
        if (MainCanvas.selectedIndex < 0) {
          MainCanvas.selectedIndex = 0;
        }
        MainCanvas.refreshSelection();
      }
      else if (MainCanvas.isDownPressed()) {
        MainCanvas.selectedIndex += 1;
        // The options list has six entries, 0 to 5.
        if (MainCanvas.selectedIndex > 5) {
          MainCanvas.selectedIndex = 5;
        }
        MainCanvas.refreshSelection();
      }

      if ((Display2.pressedKey == -6) || (Display2.pressedKey == -7)) {
        requestMode( 1);
        MainCanvas.commitSelection();
      }
      break;
    case 6:
      this.mapView.paint( 0, 0);
      uiManager.drawAchievements();
      break;
    case 13:
      this.mapView.paint( this.shakeX, this.shakeY);
      uiManager.drawAchievementPopup();
      break;
    case 4:
      this.mapView.paint( 0, 0);
      uiManager.drawHelp();

      if (MainCanvas.isUpPressed()) {
        MainCanvas.pageIndex -= 1;
      }
      else if (MainCanvas.isDownPressed()) {
        MainCanvas.pageIndex += 1;
      }

      if (MainCanvas.pageIndex < 1) {
        MainCanvas.pageIndex = 1;
      }
      else if (MainCanvas.pageIndex > MainCanvas.pageCount) {
        MainCanvas.pageIndex = MainCanvas.pageCount;
      }

      if ((Display2.pressedKey == -6) || (Display2.pressedKey == -7)) {
        requestMode( 1);
      }
      break;
    // Confirming revives the player and resumes play; cancelling goes to the failure screen (12).
    case 16:
      this.mapView.paint( this.shakeX, this.shakeY);
      drawHud();
      if (Dialogs.isOpen()) {
        if (Dialogs.isConfirmed()) {
          player.revive();
          Dialogs.hide();
          requestMode( 1);
          Dialogs.hide();
        }
        else if (Dialogs.isCancelled()) {
          Dialogs.hide();
          requestMode( 12);
        }
      }
      break;

    case 12:
      this.mapView.paint( this.shakeX, this.shakeY);
      drawHud();

      uiManager.drawFailure();
      break;
    case 14:
      uiManager.drawSkillScene();

      break;
    case 15:
      break;

    case 7:
      this.mapView.paint( 0, 0);
      uiManager.drawMenu();
      break;

    case 17:
      this.mapView.paint( 0, 0);

      uiManager.drawTip();

      if ((-6 == Display2.pressedKey) || (MainCanvas.isFirePressed())) {
        requestMode( 1);
      }
      break;
    // Result timeline by introFrame. Frames 0 to 4 slide the banner in from the right (x = 240,
    // 203, …, 92). Frames 5 to 9 shake it ±3 px around x 55, and frames 10 to 24 hold it there.
    // Pickups are collected at frame 10. After frame 25 only the grid is drawn, and the result
    // opens once every pickup has arrived.
    case 11:
      if (this.introFrame <= 25)
        this.mapView.paint( this.shakeX, this.shakeY);
      else {
        this.mapView.grid.draw( this.shakeX, this.shakeY);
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

          // The pickup target is 20 px above the player's pixelY. Being within 5 px on both axes
          // counts as arrival.
          if ((Math.abs(pxs - player.pixelX) <= 5) && (Math.abs(pys - player.pixelY + 20) <= 5))
          {
            score += Integer.parseInt(this.pickupValues.elementAt(i).toString());

            this.pickupXs.removeElementAt(i);
            this.pickupYs.removeElementAt(i);
            this.pickupValues.removeElementAt(i);

            break;
          }

        }

        // Pickups move 8 px per frame on each axis. Against a 5 px tolerance this always lands
        // inside the window: a distance of 6 to 13 becomes -2 to 5.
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

          Stage.gameSheet.setFrame( 28);
          Stage.gameSheet.draw( TileMap.toScreenX( pxs), TileMap.toScreenY( pys), 3);
        }

      }

      if (this.introFrame < 5) {
        Stage.gameSheet.setFrame( 67); Stage.gameSheet.draw( 240 - 37 * this.introFrame, 70, 20); }
      else if (this.introFrame < 10) {
        Stage.gameSheet.setFrame( 66); Stage.gameSheet.draw( 55 + (this.introFrame % 2 == 1 ? -3 : 3), 70, 20); }
      else if (this.introFrame < 25) {
        Stage.gameSheet.setFrame( 66); Stage.gameSheet.draw( 55, 70, 20);
      }
      if (this.introFrame == 10) {
        collectPickups();
      }
      this.introFrame += 1;

      if (this.hud != null) {
        this.hud.paint( g);
      }

      if (this.introFrame <= 25) break;
      if ((this.pickupXs == null) || (this.pickupXs.size() <= 0))
      {
        uiManager.openResult();
      }
    }

    if (this.hud != null)
      this.hud.finishFrame();
  }

  /**
   * Each call toggles both offsets between 0 and 2, giving (2,2), (0,0), (2,2), and stops after
   * three toggles. The next call resets the offsets to 0.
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
   * Goal type 4 puts the target number before the text; types 5, 6, 7 and 16 put it after; other
   * types show the text alone. stringTable must already be loaded, which drawHud does lazily.
   */
  private String buildSkillLabel(int index, int skillId)
  {
    switch (skillId)
    {
    case 4:
      return new StringBuffer().append( uiManager.goalTarget[index]).append( this.stringTable.getText( skillId)).toString();
    case 5:
      return new StringBuffer().append( this.stringTable.getText( skillId)).append( uiManager.goalTarget[index]).toString();
    case 6:
      return new StringBuffer().append( this.stringTable.getText( skillId)).append( uiManager.goalTarget[index]).toString();
    case 7:
      return new StringBuffer().append( this.stringTable.getText( skillId)).append( uiManager.goalTarget[index]).toString();
    case 16:
      return new StringBuffer().append( this.stringTable.getText( skillId)).append( uiManager.goalTarget[index]).toString();
    }
    return this.stringTable.getText( skillId);
  }

  private void drawHud()
  {
    if ((SpritePool.monsters[0] != null) && (SpritePool.monsters[0].companion != null))
      SpritePool.monsters[0].companion.paint();
    player.drawInfo();
    uiManager.drawStatus();
    if (!Platform.scripted) {
      for (int k = 0; k < SpritePool.monsterCount; k++) {
        if (!SpritePool.monsters[k].defeated)
        {
          int hp = SpritePool.monsters[k].hp;
          int maxHp =  MonsterSpec.maxHp[SpritePool.monsters[k].type];

          // The boss bar is 7 segments of 17 px, 119 px in all. Multiplying before dividing keeps
          // precision; for example, hp 50 of 100 hides 59 px. maxHp must not be 0.
          int heightLost = (maxHp - hp) * 17 * 7 / maxHp;
          for (int part = 0; part < 7; part++)
          {
            Stage.gameSheet.setFrame(part == 0 ? 24 : part == 6 ? 26 : 25);
            Stage.gameSheet.draw( 2, 115 + part * 17, 20);
          }
          Display2.graphics.setClip(2, 115 + heightLost, 19, 7 * 17 - heightLost);
          for (int part = 0; part < 7; part++)
          {
            // Middle segments 1 to 5 use frames 69 to 73.
            Stage.gameSheet.setFrame(part == 0 ? 68 : part == 6 ? 74 : 69 + (part > 5 ? 4 : part - 1));
            Stage.gameSheet.draw( 2, 115 + part * 17, 20);
          }
          Display2.graphics.setClip(0, 0, 240, 320);
        }
      }
    }
    if ((uiManager.goalType[0] == 0) || (uiManager.goalType[0] == 1))
    {
      MainCanvas.drawOutlinedText(new StringBuffer().append(uiManager.goalType[0] == 0 ? "杀敌：" : "障碍：").append(uiManager.goalProgress[0]).append("/").append(uiManager.goalTarget[0]).toString(), 16513585, 7799298, 120, 50, 33);
    }
    if (Stage.hasGoals) {
      if (this.stringTable == null) {
        this.stringTable = new Sprite();
        try
        {
          this.stringTable.load( MainCanvas.resourcePack.get( 11));
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
      MainCanvas.drawText(new StringBuffer().append("1.").append(buildSkillLabel(1, uiManager.goalType[1])).toString(), 16777215, 0, 0, 50, 20);

      MainCanvas.drawText(new StringBuffer().append("2.").append(buildSkillLabel(2, uiManager.goalType[2])).toString(), 16777215, 0, 0, 50 + Display2.fontHeight + 2, 20);

      if (uiManager.goalDone[1]) {
        Stage.hudSheet.setFrame( 117);
        Stage.hudSheet.draw(new StringBuffer().append("1").append(buildSkillLabel(1, uiManager.goalType[1])).toString().length() * 12, 50, 20);
      }
      if (uiManager.goalDone[2]) {
        Stage.hudSheet.setFrame( 117);
        Stage.hudSheet.draw(new StringBuffer().append("2").append(buildSkillLabel(1, uiManager.goalType[2])).toString().length() * 12, 50 + Display2.fontHeight + 2, 20);
      }

    }

    drawGrid( 185, 3);
    drawSkillBar( 120, 320);
  }

  /**
   * The three slots sit at x = 85, 120 and 155. A ready, unlocked icon cycles frames 111 to 113,
   * changing every 3 frames.
   */
  private void drawSkillBar(int originX, int originY)
  {
    this.hud.drawSkillFrame();
    for (int i = 0; i < 3; i++) {
      Stage.hudSheet.setFrame( 23);
      Stage.hudSheet.drawTransformed( 85 + i * 35, 318, 33, 0);
      Stage.hudSheet.setFrame( 111 + ((isSkillReady()) && (this.skillUnlocked[i]) ? this.animFrame / 3 % 3 : 0));
      Stage.hudSheet.drawTransformed( 85 + i * 35, 320, 33, 0);
      if ((uiManager.goalType[0] == 2) && (i == 1)) {
        Stage.gameSheet.tintFrame( i + 9, (byte) 100);
      }
      else {
        Stage.gameSheet.setFrame( i + 9);
      }
      Stage.gameSheet.draw( 85 + i * 35, 306, 3);
    }

    Painter.drawRegion( Stage.hudSheet.tintFrame( 33, (this.skillUnlocked[0] ? (byte) -1 : (byte) 100)), 85, 296, 0, 0, 8, 7, 33);

    Stage.drawImagePart( Stage.hudSheet.tintFrame( 32, (this.skillUnlocked[1] ? (byte) -1 : (byte) 100)), 118, 289, 0, 33, 10);

    Painter.drawRegion( Stage.hudSheet.tintFrame( 33, (this.skillUnlocked[2] ? (byte) -1 : (byte) 100)), 156, 296, 8, 0, 8, 7, 33);

    for (int i = 0; i < 3; i++) {
      if ((Stage.flashActive) && (Stage.flashIndex == i)) {
        Stage.drawFlash( 85 + i * 35, 306);
      }
      else if (!this.skillUnlocked[i]) {
        Stage.hudSheet.setFrame( 126);
        Stage.hudSheet.draw( 85 + i * 35, 306, 3);
      }
      if (this.skillUnlocked[i]) {
        if (!isSkillReady()) {
          // The cooldown overlay shrinks with the time left; for example, 90 s remaining draws 8
          // of 16 px.
          int remain = (int)(180L - (Platform.now() - this.skillStartTime) / 1000L);
          Painter.drawRegion( Stage.gameSheet.frameImage( 17, (byte) 255), 85 + i * 35, 298, 0, 0, 16, 16 * remain / 180, 17);
        }

        else if (this.cooldownTicks < 2) {
          Stage.gameSheet.frameImage( 16, (byte) 255);
          Stage.gameSheet.draw( 85 + i * 35, 314, 33);
        }
      }
    }
    if (this.cooldownTicks < 2) {
      this.cooldownTicks += 1;
    }
    // The pending-moves marker blinks, showing on 10 of every 15 frames.
    if ((this.animFrame % 15 <= 9) && (pendingMoves > 0) && (!Dialogs.isOpen())) {
      Stage.gameSheet.setFrame(38);
      Stage.gameSheet.draw( 120, 270, 33);
    }
    this.animFrame += 1;
    this.animFrame &= 65535;
  }

  /**
   * Cell i maps to column i % cols and row i / cols. An explosionMap value of 1 to 7 selects
   * actions 140 to 146 and advances once per draw, and the cell clears after 7. Setting a cell to
   * 1 starts the animation.
   */
  public final void drawTileMarks() {
    Display2.graphics.setColor( 16711680);
    for (int i = 0; i < this.mapView.grid.cellCount; i++) {
      if (GridUnit.hazardFlags[i])
      {
        Effects.markerSprite.setFrame(9);
        Effects.markerSprite.draw( 
          TileMap.toScreenX(i % this.mapView.grid.cols * this.mapView.grid.tileWidth + this.mapView.grid.tileWidth / 2), TileMap.toScreenY((i / this.mapView.grid.cols + 1) * this.mapView.grid.tileHeight), 33);
      }
      if (GridUnit.explosionMap[i] > 0) {
        Effects.explosionAnim.setAction(140 + GridUnit.explosionMap[i] - 1);
        Effects.explosionAnim.draw(TileMap.toScreenX((i % this.mapView.grid.cols - 3) * this.mapView.grid.tileWidth - this.mapView.grid.tileWidth / 2 - 5), 
          TileMap.toScreenY((i / this.mapView.grid.cols - 2) * this.mapView.grid.tileHeight - this.mapView.grid.tileHeight - 5), 0);
        GridUnit.explosionMap[i] += 1;
        if (GridUnit.explosionMap[i] > 7) {
          GridUnit.explosionMap[i] = 0;
        }
      }
    }
  }

  /**
   * Always plays the sound and adds 10 score. 20 % of rolls leave the cell empty. Otherwise a
   * second roll picks the tile: in basic drops, below 40 gives 40, below 70 gives 43, and the rest
   * give 41. Advanced drops apply from currentLevel 2 and use six bands over 40 to 45.
   */
  public final void placeRandomTile( int cell)
  {
    uiManager.playSound( 1);
    Stage.levelScore += 10;
    if (Display2.random( 0, 99) < 20) {
      this.mapView.grid.tiles[cell] = -1;

      return;
    }
    int tileType = Display2.random( 0, 99);

    if ((!advancedDrops) || (Stage.currentLevel < 2))
    {
      if (tileType < 40) {
        this.mapView.grid.tiles[cell] = 40;

        return;
      }
      this.mapView.grid.tiles[cell] = (tileType < 70 ? 43 : 41);

      return;
    }

    if (tileType < 20) {
      this.mapView.grid.tiles[cell] = 40;

      return;
    }
    if (tileType < 40) {
      this.mapView.grid.tiles[cell] = 41;
    }
    else if (tileType < 60) {
      this.mapView.grid.tiles[cell] = 42;
    }
    else if (tileType < 80) {
      this.mapView.grid.tiles[cell] = 43;
    }
    else if (tileType < 90) {
      this.mapView.grid.tiles[cell] = 44;

    }
    else
      this.mapView.grid.tiles[cell] = 45;
  }

  private void drawGrid(int originX, int originY)
  {
    if (this.mapView == null) {
      return;
    }

    // The minimap keeps the player at cell 7 when it can. For example, col 10 gives renderX = 173
    // and startCol = 3, so columns 3 to 15 are drawn and column 3 lands at x 185. Only a 13 x 13
    // window of cells is filled.
    int renderX = (7 - player.col) * this.tileSize + 185;
    int renderY = (7 - player.row) * this.tileSize + 3;

    if (renderX > 185) {
      renderX = 185;
    }
    else if (renderX + this.mapView.grid.cols * this.tileSize < 185) {
      renderX = 185 - this.mapView.grid.cols * this.tileSize;
    }

    if (renderY > 3) {
      renderY = 3;
    }
    else if (renderY + this.mapView.grid.rows * this.tileSize < 3) {
      renderY = 3 - this.mapView.grid.rows * this.tileSize;
    }

    int startCol = (185 - renderX) / this.tileSize;
    int startRow = (3 - renderY) / this.tileSize;

    for (int row = 1; row < this.mapView.grid.rows + 1; row++) {
      if (!Display2.inRange( row, startRow, startRow + 12))
      {
        continue;
      }

      for (int col = 1; col < this.mapView.grid.cols + 1; col++) {
        if (Display2.inRange( col, startCol, startCol + 12))
        {
          int cellState = Effects.cellKind( col, row);

          Display2.graphics.setColor( 0);
          if (cellState == -1) {
            Display2.graphics.setColor( 8537095);
          }
          else if (cellState == 1) {
            Display2.graphics.setColor( 46534);
          }

          Display2.graphics.fillRect(renderX + col * this.tileSize, renderY + row * this.tileSize, this.tileSize, this.tileSize);
        }
      }
    }
    // The player's cell blinks, on for 2 frames and off for 2.
    if (this.blinkFrame / 2 % 2 == 1) {
      Display2.graphics.setColor( 16777215);
      Display2.graphics.fillRect(renderX + player.col * this.tileSize, renderY + player.row * this.tileSize, this.tileSize, this.tileSize);
    }

    Stage.hudSheet.setFrame( 60);
    Stage.hudSheet.draw( 182, 1, 20);
    this.blinkFrame += 1;
    this.blinkFrame &= 1048575;
  }

  /**
   * Removes the indices in removeIndices (ascending and distinct) from selectedCells, shifting
   * survivors left. For example, count 5 with removals [1, 3] leaves [0, 2, 4]. Slots past the new
   * count keep old references.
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
   * Each record is "id|name|reward|done|", and the final field also needs its trailing '|'. The
   * arrays are reallocated first, so earlier progress is dropped. A parse error stops the loop
   * silently and leaves the remaining entries at 0 or null.
   */
  public final void loadConfig()
  {
    achievementIds = new int[achievementCount];
    achievementNames = new String[achievementCount];
    achievementRewards = new int[achievementCount];
    achievementDone = new int[achievementCount];
    try
    {
      if (this.levelConfig == null)
        this.levelConfig = new Sprite();
      if (this.rewardConfig == null) {
        this.rewardConfig = new Sprite();
      }
      try
      {
        this.levelConfig.load( MainCanvas.resourcePack.get( 2));
      } catch (Exception e) {
        e.printStackTrace();
      }
      for (int i = 0; i < achievementCount; i++) {
        this.parseBuffer = (this.levelConfig.getText( i) + "");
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
   * Ignored during scripts and outside play or result modes, and each id unlocks only once. In
   * result mode no popup mode is requested; the pending flag alone records it.
   */
  public final void unlockAchievement(int achievementId)
  {
    if (Platform.scripted)
      return;
    if ((currentMode != 1) && (currentMode != 11)) {
      return;
    }
    if (achievementDone[achievementId] == 0) {
      this.lastAchievement = achievementId;
      achievementDone[achievementId] = 1;


      uiManager.achievementPending = true;
      if (currentMode != 11)
        this.requestMode( 13);
    }
  }

  /**
   * lastAchievement must have been set by unlockAchievement, since the default -1 would index out
   * of range. The footer is skipped in result mode because its key is handled only in play.
   */
  public final void showRewardMessage()
  {
    String msg = "奖励星之碎片" + achievementRewards[this.lastAchievement] + "个";
    Dialogs.title = new StringBuffer().append("恭喜您获得成就:").append(achievementNames[this.lastAchievement]).toString();

    score += achievementRewards[this.lastAchievement];
    Platform.showToast( msg, -1);

    if (currentMode != 11)
      Dialogs.footer = "3键进入成就界面";
  }
}
