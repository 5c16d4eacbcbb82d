package framework.core.graphics.layer;

/**
 * An object drawn by a tile layer between its tiles. The layer keeps its items sorted by
 * getPixelY (ascending) and calls update() once per paint, at the depth given by getPixelY.
 */
public interface LayerItem {

   /** The item's depth: its bottom pixel row in map coordinates. */
   int getPixelY();

   /** Draws the item for this frame (and advances it, as the item sees fit). */
   void update();
}
