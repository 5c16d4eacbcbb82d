/*
 * Models a timed charge on the tile grid. Each instance counts its fuse up while play runs and is
 * drawn until the fuse reaches 30, then blasts once along the four grid directions. State is
 * shared through static arrays indexed row * cols + column: occupancy holds placed charges,
 * reachable holds cells that some charge would hit, and explosionMap and hazardFlags record blast
 * effects. Moving or blasting a charge first lifts its old marks and then sets new ones, so the
 * shared arrays follow every position change.
 */
package game;

import framework.core.graphics.layer.LayerItem;
import engine.core.sprite.anim.Logger;
import engine.core.ui.Dialogs;

public final class GridUnit implements LayerItem {
   /**
    * Zero-based column and row; the constructor and isOccupied take one-based values and subtract
    * one.
    */
   public int tileX;
   public int tileY;
   private Logger sprite;
   /**
    * Counts play ticks. Below 30 the charge is drawn, at exactly 30 it blasts, and past 30 update
    * does nothing more for it. A neighbour's blast raises it to 28, so it follows two counted
    * ticks later.
    */
   public int fuse;
   /**
    * -1 means no move; 0, 1, 2 and 3 slide the charge up, down, left and right. The value stays
    * set after each successful step, so the charge keeps moving one tile per update until
    * something blocks it and the value returns to -1.
    */
   public int pendingMove = -1;
   public static int defaultStepLimit = 3;
   /**
    * Millisecond stamps of the first and latest blast in a run; update clears both once the stored
    * span reaches 2000 ms.
    */
   private static long firstBlastTime = 0L;
   private static long lastBlastTime = 0L;
   /**
    * Scratch cell index reused by each blast arm in update.
    */
   private int scanIndex;
   private boolean canMove;
   /**
    * Per-cell blast marks: every cell a blast covers is set to 1, and nothing in this class clears
    * them.
    */
   public static int[] explosionMap;

   /**
    * Takes one-based tile coordinates, so (3, 2) becomes tileX 2 and tileY 1. The new charge is
    * entered in occupancy and its blast cross is marked reachable at once.
    */
   public GridUnit(int x, int y) {
      this.tileX = x - 1;
      this.tileY = y - 1;
      this.sprite = new Logger(Effects.explosionAnim, 171, 0);
      this.sprite.bindPicture(Effects.resources.getSheetImage(), Effects.resources.getFrameRect(171));
      this.fuse = 0;
      occupancy[this.tileY * MainCanvas.board.mapView.info.cols + this.tileX] = true;
      this.setReachable(true);
   }

   // Marks the own cell and the cross of cells in reach, stopping at walls (2, 3) and after breakable tiles (1).
   private void setReachable(boolean flag) {
      reachable[this.tileY * MainCanvas.board.mapView.info.cols + this.tileX] = flag;

      int i;
      // Upward arm: subtracting cols * i moves i rows up. It covers steps 1 through getStepLimit()
      // inclusive, so a limit of 3 touches at most three cells. A wall cell is never marked, while
      // a breakable cell is marked and then ends the arm.
      for(i = 1; i < getStepLimit() + 1; ++i) {
         int cell = this.tileY * MainCanvas.board.mapView.info.cols + this.tileX - MainCanvas.board.mapView.info.cols * i;
         if (MainCanvas.board.mapView.info.tiles[cell] == 2 || MainCanvas.board.mapView.info.tiles[cell] == 3) {
            break;
         }

         reachable[cell] = flag;
         if (MainCanvas.board.mapView.info.tiles[cell] == 1) {
            break;
         }
      }

      // Downward arm, with the same stopping rules.
      for(i = 1; i < getStepLimit() + 1; ++i) {
         int cell = this.tileY * MainCanvas.board.mapView.info.cols + this.tileX + MainCanvas.board.mapView.info.cols * i;
         if (MainCanvas.board.mapView.info.tiles[cell] == 2 || MainCanvas.board.mapView.info.tiles[cell] == 3) {
            break;
         }

         reachable[cell] = flag;
         if (MainCanvas.board.mapView.info.tiles[cell] == 1) {
            break;
         }
      }

      // Left arm: stepping the flat index by one stays in the same row.
      for(i = 1; i < getStepLimit() + 1; ++i) {
         int cell = this.tileY * MainCanvas.board.mapView.info.cols + this.tileX - i;
         if (MainCanvas.board.mapView.info.tiles[cell] == 2 || MainCanvas.board.mapView.info.tiles[cell] == 3) {
            break;
         }

         reachable[cell] = flag;
         if (MainCanvas.board.mapView.info.tiles[cell] == 1) {
            break;
         }
      }

      // Right arm, with the same stopping rules.
      for(i = 1; i < getStepLimit() + 1; ++i) {
         int cell = this.tileY * MainCanvas.board.mapView.info.cols + this.tileX + i;
         if (MainCanvas.board.mapView.info.tiles[cell] == 2 || MainCanvas.board.mapView.info.tiles[cell] == 3) {
            break;
         }

         reachable[cell] = flag;
         if (MainCanvas.board.mapView.info.tiles[cell] == 1) {
            break;
         }
      }

      // The cells are shared: once this unit's marks are cleared, every other unit that has not
      // blasted yet marks its own reach again.
      for(i = 0; !flag && i < GameScreen.selectedCount; ++i) {
         if (GameScreen.selectedCells[i] != this && GameScreen.selectedCells[i].fuse < 30) {
            GameScreen.selectedCells[i].setReachable(true);
         }
      }

   }

   /**
    * Bottom pixel row of the tile: with tileY 4 and tileH 16 it returns 79.
    */
   public final int getPixelY() {
      return (this.tileY + 1) * MainCanvas.board.mapView.info.tileH - 1;
   }

   public final void update() {
      // setReachable works from the current position, so the old occupancy and reach marks are
      // lifted before tileX or tileY change. The charge is then marked again at its new or
      // unchanged cell.
      if (this.pendingMove != -1) {
         occupancy[this.tileY * MainCanvas.board.mapView.info.cols + this.tileX] = false;
         this.setReachable(false);
         // Enemy.isOpen is passed the target tile plus one on each axis, which is the same shift
         // isOccupied undoes, while collidesAt gets the zero-based target. The step happens only
         // when the tile is open and nothing collides there; otherwise the move ends.
         switch(this.pendingMove) {
         case 0:
            this.canMove = Enemy.isOpen(this.tileX + 1, this.tileY);
            if (GameScreen.spriteManager.collidesAt(this.tileX, this.tileY - 1)) {
               this.pendingMove = -1;
            } else if (this.canMove) {
               --this.tileY;
            } else {
               this.pendingMove = -1;
            }
            break;
         case 1:
            this.canMove = Enemy.isOpen(this.tileX + 1, this.tileY + 2);
            if (GameScreen.spriteManager.collidesAt(this.tileX, this.tileY + 1)) {
               this.pendingMove = -1;
            } else if (this.canMove) {
               ++this.tileY;
            } else {
               this.pendingMove = -1;
            }
            break;
         case 2:
            this.canMove = Enemy.isOpen(this.tileX, this.tileY + 1);
            if (GameScreen.spriteManager.collidesAt(this.tileX - 1, this.tileY)) {
               this.pendingMove = -1;
            } else if (this.canMove) {
               --this.tileX;
            } else {
               this.pendingMove = -1;
            }
            break;
         case 3:
            this.canMove = Enemy.isOpen(this.tileX + 2, this.tileY + 1);
            if (!GameScreen.spriteManager.collidesAt(this.tileX + 1, this.tileY) && this.canMove) {
               ++this.tileX;
            } else {
               this.pendingMove = -1;
            }
            break;
         default:
            break;
         }
         occupancy[this.tileY * MainCanvas.board.mapView.info.cols + this.tileX] = true;
         this.setReachable(true);
         // The sprite x is the column centre and y is the tile's bottom edge: with tileX 2 and
         // tileW 16, 3 * 16 - 8 = 40.
         this.sprite.setPosition(TileMap.toScreenX((this.tileX + 1) * MainCanvas.board.mapView.info.tileW - MainCanvas.board.mapView.info.tileW / 2), TileMap.toScreenY((this.tileY + 1) * MainCanvas.board.mapView.info.tileH), 20, 0, -1);
         this.sprite.draw();
      } else {
         // The fuse advances only in game mode 1 with no dialog open, so the countdown stops
         // otherwise.
         if (GameScreen.currentMode == 1 && !Dialogs.isOpen()) {
            ++this.fuse;
         }

         // While a script runs without player input, the fuse is pinned at 15 and cannot reach 30;
         // the charge is drawn as in the normal countdown.
         if (ScriptRunner.scriptRunning && !ScriptRunner.inputEnabled) {
            this.fuse = 15;
            GameScreen.player.getPack(3, 27).setFrame(2);
            GameScreen.player.getPack(3, 27).drawFrame(TileMap.toScreenX((this.tileX + 1) * MainCanvas.board.mapView.info.tileW - MainCanvas.board.mapView.info.tileW / 2), TileMap.toScreenY((this.tileY + 1) * MainCanvas.board.mapView.info.tileH), 33);
            this.sprite.setPosition(TileMap.toScreenX((this.tileX + 1) * MainCanvas.board.mapView.info.tileW - MainCanvas.board.mapView.info.tileW / 2), -3 + TileMap.toScreenY((this.tileY + 1) * MainCanvas.board.mapView.info.tileH), 20, 0, -1);
            this.sprite.draw();
         } else if (this.fuse < 30) {
            GameScreen.player.getPack(3, 27).setFrame(2);
            GameScreen.player.getPack(3, 27).drawFrame(TileMap.toScreenX((this.tileX + 1) * MainCanvas.board.mapView.info.tileW - MainCanvas.board.mapView.info.tileW / 2), TileMap.toScreenY((this.tileY + 1) * MainCanvas.board.mapView.info.tileH), 33);
            this.sprite.setPosition(TileMap.toScreenX((this.tileX + 1) * MainCanvas.board.mapView.info.tileW - MainCanvas.board.mapView.info.tileW / 2), -3 + TileMap.toScreenY((this.tileY + 1) * MainCanvas.board.mapView.info.tileH), 20, 0, -1);
            this.sprite.draw();
         } else if (this.fuse == 30) {
            // The first blast stamps firstBlastTime. Later blasts set lastBlastTime while the
            // stored span is under 2000 ms, and a blast that sees a span of 2000 ms or more clears
            // both. For example, with first at 1000, a blast at 2500 sees 0 - 1000 and sets last
            // to 2500, one at 3500 sees 1500 and sets 3500, and the next sees 2500 and resets.
            if (firstBlastTime == 0L) {
               firstBlastTime = System.currentTimeMillis();
            } else if (lastBlastTime - firstBlastTime < 2000L) {
               lastBlastTime = System.currentTimeMillis();
            } else {
               firstBlastTime = 0L;
               lastBlastTime = 0L;
            }

            // The charge leaves the board: its occupancy and reach marks go, which lets charges
            // still counting re-mark cells they also cover. The centre cell is always part of the
            // blast.
            occupancy[this.tileY * MainCanvas.board.mapView.info.cols + this.tileX] = false;
            this.setReachable(false);
            explosionMap[this.tileY * MainCanvas.board.mapView.info.cols + this.tileX] = 1;

            int step;
            // The arms run left, right, up, then down. Each stops before a wall (2 or 3), marks
            // the cell, shortens the fuse of a charge standing there and clears the cell's hazard
            // flag. On a breakable tile (1) it hands the cell to placeRandomTile and stops, so a
            // blast never passes a breakable tile.
            for(step = 1; step <= getStepLimit(); ++step) {
               this.scanIndex = this.tileY * MainCanvas.board.mapView.info.cols + this.tileX - step;
               if (MainCanvas.board.mapView.info.tiles[this.scanIndex] == 2 || MainCanvas.board.mapView.info.tiles[this.scanIndex] == 3) {
                  break;
               }

               explosionMap[this.scanIndex] = 1;
               if (occupancy[this.scanIndex]) {
                  // Finds the charge on this cell by its coordinates and raises its fuse to 28
                  // only when it is lower. Charges at 28 or more, including ones that already
                  // blasted, keep their timing, and the search stops at the first match.
                  for(int i = 0; i < GameScreen.selectedCount; ++i) {
                     if (GameScreen.selectedCells[i].tileX == this.tileX - step && GameScreen.selectedCells[i].tileY == this.tileY && GameScreen.selectedCells[i].fuse < 28) {
                        GameScreen.selectedCells[i].fuse = 28;
                        break;
                     }
                  }
               }

               hazardFlags[this.scanIndex] = false;
               if (MainCanvas.board.mapView.info.tiles[this.scanIndex] == 1) {
                  MainCanvas.board.placeRandomTile(this.scanIndex);
                  break;
               }
            }

            // Right arm: the index grows by step within the row.
            for(step = 1; step <= getStepLimit(); ++step) {
               this.scanIndex = this.tileY * MainCanvas.board.mapView.info.cols + this.tileX + step;
               if (MainCanvas.board.mapView.info.tiles[this.scanIndex] == 2 || MainCanvas.board.mapView.info.tiles[this.scanIndex] == 3) {
                  break;
               }

               explosionMap[this.scanIndex] = 1;
               if (occupancy[this.scanIndex]) {
                  for(int i = 0; i < GameScreen.selectedCount; ++i) {
                     if (GameScreen.selectedCells[i].tileX == this.tileX + step && GameScreen.selectedCells[i].tileY == this.tileY && GameScreen.selectedCells[i].fuse < 28) {
                        GameScreen.selectedCells[i].fuse = 28;
                        break;
                     }
                  }
               }

               hazardFlags[this.scanIndex] = false;
               if (MainCanvas.board.mapView.info.tiles[this.scanIndex] == 1) {
                  MainCanvas.board.placeRandomTile(this.scanIndex);
                  break;
               }
            }

            // Upward arm: the index moves back by cols per step.
            for(step = 1; step <= getStepLimit(); ++step) {
               this.scanIndex = (this.tileY - step) * MainCanvas.board.mapView.info.cols + this.tileX;
               if (MainCanvas.board.mapView.info.tiles[this.scanIndex] == 2 || MainCanvas.board.mapView.info.tiles[this.scanIndex] == 3) {
                  break;
               }

               explosionMap[this.scanIndex] = 1;
               if (occupancy[this.scanIndex]) {
                  for(int i = 0; i < GameScreen.selectedCount; ++i) {
                     if (GameScreen.selectedCells[i].tileX == this.tileX && GameScreen.selectedCells[i].tileY == this.tileY - step && GameScreen.selectedCells[i].fuse < 28) {
                        GameScreen.selectedCells[i].fuse = 28;
                        break;
                     }
                  }
               }

               hazardFlags[this.scanIndex] = false;
               if (MainCanvas.board.mapView.info.tiles[this.scanIndex] == 1) {
                  MainCanvas.board.placeRandomTile(this.scanIndex);
                  break;
               }
            }

            // Downward arm: the index moves forward by cols per step.
            for(step = 1; step <= getStepLimit(); ++step) {
               this.scanIndex = (this.tileY + step) * MainCanvas.board.mapView.info.cols + this.tileX;
               if (MainCanvas.board.mapView.info.tiles[this.scanIndex] == 2 || MainCanvas.board.mapView.info.tiles[this.scanIndex] == 3) {
                  break;
               }

               explosionMap[this.scanIndex] = 1;
               if (occupancy[this.scanIndex]) {
                  for(int i = 0; i < GameScreen.selectedCount; ++i) {
                     if (GameScreen.selectedCells[i].tileX == this.tileX && GameScreen.selectedCells[i].tileY == this.tileY + step && GameScreen.selectedCells[i].fuse < 28) {
                        GameScreen.selectedCells[i].fuse = 28;
                        break;
                     }
                  }
               }

               hazardFlags[this.scanIndex] = false;
               if (MainCanvas.board.mapView.info.tiles[this.scanIndex] == 1) {
                  MainCanvas.board.placeRandomTile(this.scanIndex);
                  break;
               }
            }

         }
      }
   }

   /**
    * Takes one-based coordinates like the constructor: (3, 2) with 20 columns reads index 1 * 20 +
    * 2 = 22.
    */
   public static boolean isOccupied(int x, int y) {
      --x;
      --y;
      return occupancy[y * MainCanvas.board.mapView.info.cols + x];
   }

   /**
    * Arm length in cells for both reach marking and blasts: 9 in power mode, otherwise
    * defaultStepLimit, which starts at 3.
    */
   public static int getStepLimit() {
      return Effects.powerMode ? 9 : defaultStepLimit;
   }

   /**
    * Static per-cell flags indexed row * cols + column; they must be allocated to the map size
    * before any charge is constructed, because the constructor writes to them.
    */
   public static boolean[] occupancy;
   public static boolean[] hazardFlags;
   public static boolean[] reachable;
}
