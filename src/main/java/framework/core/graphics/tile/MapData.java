package framework.core.graphics.tile;

/**
 * The map record of a TileLayer: the logic layer (tiles, read and written by the game) and the
 * graphic layer (cellVisible, cellSheets, cellCodes) that the layer draws. Both are row-major,
 * cell = row * cols + col.
 */
public class MapData {
   /** Map size in cells. */
   public int cols;
   public int rows;
   /** cols * rows. */
   public int cellCount;
   /** Tile size in pixels. */
   public int tileW;
   public int tileH;
   /** Logic code per cell (-1 empty ('.'), 1 breakable, 2 and 3 walls, ...). */
   public int[] tiles;
   /** Graphic layer: whether the cell has a tile picture. */
   public boolean[] cellVisible;
   /** Graphic layer: tile sheet id per cell (12 = no sheet, the cell is skipped). */
   public int[] cellSheets;
   /**
    * Graphic layer: frame in bits 0-9, depth pass in bits 10-11 (0 below the items, 1 sorted
    * with the items, 2 above them) and sprite transform in bits 12-14.
    */
   public int[] cellCodes;

   /** The layer that owns this record and paints its cells. */
   final TileLayer layer;

   MapData(TileLayer layer) {
      this.layer = layer;
   }

   /** Draws the visible tiles of all passes, offset by (dx, dy), without any items. */
   public void draw(int dx, int dy) {
      TileLayer.offsetX = dx;
      TileLayer.offsetY = dy;
      for (int pass = 0; pass < 3; ++pass) {
         this.layer.walk(pass, 0);
      }
   }
}
