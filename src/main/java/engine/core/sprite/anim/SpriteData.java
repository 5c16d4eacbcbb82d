package engine.core.sprite.anim;

import engine.core.anim.api.SheetProvider;
import engine.core.res.ResourcePack;
import engine.core.ui.Display2;
import engine.core.ui.Sprite;
import java.io.DataInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Animation data file /NAME.txt (UTF-8). Each non-empty line not starting with '#' is one action:
 * "ACTION frame frame ...", each frame "kind,id,index,dx,dy,duration": the picture is frame
 * `index` of the pack the provider resolves for (kind, id), drawn with its top-left corner at
 * (dx, dy) from the reference point, for `duration` ticks. Kind -1 takes the sequence's bound
 * picture instead (see Logger.bindPicture).
 */
public class SpriteData {
   static final int FIELDS = 6;
   private final SheetProvider provider;
   /** actions[a] = FIELDS ints per frame; null when action a has no frames. */
   private int[][] actions;
   private int action;

   /** Loads /NAME.txt; n is the initial size of the action table. */
   public SpriteData(SheetProvider provider, String name, int n) {
      this.provider = provider;
      this.actions = new int[n > 0 ? n : 1][];
      InputStream in = this.getClass().getResourceAsStream("/" + name + ".txt");
      if (in == null) {
         throw new RuntimeException("missing /" + name + ".txt");
      }
      Sprite table = new Sprite();
      table.load(new DataInputStream(in));
      for (int row = 0; row < table.getCount(); ++row) {
         String line = table.getText(row).trim();
         if (line.length() > 0 && line.charAt(0) != '#') {
            this.parseAction(line);
         }
      }
   }

   private void parseAction(String line) {
      int[] values = new int[FIELDS * 8];
      int count = 0;
      int id = -1;
      int pos = 0;
      while (pos < line.length()) {
         char c = line.charAt(pos);
         if (c == ' ' || c == '\t' || c == ',') {
            ++pos;
            continue;
         }
         int stop = pos;
         while (stop < line.length() && (c = line.charAt(stop)) != ' ' && c != '\t' && c != ',') {
            ++stop;
         }
         int value = Integer.parseInt(line.substring(pos, stop));
         pos = stop;
         if (id < 0) {
            id = value;
         } else {
            if (count == values.length) {
               int[] grown = new int[values.length * 2];
               System.arraycopy(values, 0, grown, 0, count);
               values = grown;
            }
            values[count++] = value;
         }
      }
      if (id >= this.actions.length) {
         int[][] grown = new int[id + 1 > this.actions.length * 2 ? id + 1 : this.actions.length * 2][];
         System.arraycopy(this.actions, 0, grown, 0, this.actions.length);
         this.actions = grown;
      }
      int[] frames = new int[count - count % FIELDS];
      System.arraycopy(values, 0, frames, 0, frames.length);
      this.actions[id] = frames;
   }

   public void setAction(int action) {
      this.action = action;
   }

   /** Draws frame `frame` of the set action with (x, y) as reference point. */
   public void drawTile(int x, int y, int frame) {
      this.drawFrame(this.action, frame, x, y, 0, -1, null);
   }

   int frameCount(int action) {
      return action < this.actions.length && this.actions[action] != null ? this.actions[action].length / FIELDS : 0;
   }

   /** Field f of frame k of an action. */
   int field(int action, int k, int f) {
      return this.actions[action][k * FIELDS + f];
   }

   ResourcePack sheet(int action, int k) {
      return this.provider.getPicSheet(this.field(action, k, 0), this.field(action, k, 1));
   }

   /** Picture extent of frame k: the larger of its width and height. */
   int frameSize(int action, int k, Image bound) {
      int w;
      int h;
      if (this.field(action, k, 0) < 0) {
         w = bound.getWidth();
         h = bound.getHeight();
      } else {
         ResourcePack sheet = this.sheet(action, k);
         int index = this.field(action, k, 2);
         w = sheet.frameWidth(index);
         h = sheet.frameHeight(index);
      }
      return w > h ? w : h;
   }

   /**
    * Draws frame k of an action around the reference point (refX, refY): the frame box at
    * (dx, dy) and the picture are both turned by the Sprite.TRANS_* transform; tint as in
    * ResourcePack.setFrameTinted. Kind -1 frames draw the bound picture (nothing when unbound).
    */
   void drawFrame(int action, int k, int refX, int refY, int transform, int tint, Image bound) {
      Image picture;
      if (this.field(action, k, 0) < 0) {
         if (bound == null) {
            return;
         }
         picture = bound;
      } else {
         picture = this.sheet(action, k).setFrameTinted(this.field(action, k, 2), (byte) tint);
      }
      int w = picture.getWidth();
      int h = picture.getHeight();
      int dx = this.field(action, k, 3);
      int dy = this.field(action, k, 4);
      // Turn the box corners (dx, dy) and (dx + w, dy + h) about the reference point; the
      // picture's top-left corner is the smaller of the turned corners.
      int ax = turnX(transform, dx, dy);
      int ay = turnY(transform, dx, dy);
      int bx = turnX(transform, dx + w, dy + h);
      int by = turnY(transform, dx + w, dy + h);
      Display2.g.drawRegion(picture, 0, 0, w, h, transform, refX + (ax < bx ? ax : bx), refY + (ay < by ? ay : by), Graphics.TOP | Graphics.LEFT);
   }

   // Sprite.TRANS_*: 0 NONE, 1 MIRROR_ROT180, 2 MIRROR, 3 ROT180, 4 MIRROR_ROT270, 5 ROT90,
   // 6 ROT270, 7 MIRROR_ROT90 (rotations clockwise on screen, mirror first).
   private static int turnX(int transform, int x, int y) {
      switch (transform) {
         case 1:
            return x;
         case 2:
         case 3:
            return -x;
         case 4:
         case 6:
            return y;
         case 5:
         case 7:
            return -y;
         default:
            return x;
      }
   }

   private static int turnY(int transform, int x, int y) {
      switch (transform) {
         case 1:
         case 3:
            return -y;
         case 4:
         case 5:
            return x;
         case 6:
         case 7:
            return -x;
         default:
            return y;
      }
   }
}
