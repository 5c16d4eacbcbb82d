package engine.core.sprite.anim;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Animation sequence: plays one action of a SpriteData, one tick per update(). The action loops;
 * isFinished() turns true once the last frame has run out and stays true until reset().
 */
public class Logger {
   private final SpriteData data;
   private final int action;
   private final int start;
   private int frame;
   private int tick;
   private boolean finished;
   /** Picture bound by bindPicture (drawn by kind -1 frames); its size is the sequence's cell. */
   private Image bound;
   private int cellWidth;
   private int cellHeight;
   private int x;
   private int y;
   private int anchor;
   private int transform;
   private int tint;

   public Logger(SpriteData data, int action, int start) {
      this.data = data;
      this.action = action;
      this.start = start;
      this.frame = start;
   }

   /**
    * Binds a pack's image source and the frame data for this action (ResourcePack.getSheetImage()
    * and getFrameRect(action)): the x, y, w, h region of the source becomes the bound picture.
    */
   public void bindPicture(Image source, int[] frameData) {
      this.bound = Image.createImage(source, frameData[0], frameData[1], frameData[2], frameData[3], 0);
      this.cellWidth = frameData[2];
      this.cellHeight = frameData[3];
   }

   /**
    * Draws the current frame. With anchor TOP|LEFT (x, y) is the reference point of the frame
    * offsets; other anchors place the bound cell (0x0 when unbound) at (x, y) and take its
    * top-left corner as reference point. transform is a Sprite.TRANS_* value, tint as in
    * ResourcePack.setFrameTinted (-1 = as drawn).
    */
   public void draw(int x, int y, int anchor, int transform, int tint) {
      if (this.data.frameCount(this.action) == 0) {
         return;
      }
      if ((anchor & Graphics.HCENTER) != 0) {
         x -= this.cellWidth / 2;
      } else if ((anchor & Graphics.RIGHT) != 0) {
         x -= this.cellWidth;
      }
      if ((anchor & Graphics.VCENTER) != 0) {
         y -= this.cellHeight / 2;
      } else if ((anchor & Graphics.BOTTOM) != 0) {
         y -= this.cellHeight;
      }
      this.data.drawFrame(this.action, this.frame, x, y, transform, tint, this.bound);
   }

   /** Stores the arguments of draw(int, int, int, int, int) for draw(). */
   public void setPosition(int x, int y, int anchor, int transform, int tint) {
      this.x = x;
      this.y = y;
      this.anchor = anchor;
      this.transform = transform;
      this.tint = tint;
   }

   public void draw() {
      this.draw(this.x, this.y, this.anchor, this.transform, this.tint);
   }

   /** Advances one tick; after the last frame's duration the action starts again at frame 0. */
   public void update() {
      int count = this.data.frameCount(this.action);
      if (count == 0) {
         return;
      }
      if (++this.tick >= this.data.field(this.action, this.frame, 5)) {
         this.tick = 0;
         if (++this.frame >= count) {
            this.frame = 0;
            this.finished = true;
         }
      }
   }

   public boolean isFinished() {
      return this.finished;
   }

   public int getFrameIndex() {
      return this.frame;
   }

   public int getFrameCount() {
      return this.data.frameCount(this.action);
   }

   /** Extent of the current frame's picture (larger of width and height), 0 without frames. */
   public int getSize() {
      if (this.data.frameCount(this.action) == 0) {
         return 0;
      }
      return this.data.frameSize(this.action, this.frame, this.bound);
   }

   /** Restarts at the start frame. */
   public void reset() {
      this.frame = this.start;
      this.tick = 0;
      this.finished = false;
   }
}
