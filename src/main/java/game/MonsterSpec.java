package game;

import engine.core.anim.api.SheetProvider;
import engine.core.res.ResourcePack;
import engine.core.sprite.anim.Logger;
import engine.core.sprite.anim.SpriteData;
import engine.core.ui.Dialogs;
import framework.core.graphics.layer.LayerItem;

/**
 * One of the six boss/NPC units of a level (slot i is made as type i; a finished boss is replaced
 * by a type 5 unit). x, y are its 1-based cell. A defeated unit with hp left is dormant: it
 * neither thinks nor draws unless a script runs it through a turn. Types 0, 3 and 4 carry a
 * companion drawn with them.
 */
public final class MonsterSpec implements LayerItem, SheetProvider {
   private static SpriteData unitData = null;
   public static int[] maxHp = new int[]{20, 25, 30, 35, 40, 10};
   /**
    * 0-based cells taken by awake units, indexed by type (-1 = none); enemies and the player do
    * not enter them.
    */
   public static int[] blockedCells;
   public int type;
   public int x;
   public int y;
   public int hp;
   public boolean defeated = false;
   public boolean finished = false;
   public boolean visible = true;
   public boolean busy = false;
   /**
    * 0-based goal cell of a scripted turn (startTurn); -1 = none.
    */
   public int tileIndex = -1;
   public MonsterSpec companion;
   private MonsterSpec owner;
   private boolean attached = false;
   private int pixelX;
   private int pixelY;
   private int direction = 1;
   private int goalCol;
   private int goalRow;
   private boolean moving = false;
   private int waitTicks = 0;
   private int hitTimer = 0;
   private Bounds hitBox;
   private Logger idleSeq;
   private Logger walkSeq;
   private Logger dieSeq;
   private Logger currentSeq;

   public MonsterSpec(int type, int x, int y) {
      if (unitData == null) {
         unitData = new SpriteData(this, "bossdata", 40);
      }

      if (blockedCells == null) {
         blockedCells = new int[]{-1, -1, -1, -1, -1, -1};
      }

      this.type = type;
      this.hp = maxHp[type];
      this.hitBox = new Bounds(0, 0, 24, 24);
      this.idleSeq = createSeq(90 + type * 3);
      this.walkSeq = createSeq(91 + type * 3);
      this.dieSeq = createSeq(92 + type * 3);
      this.currentSeq = this.idleSeq;
      this.moveTo(x, y);
      if (type == 0 || type == 3 || type == 4) {
         this.companion = new MonsterSpec(this);
      }

   }

   /**
    * The companion of a unit: follows its owner one cell higher.
    */
   private MonsterSpec(MonsterSpec owner) {
      this.owner = owner;
      this.type = owner.type;
      this.currentSeq = createSeq(108 + owner.type);
   }

   private static Logger createSeq(int action) {
      Logger seq = new Logger(unitData, action, 0);
      seq.bindPicture(Effects.resources.getSheetImage(), Effects.resources.getFrameRect(action));
      return seq;
   }

   public final ResourcePack getPicSheet(int kind, int id) {
      return GameScreen.player.getPack(kind, id);
   }

   /**
    * Puts the unit on the 1-based cell, stopping any move.
    */
   public final void moveTo(int col, int row) {
      this.x = col;
      this.y = row;
      this.moving = false;
      this.pixelX = col * 24 - 12;
      this.pixelY = row * 24;
      this.hitBox.x = this.pixelX - 12;
      this.hitBox.y = this.pixelY - 24;
   }

   /**
    * Restarts the idle animation.
    */
   public final void refresh() {
      this.moving = false;
      this.currentSeq = this.idleSeq;
      this.currentSeq.reset();
   }

   /**
    * Shows the unit and sends it to tileIndex; busy until it arrives.
    */
   public final void startTurn() {
      this.visible = true;
      this.busy = this.tileIndex >= 0;
   }

   /**
    * Per tick: dying, a scripted turn, or (awake, not type 5) the boss: blasts on its cell cost
    * one hp each, it closes in on the player one cell at a time and hurts it on contact.
    */
   public final void step() {
      int cols = MainCanvas.board.mapView.info.cols;
      if (this.hp <= 0) {
         blockedCells[this.type] = -1;
         if (this.dieSeq.isFinished()) {
            this.finished = true;
         }

         return;
      }

      if (this.busy) {
         if (this.walkTo(this.tileIndex % cols + 1, this.tileIndex / cols + 1, 2)) {
            this.busy = false;
            this.currentSeq = this.idleSeq;
         }

         return;
      }

      if (this.defeated || this.type == 5) {
         blockedCells[this.type] = -1;
         return;
      }

      blockedCells[this.type] = (this.y - 1) * cols + this.x - 1;
      if (this.hitTimer > 0) {
         --this.hitTimer;
      } else if (GridUnit.explosionMap[(this.y - 1) * cols + this.x - 1] != 0) {
         // A blast's cell stays marked for 7 frames; the pause keeps one blast to one hit.
         this.hitTimer = 8;
         --this.hp;
         if (this.hp <= 0) {
            this.defeated = true;
            this.moving = false;
            this.currentSeq = this.dieSeq;
            this.currentSeq.reset();
            return;
         }
      }

      if (this.moving) {
         if (this.walkTo(this.goalCol, this.goalRow, 1)) {
            this.currentSeq = this.idleSeq;
         }
      } else if (++this.waitTicks >= 30) {
         this.waitTicks = 0;
         int dc = GameScreen.player.col - this.x;
         int dr = GameScreen.player.row - this.y;
         int col = this.x;
         int row = this.y;
         if (Math.abs(dc) >= Math.abs(dr)) {
            col += dc > 0 ? 1 : (dc < 0 ? -1 : 0);
         } else {
            row += dr > 0 ? 1 : -1;
         }

         if ((col != this.x || row != this.y) && col >= 1 && row >= 1 && Enemy.isOpen(col, row)) {
            this.goalCol = col;
            this.goalRow = row;
            this.moving = true;
         }
      }

      if (Enemy.overlaps(this.hitBox, Effects.playerBounds)) {
         GameScreen.player.takeHit(1);
      }

   }

   /**
    * Moves speed pixels toward the 1-based cell; true once there.
    */
   private boolean walkTo(int col, int row, int speed) {
      int goalX = col * 24 - 12;
      int goalY = row * 24;
      this.currentSeq = this.walkSeq;
      if (this.pixelX != goalX) {
         this.direction = this.pixelX < goalX ? 3 : 2;
         this.pixelX = this.pixelX < goalX ? Math.min(this.pixelX + speed, goalX) : Math.max(this.pixelX - speed, goalX);
      } else if (this.pixelY != goalY) {
         this.direction = this.pixelY < goalY ? 1 : 0;
         this.pixelY = this.pixelY < goalY ? Math.min(this.pixelY + speed, goalY) : Math.max(this.pixelY - speed, goalY);
      }

      this.hitBox.x = this.pixelX - 12;
      this.hitBox.y = this.pixelY - 24;
      if (this.pixelX == goalX && this.pixelY == goalY) {
         this.moveTo(col, row);
         return true;
      }

      return false;
   }

   public final int getPixelY() {
      return this.pixelY - 1;
   }

   public final void update() {
      if (!this.visible || this.finished || this.defeated && this.hp > 0 && !this.busy) {
         return;
      }

      this.currentSeq.draw(TileMap.toScreenX(this.pixelX), TileMap.toScreenY(this.pixelY), 20, this.direction == 3 ? 2 : 0, -1);
      if (!Dialogs.isOpen()) {
         this.currentSeq.update();
      }

   }

   /**
    * Companion: takes its owner's position for this frame; paint() then draws it.
    */
   public final void attach() {
      this.pixelX = this.owner.pixelX;
      this.pixelY = this.owner.pixelY - 24;
      this.attached = true;
   }

   public final void paint() {
      if (!this.attached) {
         return;
      }

      this.attached = false;
      this.currentSeq.draw(TileMap.toScreenX(this.pixelX), TileMap.toScreenY(this.pixelY), 20, 0, -1);
      if (!Dialogs.isOpen()) {
         this.currentSeq.update();
      }

   }
}
