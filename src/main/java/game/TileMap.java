/*
 * Draws the tile layer cell by cell and interleaves the layer's items so that they are updated in
 * depth order against the tiles. It also holds the static map resource packs: loadResources must
 * run before getSheet can return map data, and releaseResources frees the packs so a later load
 * starts over.
 */
package game;

import framework.core.graphics.tile.TileLayer;
import engine.core.res.ResourcePack;

public final class TileMap extends TileLayer {
   private ResourcePack currentSheet = null;
   public static ResourcePack[] tileSheets;
   public static ResourcePack mapData;

   public final void setFrame(int frame) {
      super.setFrame(frame);
   }

   /**
    * Cells that are hidden or that use sheet 12 draw nothing. Mode 2 updates every remaining item
    * before the tile. Mode 1 updates items whose bottom pixel row is at or above the tile's bottom
    * edge, so those items come before the tile is drawn.
    */
   public final void paintTile(int x, int y, int cell, int mode) {
      if (info.cellVisible[cell] && info.cellSheets[cell] != 12) {
         if (mode == 2 && this.nextItem < this.itemCount) {
            for(int index = this.nextItem; index < this.itemCount; ++index) {
               if (this.items[index] != null) {
                  this.items[index].update();
                  ++this.nextItem;
               }
            }
         }

         this.currentSheet = this.getSheet(2, info.cellSheets[cell]);
         // The low ten bits of the cell code pick the frame and bits 12 to 14 the transform: code
         // 0x3005 gives frame 5 and transform 3.
         int frame = info.cellCodes[cell] & 1023;
         if (this.isOnScreen(x, y, this.currentSheet.frameWidth(frame), this.currentSheet.frameHeight(frame))) {
            if (mode == 1) {
               while(this.nextItem < this.itemCount && this.items[this.nextItem].getPixelY() <= y + this.currentSheet.frameHeight(frame)) {
                  this.items[this.nextItem].update();
                  ++this.nextItem;
               }
            }

            this.currentSheet.setFrame(frame);
            this.currentSheet
               .drawFrameTransformed(
                  this.toScreenX(x),
                  this.toScreenY(y),
                  20,
                  info.cellCodes[cell] >> 12 & 7
               );
         }

      }
   }

   /**
    * Kinds 0, 4 and 5 share mapData, kind 2 reads the player's pack for sheetId, and any other
    * kind yields null; paintTile always asks for kind 2.
    */
   public final ResourcePack getSheet(int kind, int sheetId) {
      switch(kind) {
      case 0:
      case 4:
      case 5:
         return mapData;
      case 2:
         return GameScreen.player.getPack(3, sheetId);
      default:
         return null;
      }
   }

   public TileMap(GameScreen game) {
   }

   /**
    * Loads only what is missing, so repeated calls reuse the packs already loaded. A load failure
    * is printed and leaves mapData null.
    */
   public static void loadResources() {
      try {
         if (mapData == null) {
            mapData = ResourcePack.load("mapdata", 0);
         }

         if (tileSheets == null) {
            tileSheets = new ResourcePack[12];
         }
      } catch (Exception e) {
         System.out.println("initMapBin error:mapdata");
      }

   }

   /**
    * Releases and nulls each pack so that a later loadResources loads them again.
    */
   public static void releaseResources() {
      if (mapData != null) {
         mapData.release();
         mapData = null;
      }

      if (tileSheets != null) {
         for(int i = 0; i < 12; ++i) {
            if (tileSheets[i] != null) {
               tileSheets[i].release();
               tileSheets[i] = null;
            }
         }
      }

   }

}
