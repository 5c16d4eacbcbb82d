/*
 * Represents one map object anchored at a start cell, with its behaviour chosen by an integer
 * state code. enterState sets its pixel position and hit box from the start cell and builds the
 * animation sequence the state needs; for states 5 to 19 it also adds a bullet at once.
 * setStateQuick only sets up sequences and movement. On each tick, think runs the gameplay:
 * delayed bullets, changing the player's state, and patrol movement. update draws the actor, and
 * both it and think skip their work when the map cell at the start no longer matches the state.
 * Sprite data, the resource pack, the game screen and several position tables are static and
 * shared by every instance, so enterState must run before update or think read currentSeq or
 * hitBox.
 */
package game;

import engine.core.res.ResourcePack;
import engine.core.sprite.anim.SpriteData;
import engine.core.sprite.anim.Logger;
import framework.core.graphics.layer.LayerItem;
import engine.core.anim.api.SheetProvider;
import engine.core.ui.Dialogs;
import engine.core.ui.Display2;
import st.Stage;

public final class Actor implements LayerItem, SheetProvider {
   /**
    * Shared by every actor and created only while null, so the first constructor call loads it and
    * later checks reuse it.
    */
   public static SpriteData organData = null;
   /**
    * Created on the first setup of state 20, then reused.
    */
   private static SpriteData bossData = null;
   /**
    * Created on the first setup of states 47 to 49 or 99, then reused.
    */
   private static SpriteData cjData = null;
   /**
    * Set by every constructor call, so all actors use the screen passed most recently; its map
    * view supplies the tile size for positions and hit boxes.
    */
   private static GameScreen game;
   /**
    * Taken from Effects.resources on the first enterState or setStateQuick call; createLogger and
    * createBossLogger read its sheet image and frame rects, so it must be set before either runs.
    */
   public static ResourcePack painter = null;
   /**
    * Sequence that is drawn and advanced each tick; it points at organSeq or altSeq.
    */
   private Logger currentSeq;
   private Logger organSeq;
   /**
    * Idle sequence for state 21; organSeq plays once when the player steps on the tile, then
    * control returns here.
    */
   private Logger altSeq;
   /**
    * Start cell in tiles, which must be set before enterState; the map cell there decides whether
    * the actor stays active.
    */
   public int startRow;
   public int startCol;
   /**
    * Current tile, recomputed from the pixel anchor at the end of each active think call; bullets
    * and player checks use it.
    */
   private int tileX;
   private int tileY;
   /**
    * Pixel anchor: tileX * tileW - tileW / 2 horizontally and tileY * tileH vertically, so with
    * 24-pixel tiles column 3 gives 60.
    */
   public int pixelX;
   public int pixelY;
   /**
    * Patrol direction for state 23: 0 is up, 1 down, 2 left and 3 right, as think moves pixelX and
    * pixelY.
    */
   private int moveDir = 0;
   /**
    * Pixels moved per think tick; state 23 sets this to 8.
    */
   private int moveSpeed = 1;
   /**
    * Passed to the player's takeHit when state 23 or 24 touches them.
    */
   private int soundId = 1;
   public int state;
   public int slot;
   public int frameDelay = 10;
   /**
    * Collision rectangle built in enterState; only state 23 moves it afterwards.
    */
   public Bounds hitBox;
   /**
    * Tick counter for looping and hop animations, masked to 20 bits so it never overflows.
    */
   private int animFrame = 0;
   /**
    * True while the hop of states 40 to 46 is playing.
    */
   private boolean animating = false;
   /**
    * Tile of the last actor set up in state 98, stored as column then row.
    */
   public static int[] lastBossPos = new int[2];
   /**
    * Tile of the last actor set up in state 97, stored as column then row.
    */
   public static int[] altPos = new int[2];
   /**
    * Tile of the last actor set up in state 99, stored as column then row.
    */
   public static int[] cjPos = new int[2];
   /**
    * Counts setups of states 5 to 19; only enterState increments it, and nothing in this class
    * resets it.
    */
   public static int killCount = 0;
   /**
    * While true, states 5 to 19 draw their sequence, and think fires the bullet once that sequence
    * finishes and then clears the flag; enterState also clears it during setup.
    */
   public boolean pendingFire = false;
   /**
    * Top sprite frame for states 40 to 45, indexed by state - 40.
    */
   private int[] frameTable = new int[]{145, 142, 157, 150, 156, 144};
   /**
    * Tile of each actor in states 30 to 35, stored at index state - 30.
    */
   public static int[] organXs = new int[6];
   public static int[] organYs = new int[6];

   public Actor(GameScreen screen) {
      game = screen;
      if (organData == null) {
         organData = new SpriteData(this, "organdata", 40);
      }

   }

   public final void enterState(int state) {
      this.state = state;
      if (painter == null) {
         painter = Effects.resources;
      }

      // Resets the tile to the start cell, so re-entering a state also undoes any patrol movement.
      this.tileX = this.startCol;
      this.tileY = this.startRow;
      this.pixelX = this.tileX * game.mapView.info.tileW - game.mapView.info.tileW / 2;
      this.pixelY = this.tileY * game.mapView.info.tileH;
      // The hit box sits above the anchor. State 24 is 16 wide, centred on pixelX; other states
      // are a full tile wide. States 21, 23 and 24 are two thirds of a tile tall, so 24-pixel
      // tiles give 16.
      this.hitBox = new Bounds(this.pixelX - (this.state == 24?8:game.mapView.info.tileW >> 1), this.pixelY - game.mapView.info.tileH, this.state == 24?16:game.mapView.info.tileW, this.state == 24 || this.state == 23 || this.state == 21?(game.mapView.info.tileH << 1) / 3:game.mapView.info.tileH);
      // Setup runs only when the map cell at the start still holds this state, and states 5 to 19
      // skip that test; otherwise only the position and hit box change.
      if (this.state == Effects.getCellType(this.startCol, this.startRow) || Display2.inRange(this.state, 5, 19)) {
         // Cleared so that think fires nothing until pendingFire is set again; for these states
         // the first bullet is added right here instead.
         this.pendingFire = false;
         switch(this.state) {
         // Each state from 5 to 19 maps to one bullet type, the same mapping think uses; for
         // example, state 5 fires type 15 from the actor's tile.
         case 5:
            ++killCount;
            BulletManager.addPlayerBullet(15, this.tileX, this.tileY);
            break;
         case 6:
            ++killCount;
            BulletManager.addPlayerBullet(9, this.tileX, this.tileY);
            break;
         case 7:
            ++killCount;
            BulletManager.addPlayerBullet(14, this.tileX, this.tileY);
            break;
         case 8:
            ++killCount;
            BulletManager.addPlayerBullet(8, this.tileX, this.tileY);
            break;
         case 9:
            ++killCount;
            BulletManager.addPlayerBullet(11, this.tileX, this.tileY);
            break;
         case 10:
            ++killCount;
            BulletManager.addPlayerBullet(10, this.tileX, this.tileY);
            break;
         case 11:
            ++killCount;
            BulletManager.addPlayerBullet(4, this.tileX, this.tileY);
            break;
         case 12:
            ++killCount;
            BulletManager.addPlayerBullet(7, this.tileX, this.tileY);
            break;
         case 13:
            ++killCount;
            BulletManager.addPlayerBullet(2, this.tileX, this.tileY);
            break;
         case 14:
            ++killCount;
            BulletManager.addPlayerBullet(6, this.tileX, this.tileY);
            break;
         case 15:
            ++killCount;
            BulletManager.addPlayerBullet(12, this.tileX, this.tileY);
            break;
         case 16:
            ++killCount;
            BulletManager.addPlayerBullet(13, this.tileX, this.tileY);
            break;
         case 17:
            ++killCount;
            BulletManager.addPlayerBullet(5, this.tileX, this.tileY);
            break;
         case 18:
            ++killCount;
            BulletManager.addPlayerBullet(1, this.tileX, this.tileY);
            break;
         case 19:
            ++killCount;
            BulletManager.addPlayerBullet(3, this.tileX, this.tileY);
            break;
         case 20:
            if (bossData == null) {
               bossData = new SpriteData(this, "bossdata", 40);
            }

            this.organSeq = createBossLogger(136);
            this.currentSeq = this.organSeq;
            break;
         case 21:
            if (organData == null) {
               organData = new SpriteData(this, "organdata", 40);
            }

            this.organSeq = createLogger(187, organData);
            this.altSeq = createLogger(186, organData);
            this.currentSeq = this.altSeq;
            break;
         case 22:
         default:
            break;
         case 23:
            // Starts moving left or right at eight pixels per tick.
            this.moveDir = Display2.randomInt(2, 3);
            this.moveSpeed = 8;
            break;
         case 24:
            if (organData == null) {
               organData = new SpriteData(this, "organdata", 40);
            }

            this.organSeq = createLogger(179, organData);
            this.currentSeq = this.organSeq;
            break;
         // Each of states 30 to 35 records its tile in the shared organ tables.
         case 30:
            organXs[0] = this.tileX;
            organYs[0] = this.tileY;
            break;
         case 31:
            organXs[1] = this.tileX;
            organYs[1] = this.tileY;
            break;
         case 32:
            organXs[2] = this.tileX;
            organYs[2] = this.tileY;
            break;
         case 33:
            organXs[3] = this.tileX;
            organYs[3] = this.tileY;
            break;
         case 34:
            organXs[4] = this.tileX;
            organYs[4] = this.tileY;
            break;
         case 35:
            organXs[5] = this.tileX;
            organYs[5] = this.tileY;
            break;
         case 40:
         case 41:
         case 42:
         case 43:
         case 44:
         case 45:
         case 46:
            // Hop states start at frame 1, so the first drawn lift is 8 - 1 = 7 pixels.
            this.animating = true;
            this.animFrame = 1;
            break;
         case 47:
         case 48:
         case 49:
            if (cjData == null) {
               cjData = new SpriteData(this, "cjdata", 40);
            }

            this.organSeq = createLogger(147, cjData);
            this.currentSeq = this.organSeq;
            break;
         case 97:
            altPos[0] = this.tileX;
            altPos[1] = this.tileY;
            break;
         case 98:
            lastBossPos[0] = this.tileX;
            lastBossPos[1] = this.tileY;
            break;
         case 99:
            if (cjData == null) {
               cjData = new SpriteData(this, "cjdata", 40);
            }

            this.organSeq = createLogger(146, cjData);
            this.currentSeq = this.organSeq;
            cjPos[0] = this.tileX;
            cjPos[1] = this.tileY;
         }

         // All states from 5 to 19 share sequence 184, set up after their bullet is added.
         if (this.state >= 5 && this.state <= 19) {
            if (organData == null) {
               organData = new SpriteData(this, "organdata", 40);
            }

            this.organSeq = createLogger(184, organData);
            this.currentSeq = this.organSeq;
         }

      }
   }

   /**
    * Sets up sequences for states 20, 21 and 24 and movement for state 23, without moving the
    * actor, building a hit box or checking the map cell; any other state only changes the field,
    * and hitBox stays null unless enterState ran before.
    */
   public final void setStateQuick(int state) {
      this.state = state;
      if (painter == null) {
         painter = Effects.resources;
      }

      switch(this.state) {
      case 20:
         if (bossData == null) {
            bossData = new SpriteData(this, "bossdata", 40);
         }

         this.organSeq = createBossLogger(136);
         this.currentSeq = this.organSeq;
         System.out.println(" curSeq==" + (this.currentSeq == null));
         return;
      case 21:
         if (organData == null) {
            organData = new SpriteData(this, "organdata", 40);
         }

         this.organSeq = createLogger(187, organData);
         this.altSeq = createLogger(186, organData);
         this.currentSeq = this.altSeq;
         return;
      case 22:
      default:
         return;
      case 23:
         this.moveDir = Display2.randomInt(2, 3);
         this.moveSpeed = 8;
         return;
      case 24:
         if (organData == null) {
            organData = new SpriteData(this, "organdata", 40);
         }

         this.organSeq = createLogger(179, organData);
         this.currentSeq = this.organSeq;
      }
   }

   /**
    * Builds sequence id from source and binds the matching picture from painter, so painter must
    * be set first.
    */
   private static Logger createLogger(int id, SpriteData source) {
      Logger seq = new Logger(source, id, 0);
      seq.bindPicture(painter.getSheetImage(), painter.getFrameRect(id));
      return seq;
   }

   // always builds sequence 136 from the boss data
   private static Logger createBossLogger(int id) {
      Logger seq = new Logger(bossData, 136, 0);
      seq.bindPicture(painter.getSheetImage(), painter.getFrameRect(136));
      return seq;
   }

   /**
    * Derived from the start row, not pixelY: one pixel above the start anchor's y, and state 20
    * sits five pixels higher still. With row 4 and 24-pixel tiles this gives 95, or 90 for state
    * 20; state 21 always returns -1.
    */
   public final int getPixelY() {
      switch(this.state) {
      case 20:
         return this.startRow * MainCanvas.board.mapView.info.tileH - 1 - 5;
      case 21:
         return -1;
      default:
         return this.startRow * MainCanvas.board.mapView.info.tileH - 1;
      }
   }

   public final void update() {
      // If the start cell no longer holds this state, a cell holding 40 to 46 makes the actor
      // re-enter that state before drawing, and any other value stops drawing; states 5 to 19 skip
      // this check.
      if (this.state != Effects.getCellType(this.startCol, this.startRow) && !Display2.inRange(this.state, 5, 19)) {
         if (Display2.inRange(Effects.getCellType(this.startCol, this.startRow), 40, 46)) {
            this.enterState(Effects.getCellType(this.startCol, this.startRow));
         } else {
            return;
         }
      }

      // Screen position of the current pixel anchor; several states draw at the start cell
      // instead.
      int screenX = TileMap.toScreenX(this.pixelX);
      int screenY = TileMap.toScreenY(this.pixelY);
      ResourcePack sheet;
      switch(this.state) {
      case 1:
         if (TileMap.isOnScreen(this.pixelX, this.pixelY, 24, 24)) {
            (sheet = MainCanvas.board.mapView.getSheet(2, 13)).setFrame(5);
            sheet.drawFrameTransformed(TileMap.toScreenX(this.startCol * MainCanvas.board.mapView.info.tileW - MainCanvas.board.mapView.info.tileW / 2), TileMap.toScreenY(this.startRow * MainCanvas.board.mapView.info.tileH), 33, 0);
            sheet.drawFrameTransformed(TileMap.toScreenX(this.tileX * MainCanvas.board.mapView.info.tileW - MainCanvas.board.mapView.info.tileW / 2), TileMap.toScreenY(this.tileY * MainCanvas.board.mapView.info.tileH), 33, 0);
            return;
         }
         break;
      case 5:
      case 6:
      case 7:
      case 8:
      case 9:
      case 10:
      case 11:
      case 12:
      case 13:
      case 14:
      case 15:
      case 16:
      case 17:
      case 18:
      case 19:
         // Drawn and advanced only while a delayed shot is pending, and the sequence is held while
         // a dialog is open.
         if (this.pendingFire) {
            if (TileMap.isOnScreen(this.pixelX, this.pixelY, 24, 24)) {
               this.currentSeq.draw(TileMap.toScreenX(this.startCol * MainCanvas.board.mapView.info.tileW - MainCanvas.board.mapView.info.tileW / 2), TileMap.toScreenY(this.startRow * MainCanvas.board.mapView.info.tileH), 20, 2, -1);
            }

            if (!Dialogs.isOpen()) {
               this.currentSeq.update();
            }
         }
         break;
      case 20:
         if (TileMap.isOnScreen(this.pixelX, this.pixelY, 24, 24)) {
            this.currentSeq.draw(TileMap.toScreenX(this.startCol * MainCanvas.board.mapView.info.tileW - MainCanvas.board.mapView.info.tileW / 2), TileMap.toScreenY(this.startRow * MainCanvas.board.mapView.info.tileH), 20, 2, -1);
         }

         if (!Dialogs.isOpen()) {
            this.currentSeq.update();
            return;
         }
         break;
      case 21:
         // States 21 and 24 draw 12 pixels higher and keep animating even while a dialog is open.
         if (TileMap.isOnScreen(this.pixelX, this.pixelY, 24, 24)) {
            this.currentSeq.draw(TileMap.toScreenX(this.startCol * MainCanvas.board.mapView.info.tileW - MainCanvas.board.mapView.info.tileW / 2), TileMap.toScreenY(this.startRow * MainCanvas.board.mapView.info.tileH) - 12, 20, 2, -1);
         }

         this.currentSeq.update();
         return;
      case 22:
      default:
         return;
      case 23:
         if (TileMap.isOnScreen(this.pixelX, this.pixelY, 24, 24)) {
            (sheet = MainCanvas.board.mapView.getSheet(2, 15)).setFrame(1);
            sheet.drawFrameTransformed(screenX, screenY, 33, 0);
            return;
         }
         break;
      case 24:
         if (TileMap.isOnScreen(this.pixelX, this.pixelY, 24, 24)) {
            this.currentSeq.draw(TileMap.toScreenX(this.startCol * MainCanvas.board.mapView.info.tileW - MainCanvas.board.mapView.info.tileW / 2), TileMap.toScreenY(this.startRow * MainCanvas.board.mapView.info.tileH) - 12, 20, 2, -1);
         }

         this.currentSeq.update();
         return;
      case 25:
         return;
      case 30:
      case 31:
      case 32:
      case 33:
      case 34:
      case 35:
         (sheet = Stage.teachSheet).setFrame(20 + this.animFrame / 2 % 3);
         sheet.drawFrameTransformed(screenX, screenY - 12, 3, 0);
         ++this.animFrame;
         // Masking keeps the counter within 0 to 1048575, so it wraps instead of overflowing.
         this.animFrame &= 1048575;
         return;
      case 40:
      case 41:
      case 42:
      case 43:
      case 44:
      case 45: {
         // hop height follows a parabola until it lands
         int lift = 0;
         // The lift is 8f - f squared, so frames 1 to 7 give 7, 12, 15, 16, 15, 12, 7; at f = 8 it
         // reaches 0 and the hop ends.
         if (this.animating && (lift = 8 * this.animFrame - this.animFrame * this.animFrame) <= 0) {
            lift = 0;
            this.animating = false;
         }

         if (TileMap.isOnScreen(this.pixelX, this.pixelY, 24, 24)) {
            (sheet = Stage.uiPicSheetAlt).setFrame(143);
            sheet.drawFrameTransformed(screenX, screenY - lift - 12, 3, 0);
            sheet.setFrame(this.frameTable[this.state - 40]);
            sheet.drawFrameTransformed(screenX, screenY - lift - 12, 3, 0);
         }

         ++this.animFrame;
         this.animFrame &= 1048575;
         return;
      }
      case 46: {
         // hop, then shake for a few frames before settling
         int lift = 0;
         if (this.animating) {
            lift = 8 * this.animFrame - this.animFrame * this.animFrame;
            if (Display2.inRange(this.animFrame, 9, 14)) {
               // During frames 9 to 14 the lift goes -1, -1, 1, 1, -1, -1, which gives the shake;
               // at frame 8 the lift is 0 but animating stays true.
               lift = (this.animFrame - 9) / 2 % 2 == 0?-1:1;
            }

            if (this.animFrame > 14) {
               this.animating = false;
               lift = 0;
            }
         }

         if (TileMap.isOnScreen(this.pixelX, this.pixelY, 24, 24)) {
            (sheet = Stage.teachSheet).setFrame(32);
            sheet.drawFrameTransformed(screenX, screenY - lift - 8, 3, 0);
            // The top frame stays 28 except when animFrame mod 26 is 20 to 25, which gives 28, 28,
            // 29, 29, 30, 30 once every 26 ticks.
            sheet.setFrame(28 + (this.animFrame % 26 >= 20?(this.animFrame % 26 - 20) / 2 % 4:0));
            sheet.drawFrameTransformed(screenX, screenY - lift - 12, 3, 0);
         }

         ++this.animFrame;
         this.animFrame &= 1048575;
         return;
      }
      case 47:
      case 48:
      case 49:
         if (TileMap.isOnScreen(this.pixelX, this.pixelY, 24, 24)) {
            // States 47, 48 and 49 use teach frames 9, 10 and 11; the frame bobs by
            // Stage.dirOffsets, stepping every two ticks.
            Stage.teachSheet.setFrame(9 + (this.state - 47));
            Stage.teachSheet.drawFrameTransformed(screenX, screenY - 12 + Stage.dirOffsets[this.animFrame / 2 % Stage.dirOffsets.length], 3, 0);
            this.currentSeq.draw(TileMap.toScreenX(this.startCol * MainCanvas.board.mapView.info.tileW - MainCanvas.board.mapView.info.tileW / 2), TileMap.toScreenY(this.startRow * MainCanvas.board.mapView.info.tileH), 20, 0, -1);
         }

         if (!Dialogs.isOpen()) {
            this.currentSeq.update();
         }

         ++this.animFrame;
         this.animFrame &= 1048575;
         return;
      case 99:
         if (TileMap.isOnScreen(this.pixelX, this.pixelY, 24, 24)) {
            this.currentSeq.draw(TileMap.toScreenX(this.startCol * MainCanvas.board.mapView.info.tileW - MainCanvas.board.mapView.info.tileW / 2), TileMap.toScreenY(this.startRow * MainCanvas.board.mapView.info.tileH), 20, 0, -1);
         }

         if (!Dialogs.isOpen()) {
            this.currentSeq.update();
            return;
         }
      }

   }

   /**
    * Draws at caller-given coordinates instead of the map position; states 20, 21 and 24 still
    * advance their sequence, and state 46 advances animFrame as update does.
    */
   public final void renderAt(int x, int y) {
      switch(this.state) {
      case 20:
         this.currentSeq.draw(x, y + 30, 17, 2, -1);
         this.currentSeq.update();
         return;
      case 21:
      case 24:
         this.currentSeq.draw(x, y + 20, 17, 2, -1);
         this.currentSeq.update();
         return;
      case 22:
         ResourcePack sheet;
         (sheet = MainCanvas.board.mapView.getSheet(2, 14)).setFrame(7);
         sheet.drawFrameTransformed(x, y, 17, 0);
         return;
      case 23:
         (sheet = MainCanvas.board.mapView.getSheet(2, 15)).setFrame(1);
         sheet.drawFrameTransformed(x, y, 17, 0);
         Display2.g.setColor(16711731);
         return;
      case 25:
         (sheet = MainCanvas.board.mapView.getSheet(2, 14)).setFrame(1);
         sheet.drawFrameTransformed(x, y, 17, 0);
         return;
      case 46:
         (sheet = Stage.teachSheet).setFrame(32);
         sheet.drawFrameTransformed(x, y + 12, 3, 0);
         sheet.setFrame(28 + (this.animFrame % 26 >= 20?(this.animFrame % 26 - 20) / 2 % 4:0));
         sheet.drawFrameTransformed(x, y + 8, 3, 0);
         ++this.animFrame;
         this.animFrame &= 1048575;
      default:
      }
   }

   public final void think() {
      // Runs only when the start cell still holds this state, or for states 5 to 19; after that
      // the tile is recomputed at the end, unless state 23 returned early.
      if (this.state == Effects.getCellType(this.startCol, this.startRow) || Display2.inRange(this.state, 5, 19)) {
         switch(this.state) {
         case 5:
         case 6:
         case 7:
         case 8:
         case 9:
         case 10:
         case 11:
         case 12:
         case 13:
         case 14:
         case 15:
         case 16:
         case 17:
         case 18:
         case 19:
            // The bullet is fired only after the sequence finishes, once per time pendingFire is
            // set.
            if (this.pendingFire && this.currentSeq.isFinished()) {
               switch(this.state) {
               case 5:
                  BulletManager.addPlayerBullet(15, this.tileX, this.tileY);
                  break;
               case 6:
                  BulletManager.addPlayerBullet(9, this.tileX, this.tileY);
                  break;
               case 7:
                  BulletManager.addPlayerBullet(14, this.tileX, this.tileY);
                  break;
               case 8:
                  BulletManager.addPlayerBullet(8, this.tileX, this.tileY);
                  break;
               case 9:
                  BulletManager.addPlayerBullet(11, this.tileX, this.tileY);
                  break;
               case 10:
                  BulletManager.addPlayerBullet(10, this.tileX, this.tileY);
                  break;
               case 11:
                  BulletManager.addPlayerBullet(4, this.tileX, this.tileY);
                  break;
               case 12:
                  BulletManager.addPlayerBullet(7, this.tileX, this.tileY);
                  break;
               case 13:
                  BulletManager.addPlayerBullet(2, this.tileX, this.tileY);
                  break;
               case 14:
                  BulletManager.addPlayerBullet(6, this.tileX, this.tileY);
                  break;
               case 15:
                  BulletManager.addPlayerBullet(12, this.tileX, this.tileY);
                  break;
               case 16:
                  BulletManager.addPlayerBullet(13, this.tileX, this.tileY);
                  break;
               case 17:
                  BulletManager.addPlayerBullet(5, this.tileX, this.tileY);
                  break;
               case 18:
                  BulletManager.addPlayerBullet(1, this.tileX, this.tileY);
                  break;
               case 19:
                  BulletManager.addPlayerBullet(3, this.tileX, this.tileY);
               case 20:
               case 21:
               case 22:
               case 23:
               case 24:
               }

               this.pendingFire = false;
            }
            break;
         case 20:
            // Acts only when the player stands on the actor's current tile and Effects.frozen is
            // off; frames 2 to 5 of the sequence choose player state 1, and any other frame
            // chooses -1.
            if (!Effects.frozen && this.tileX == GameScreen.player.col && this.tileY == GameScreen.player.row) {
               if (this.currentSeq.getFrameIndex() >= 2 && this.currentSeq.getFrameIndex() <= 5) {
                  GameScreen.player.enterState(1);
               } else {
                  GameScreen.player.enterState(-1);
               }
            }
            break;
         case 21:
            // Stepping on the tile starts organSeq from the beginning; the switch is skipped while
            // organSeq is already playing, so standing still does not restart it.
            if (this.tileX == GameScreen.player.col && this.tileY == GameScreen.player.row && this.currentSeq != this.organSeq) {
               this.currentSeq = this.organSeq;
               this.currentSeq.reset();
            }

            // When organSeq finishes, altSeq resumes.
            if (this.currentSeq == this.organSeq && this.currentSeq.isFinished()) {
               this.currentSeq = this.altSeq;
            }
            break;
         case 22:
         default:
            break;
         // The exit: the player standing on it completes a reach task (type 2).
         case 99:
            if (this.tileX == GameScreen.player.col && this.tileY == GameScreen.player.row) {
               GameScreen.uiManager.advanceTasks(2);
            }
            break;
         case 23:
            // Moves only in mode 1 with no dialog open; the hit-box update and overlap check below
            // run either way, unless a vertical move returned early.
            if (!Dialogs.isOpen() & GameScreen.currentMode == 1) {
               switch(this.moveDir) {
               case 0:
                  // Vertical moves return at once, skipping the hit-box update and the tile
                  // recompute; a blocked vertical move (cell type 3) simply stops without turning.
                  if (Effects.getCellType(this.tileX, this.tileY - 1) != 3) {
                     this.pixelY -= this.moveSpeed;
                     return;
                  }
                  break;
               case 1:
                  if (Effects.getCellType(this.tileX, this.tileY + 1) != 3) {
                     this.pixelY += this.moveSpeed;
                     return;
                  }
                  break;
               case 2:
                  int leftCell;
                  // Cell type 3 blocks the way, and hitting it reverses the direction instead of
                  // moving, so the actor paces between two blocking cells.
                  if ((leftCell = Effects.getCellType(this.tileX - 1, this.tileY)) != 3) {
                     this.pixelX -= this.moveSpeed;
                     break;
                  }

                  this.moveDir = 3;
                  break;
               case 3:
                  int rightCell;
                  if ((rightCell = Effects.getCellType(this.tileX + 1, this.tileY)) != 3) {
                     this.pixelX += this.moveSpeed;
                     break;
                  }

                  this.moveDir = 2;
               }
            }

            // keep the hit box in step with the moved position
            int boxX = this.pixelX - (game.mapView.info.tileW >> 1);
            int boxY = this.pixelY - game.mapView.info.tileH;
            this.hitBox.x = boxX;
            this.hitBox.y = boxY;
            // Both the player and its bounds must be non-null before the overlap test.
            if (GameScreen.player != null && Effects.playerBounds != null && Enemy.overlaps(this.hitBox, Effects.playerBounds)) {
               GameScreen.player.takeHit(this.soundId);
            }
            break;
         case 24:
            // Damage happens only on frames 1 to 5 of the sequence; the hit box never moves for
            // this state.
            if (this.currentSeq.getFrameIndex() >= 1 && this.currentSeq.getFrameIndex() <= 5 && Enemy.overlaps(this.hitBox, Effects.playerBounds)) {
               GameScreen.player.takeHit(this.soundId);
            }
         }

         // Inverse of the anchor formula in enterState: pixelX 60 with 24-pixel tiles gives (60 +
         // 12) / 24 = 3.
         this.tileX = (this.pixelX + game.mapView.info.tileW / 2) / game.mapView.info.tileW;
         this.tileY = this.pixelY / game.mapView.info.tileH;
      }
   }

   public final ResourcePack getPicSheet(int x, int y) {
      // Delegates to the player's getPack with the same arguments.
      return GameScreen.player.getPack(x, y);
   }
}
