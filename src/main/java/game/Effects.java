package game;

import engine.core.res.ResourcePack;
import engine.core.sprite.anim.Logger;
import engine.core.sprite.anim.SpriteData;
import engine.core.ui.Dialogs;
import engine.core.ui.Display2;
import framework.core.graphics.layer.LayerItem;

/**
 * The player. Position is a 1-based cell (col, row) on 24-pixel cells; pixelX is the centre of the
 * cell and pixelY its bottom edge, as for Actor and Enemy. The flags, packs and animation data are
 * static and shared with the other classes; the instance is replaced on every level load.
 */
public final class Effects implements LayerItem {
   public static GameScreen gameScreen;
   /**
    * Sheet cache indexed by sheet id; getPack fills it and release() empties it.
    */
   public static ResourcePack[] units = new ResourcePack[64];
   /**
    * The pack whose (image, frame data) pair every animation sequence is bound with.
    */
   public static ResourcePack resources = null;
   public static ResourcePack markerSprite = null;
   /**
    * The player's animation data: its own actions, the blast frames 140 to 146 and the bomb 171.
    * Its sheets come through Stage.getPicSheet, which hands every sheet but 31 to getPack.
    */
   public static SpriteData explosionAnim = null;
   /**
    * Title artwork; action 140 is the backdrop of the title and main menu.
    */
   public static SpriteData painter = null;
   /**
    * The figure shown in the status panel of the menus.
    */
   public static Logger menuPanel = null;
   public static Bounds playerBounds = new Bounds(0, 0, 12, 12);
   public static final int stateSpawn = 0;
   public static final int stateStand = 1;
   public static final int stateWalk = 2;
   public static final int stateRun = 3;
   public static final int stateSkillUp = 4;
   public static final int stateSkillDown = 5;
   public static final int stateSkillSide = 6;
   public static int state = stateSpawn;
   public static boolean hidden = false;
   public static boolean stunned = false;
   public static boolean frozen = false;
   public static boolean powerMode = false;
   /**
    * Shield points left (a hit takes its damage from them); skill '#' sets it to 3.
    */
   public static int buffLevel = 0;
   public static boolean itemOwned = false;
   public static boolean endlessMode = false;
   public static boolean waitForEffect = false;
   /**
    * Script command 0 clears currentState and waits until it equals expectedState, which the
    * player sets to itself; step() reports back once the spawn animation is over.
    */
   public static Object currentState = null;
   public static Object expectedState = null;
   public int col;
   public int row;
   public int pixelX;
   public int pixelY;
   public int direction = 1;
   /**
    * Pixels per frame of a step; 0 takes the speed tier (GameScreen.currentTierValue()).
    */
   public int speed = 0;
   private int targetCol;
   private int targetRow;
   private boolean moving = false;
   private boolean turnPending = false;
   private int nextDirection = 1;
   private int hurtTimer = 0;
   private int seqState = -1;
   private int seqDirection = -1;
   private Logger currentSeq;
   private Logger markerSeq;
   private Logger shieldSeq;
   private boolean laserFired = false;

   public Effects() {
      gameScreen = MainCanvas.board;
      if (resources == null) {
         resources = ResourcePack.load("sprite", -1);
      }

      if (explosionAnim == null) {
         explosionAnim = new SpriteData(GameScreen.uiManager, "roledata", 40);
      }

      if (painter == null) {
         painter = new SpriteData(GameScreen.uiManager, "titledata", 40);
      }

      if (markerSprite == null) {
         markerSprite = ResourcePack.load("pic3_27", -1);
      }

      if (menuPanel == null) {
         menuPanel = createSeq(150);
      }

      this.markerSeq = createSeq(161);
      this.shieldSeq = createSeq(162);
      expectedState = this;
   }

   private static Logger createSeq(int action) {
      Logger seq = new Logger(explosionAnim, action, 0);
      seq.bindPicture(resources.getSheetImage(), resources.getFrameRect(action));
      return seq;
   }

   /**
    * Sheet provider for the animation data: pack "pic" + group + "_" + id, loaded once and kept in
    * units[id] until release().
    */
   public final ResourcePack getPack(int group, int id) {
      if (units[id] == null) {
         units[id] = ResourcePack.load("pic" + group + "_" + id, -1);
      }

      return units[id];
   }

   /**
    * Frees the cached sheets; getPack loads them again on demand.
    */
   public static void release() {
      for(int i = 0; i < units.length; ++i) {
         if (units[i] != null) {
            units[i].release();
            units[i] = null;
         }
      }

   }

   /**
    * Clears the shared flags for a new run of levels.
    */
   public final void reset() {
      state = stateSpawn;
      hidden = false;
      stunned = false;
      frozen = false;
      powerMode = false;
      buffLevel = 0;
      currentState = null;
      this.hurtTimer = 0;
      this.moving = false;
   }

   /**
    * Tile code at the 1-based cell; cells off the map give -100, which every caller treats as
    * solid.
    */
   public static int getCellType(int col, int row) {
      if (col < 1 || row < 1 || col > MainCanvas.board.mapView.info.cols || row > MainCanvas.board.mapView.info.rows) {
         return -100;
      }

      return MainCanvas.board.mapView.info.tiles[(row - 1) * MainCanvas.board.mapView.info.cols + col - 1];
   }

   /**
    * Puts the player on the 1-based cell and stops any step in progress.
    */
   public final void placeAt(int col, int row) {
      this.col = col;
      this.row = row;
      this.targetCol = col;
      this.targetRow = row;
      this.moving = false;
      this.pixelX = col * 24 - 12;
      this.pixelY = row * 24;
      this.updateBounds();
   }

   /**
    * 0 up, 1 down, 2 left, 3 right. GameScreen calls this every frame a direction key is held; the
    * next update() turns the player that way and steps if the key is still held.
    */
   public final void face(int dir) {
      this.nextDirection = dir;
      this.turnPending = true;
      if (!this.moving) {
         this.direction = dir;
      }

   }

   private static boolean isMoveKey(int key) {
      switch(key) {
      case -4:
      case -3:
      case -2:
      case -1:
      case 50:
      case 52:
      case 54:
      case 56:
         return true;
      default:
         return false;
      }
   }

   /**
    * A cell the player may enter: open for units (Enemy.isOpen: empty or code above 4, no bomb,
    * not blocked by a unit) and not a barrier 47 to 49.
    */
   private static boolean canEnter(int col, int row) {
      if (col < 1 || row < 1) {
         return false;
      }

      return Enemy.isOpen(col, row) && !Display2.inRange(getCellType(col, row), 47, 49);
   }

   public final int getPixelY() {
      return this.pixelY - 1;
   }

   /**
    * Per-frame logic (the play loop calls it while no dialog is open): state machine, stepping,
    * the hit box, and the animation tick.
    */
   public final void step() {
      if (this.hurtTimer > 0) {
         --this.hurtTimer;
      }

      switch(state) {
      case stateSpawn:
         if (this.seqState == stateSpawn && this.currentSeq.isFinished()) {
            state = stateStand;
         }
         break;
      case stateSkillUp:
      case stateSkillDown:
      case stateSkillSide:
         if (!this.laserFired) {
            this.laserFired = true;
            this.fireLaser();
         }

         if (this.seqState == state && this.currentSeq.isFinished()) {
            state = stateStand;
         }
         break;
      default:
         this.laserFired = false;
         this.walk();
      }

      if (state != stateSpawn) {
         currentState = this;
      }

      this.updateBounds();
      this.selectSeq();
      this.currentSeq.update();
   }

   /**
    * Drawing, called by the tile layer in depth order (the player is not in the layer while
    * hidden).
    */
   public final void update() {
      this.selectSeq();
      // Blinks while the short invulnerability after a hit runs.
      if (this.hurtTimer / 2 % 2 == 0) {
         this.currentSeq.draw(TileMap.toScreenX(this.pixelX), TileMap.toScreenY(this.pixelY), 20, this.direction == 3 ? 2 : 0, -1);
      }

   }

   private void walk() {
      if (!this.moving && this.turnPending) {
         this.direction = this.nextDirection;
         if (!frozen && !stunned && isMoveKey(Display2.heldKey)) {
            int c = this.col;
            int r = this.row;
            switch(this.direction) {
            case 0:
               --r;
               break;
            case 1:
               ++r;
               break;
            case 2:
               --c;
               break;
            case 3:
               ++c;
            }

            if (canEnter(c, r)) {
               this.targetCol = c;
               this.targetRow = r;
               this.moving = true;
            }
         }
      }

      this.turnPending = false;
      if (!this.moving) {
         if (state == stateWalk || state == stateRun) {
            state = stateStand;
         }

         return;
      }

      int step = this.speed > 0 ? this.speed : GameScreen.currentTierValue();
      state = step >= 8 ? stateRun : stateWalk;
      int goalX = this.targetCol * 24 - 12;
      int goalY = this.targetRow * 24;
      if (this.pixelX < goalX) {
         this.pixelX = Math.min(this.pixelX + step, goalX);
      } else if (this.pixelX > goalX) {
         this.pixelX = Math.max(this.pixelX - step, goalX);
      }

      if (this.pixelY < goalY) {
         this.pixelY = Math.min(this.pixelY + step, goalY);
      } else if (this.pixelY > goalY) {
         this.pixelY = Math.max(this.pixelY - step, goalY);
      }

      // The view follows only while the player moves, so scripted pans are not undone.
      gameScreen.mapView.scrollToX(this.pixelX - 120);
      gameScreen.mapView.scrollToY(this.pixelY - 160);
      if (this.pixelX == goalX && this.pixelY == goalY) {
         this.moving = false;
         this.col = this.targetCol;
         this.row = this.targetRow;
         this.pickUp();
      }

   }

   /**
    * Items 40 to 45 are taken on arrival: 40 fire range, 41 bombs, 42 speed tier, 43 a life, 44
    * power mode, 45 a trap (and trap mode). The first pick-up of each kind shows its dialog.
    */
   private void pickUp() {
      int cell = (this.row - 1) * gameScreen.mapView.info.cols + this.col - 1;
      int item = gameScreen.mapView.info.tiles[cell];
      if (!Display2.inRange(item, 40, 45)) {
         return;
      }

      gameScreen.mapView.info.tiles[cell] = -1;
      switch(item) {
      case 40:
         if (GridUnit.defaultStepLimit < 9) {
            ++GridUnit.defaultStepLimit;
         }
         break;
      case 41:
         if (GameScreen.maxSelections < 9) {
            ++GameScreen.maxSelections;
         }
         break;
      case 42:
         if (GameScreen.tierIndex < 3) {
            ++GameScreen.tierIndex;
         }

         GameScreen.tierValue = GameScreen.tierValues[GameScreen.tierIndex];
         break;
      case 43:
         if (GameScreen.lives < 15) {
            ++GameScreen.lives;
         }
         break;
      case 44:
         powerMode = true;
         break;
      case 45:
         ++GameScreen.pendingMoves;
         gameScreen.placingMode = true;
      }

      ScriptRunner.unlockItem(item);
   }

   /**
    * Skill '*': a beam from the player along its facing that blasts every cell up to a wall (2, 3)
    * or the map edge; a crate (1) breaks and ends the beam.
    */
   private void fireLaser() {
      int dc = 0;
      int dr = 0;
      switch(this.direction) {
      case 0:
         dr = -1;
         break;
      case 1:
         dr = 1;
         break;
      case 2:
         dc = -1;
         break;
      case 3:
         dc = 1;
      }

      int c = this.col + dc;

      for(int r = this.row + dr; getCellType(c, r) != -100; r += dr) {
         int cell = (r - 1) * gameScreen.mapView.info.cols + c - 1;
         int tile = gameScreen.mapView.info.tiles[cell];
         if (tile == 2 || tile == 3) {
            break;
         }

         GridUnit.explosionMap[cell] = 1;
         if (tile == 1) {
            gameScreen.placeRandomTile(cell);
            break;
         }

         c += dc;
      }

   }

   private void updateBounds() {
      playerBounds.x = this.pixelX - 6;
      playerBounds.y = this.pixelY - 12;
   }

   /**
    * Action of the current state and facing; left and right share the side action (right is
    * drawn mirrored).
    */
   private int actionFor(int st, int dir) {
      int face = dir == 0 ? 0 : (dir == 1 ? 1 : 2);
      switch(st) {
      case stateSpawn:
         return 148;
      case stateWalk:
         return 152 + face;
      case stateRun:
         return 155 + face;
      case stateSkillUp:
         return 158;
      case stateSkillDown:
         return 159;
      case stateSkillSide:
         return 160;
      default:
         return 149 + face;
      }
   }

   private void selectSeq() {
      if (this.currentSeq == null || this.seqState != state || this.seqDirection != this.direction) {
         this.currentSeq = createSeq(this.actionFor(state, this.direction));
         this.seqState = state;
         this.seqDirection = this.direction;
      }

   }

   /**
    * Takes a hit. Nothing happens while spawning, hidden, frozen or in the short invulnerability
    * after the last hit. While the shield lasts, the hit takes dmg from it instead; otherwise one
    * life is lost, and with none left the revive dialog opens (mode 16).
    */
   public final void takeHit(int dmg) {
      if (this.hurtTimer > 0 || hidden || state == stateSpawn || frozen) {
         return;
      }

      this.hurtTimer = 30;
      if (buffLevel > 0) {
         buffLevel -= dmg;
         if (buffLevel < 0) {
            buffLevel = 0;
         }

         return;
      }

      powerMode = false;
      --GameScreen.lives;
      if (GameScreen.lives <= 0) {
         GameScreen.lives = 0;
         frozen = true;
         this.moving = false;
         Dialogs.show("是否复活？", "确定", "取消");
         gameScreen.requestMode(16);
      }

   }

   /**
    * Trap tile: 1 holds the player in place, -1 lets it go.
    */
   public final void enterState(int value) {
      stunned = value > 0;
   }

   /**
    * After the revive dialog: the lives the run starts with, a fresh spawn on the same cell.
    */
   public final void revive() {
      GameScreen.lives = GameScreen.defaultLives;
      frozen = false;
      stunned = false;
      state = stateSpawn;
      this.hurtTimer = 60;
      this.placeAt(this.col, this.row);
   }

   /**
    * Draws the player's marker (the hidden form, also used by the result sequence) at its
    * position.
    */
   public final void drawMarker() {
      this.markerSeq.draw(TileMap.toScreenX(this.pixelX), TileMap.toScreenY(this.pixelY), 20, 0, -1);
      if (!Dialogs.isOpen()) {
         this.markerSeq.update();
      }

   }

   /**
    * HUD part of the player: the shield around it while buffLevel lasts.
    */
   public final void drawShield() {
      if (buffLevel > 0 && !hidden) {
         this.shieldSeq.draw(TileMap.toScreenX(this.pixelX), TileMap.toScreenY(this.pixelY), 20, 0, -1);
         if (!Dialogs.isOpen()) {
            this.shieldSeq.update();
         }
      }

   }

   /**
    * Level end: the player leaves with the spawn animation; finishAnim() reports through
    * GameScreen.boardState once it has played.
    */
   public final void startAnim() {
      GameScreen.boardState = 0;
      frozen = true;
      this.moving = false;
      state = stateSpawn;
      this.seqState = -1;
   }

   public final void finishAnim() {
      if (state != stateSpawn) {
         GameScreen.boardState = 1;
      }

   }

   /**
    * Shield level for the HUD icon (1 to 3 while it lasts).
    */
   public final int getShieldLevel() {
      return buffLevel;
   }
}
