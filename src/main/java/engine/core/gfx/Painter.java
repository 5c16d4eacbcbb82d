package engine.core.gfx;

import engine.core.ui.Display2;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Static image helpers that draw on Display2.g, and an outlined text helper.
 */
public final class Painter {
   private Painter() {
   }

   /**
    * Draws the rectangle (sx, sy, w, h) of img at (x, y). The rectangle is cut to the image, and
    * nothing is drawn when nothing of it is left.
    */
   public static void drawRegion(Image img, int x, int y, int sx, int sy, int w, int h, int anchor) {
      if (sx < 0) {
         w += sx;
         sx = 0;
      }
      if (sy < 0) {
         h += sy;
         sy = 0;
      }
      if (sx + w > img.getWidth()) {
         w = img.getWidth() - sx;
      }
      if (sy + h > img.getHeight()) {
         h = img.getHeight() - sy;
      }
      if (w <= 0 || h <= 0) {
         return;
      }
      Display2.g.drawRegion(img, sx, sy, w, h, Sprite.TRANS_NONE, x, y, anchor);
   }

   /**
    * Outlined text: four copies one pixel left, right, up and down in outlineRgb, then the text in
    * rgb.
    */
   public static void drawText(Graphics g, String s, int x, int y, int anchor, int rgb, int outlineRgb) {
      g.setColor(outlineRgb);
      g.drawString(s, x - 1, y, anchor);
      g.drawString(s, x + 1, y, anchor);
      g.drawString(s, x, y - 1, anchor);
      g.drawString(s, x, y + 1, anchor);
      g.setColor(rgb);
      g.drawString(s, x, y, anchor);
   }

   /**
    * Draws the whole image with a javax.microedition.lcdui.game.Sprite TRANS_* transform.
    */
   public static void drawTile(Image img, int x, int y, int anchor, int transform) {
      Display2.g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
   }
}
