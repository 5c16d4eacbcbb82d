package engine.core.res;

import engine.core.ui.Display2;
import engine.core.ui.Sprite;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import javax.microedition.lcdui.Image;

/**
 * A named pack: the resource folder /NAME/ holding raw streams /NAME/i.txt, images /NAME/i.png and
 * a frame sheet, /NAME/frames.txt (line k = frame k: "x y w h") cut from /NAME/sheet.png.
 * One frame is selected at a time; its picture is in {@link #image} and the draw methods draw it
 * on Display2.g.
 */
public class ResourcePack {
   /** The selected frame's picture (tinted when selected with setFrameTinted). */
   public Image image;
   private final String name;
   /** x, y, w, h of frame k at 4k; read from frames.txt on first use. */
   private int[] rects;
   private int frameCount;
   private Image sheet;
   private Image[] frames;
   private Hashtable tinted;
   private int frame;

   private ResourcePack(String name) {
      this.name = name;
   }

   /**
    * Opens pack NAME. n < 0 cuts every frame picture now (packs used for frame drawing); with
    * n >= 0 pictures are cut when a frame is first selected.
    */
   public static ResourcePack load(String name, int n) {
      ResourcePack pack = new ResourcePack(name);
      if (n < 0) {
         pack.reload();
      }
      return pack;
   }

   private InputStream resource(String file) {
      return this.getClass().getResourceAsStream("/" + this.name + "/" + file);
   }

   /** x, y, w, h of every frame; a pack without frames.txt has no frames. */
   private int[] rects() {
      if (this.rects == null) {
         this.readFrames();
      }
      return this.rects;
   }

   private void readFrames() {
      this.rects = new int[0];
      this.frameCount = 0;
      InputStream in = this.resource("frames.txt");
      if (in == null) {
         return;
      }
      Sprite table = new Sprite();
      table.load(new DataInputStream(in));
      int[] values = new int[64];
      int count = 0;
      for (int row = 0; row < table.getCount(); ++row) {
         String line = table.getText(row).trim();
         if (line.length() == 0) {
            continue;
         }
         int pos = 0;
         for (int k = 0; k < 4; ++k) {
            while (line.charAt(pos) == ' ' || line.charAt(pos) == '\t') {
               ++pos;
            }
            int stop = pos;
            while (stop < line.length() && line.charAt(stop) != ' ' && line.charAt(stop) != '\t') {
               ++stop;
            }
            if (count == values.length) {
               int[] grown = new int[values.length * 2];
               System.arraycopy(values, 0, grown, 0, count);
               values = grown;
            }
            values[count++] = Integer.parseInt(line.substring(pos, stop));
            pos = stop;
         }
      }
      this.rects = new int[count];
      System.arraycopy(values, 0, this.rects, 0, count);
      this.frameCount = count / 4;
   }

   /** Raw stream i: the bytes of /NAME/i.txt. */
   public DataInputStream getStream(int i) {
      InputStream in = this.resource(i + ".txt");
      if (in == null) {
         throw new RuntimeException("missing /" + this.name + "/" + i + ".txt");
      }
      return new DataInputStream(in);
   }

   /** Image entry i: /NAME/i.png. */
   public Image getImage(int i) {
      try {
         return Image.createImage("/" + this.name + "/" + i + ".png");
      } catch (IOException e) {
         throw new RuntimeException("missing /" + this.name + "/" + i + ".png");
      }
   }

   private Image sheetImage() {
      if (this.sheet == null) {
         try {
            this.sheet = Image.createImage("/" + this.name + "/sheet.png");
         } catch (IOException e) {
            throw new RuntimeException("missing /" + this.name + "/sheet.png");
         }
      }
      return this.sheet;
   }

   private Image framePicture(int k) {
      if (this.frames == null) {
         this.rects();
         this.frames = new Image[this.frameCount];
      }
      if (this.frames[k] == null) {
         int[] r = this.rects();
         int p = k << 2;
         this.frames[k] = Image.createImage(this.sheetImage(), r[p], r[p + 1], r[p + 2], r[p + 3], 0);
      }
      return this.frames[k];
   }

   /** Selects frame k and returns its picture. */
   public Image setFrame(int k) {
      this.frame = k;
      this.image = this.framePicture(k);
      return this.image;
   }

   /**
    * Selects frame k drawn with a tint and returns that picture. Tint -1 ((byte) 255) is the frame
    * as it is; any other value t scales the colour channels by (t &amp; 255) / 255 (100 dims).
    */
   public Image setFrameTinted(int k, byte tint) {
      if (tint == -1) {
         return this.setFrame(k);
      }
      this.frame = k;
      if (this.tinted == null) {
         this.tinted = new Hashtable();
      }
      Integer key = new Integer(k << 8 | tint & 255);
      Image picture = (Image) this.tinted.get(key);
      if (picture == null) {
         Image plain = this.framePicture(k);
         int w = plain.getWidth();
         int h = plain.getHeight();
         int[] argb = new int[w * h];
         plain.getRGB(argb, 0, w, 0, 0, w, h);
         int scale = tint & 255;
         for (int i = 0; i < argb.length; ++i) {
            int c = argb[i];
            argb[i] = c & 0xff000000 | ((c >> 16 & 255) * scale / 255) << 16 | ((c >> 8 & 255) * scale / 255) << 8 | (c & 255) * scale / 255;
         }
         picture = Image.createRGBImage(argb, w, h, true);
         this.tinted.put(key, picture);
      }
      this.image = picture;
      return picture;
   }

   public int currentFrame() {
      return this.frame;
   }

   public int frameWidth(int k) {
      return this.rects()[(k << 2) + 2];
   }

   public int frameHeight(int k) {
      return this.rects()[(k << 2) + 3];
   }

   /** Draws the selected frame at (x, y) with a Graphics anchor. */
   public void drawFrame(int x, int y, int anchor) {
      Display2.g.drawImage(this.image, x, y, anchor);
   }

   /** Draws the selected frame with a Sprite.TRANS_* transform. */
   public void drawFrameTransformed(int x, int y, int anchor, int transform) {
      Display2.g.drawRegion(this.image, 0, 0, this.image.getWidth(), this.image.getHeight(), transform, x, y, anchor);
   }

   /** Frees the sheet and the frame pictures; reload() or the next selection brings them back. */
   public void release() {
      this.sheet = null;
      this.frames = null;
      this.tinted = null;
      this.image = null;
   }

   /** Re-creates every frame picture. */
   public void reload() {
      this.rects();
      for (int k = 0; k < this.frameCount; ++k) {
         this.framePicture(k);
      }
   }

   /** Image source of the animation binding: the whole sheet picture. */
   public Image getSheetImage() {
      return this.sheetImage();
   }

   /** Frame data of the animation binding for action id: entry id's x, y, w, h in the sheet. */
   public int[] getFrameRect(int id) {
      int[] r = this.rects();
      int p = id << 2;
      return new int[]{r[p], r[p + 1], r[p + 2], r[p + 3]};
   }
}
