package framework.core.graphics.tile;

import framework.core.graphics.layer.LayerItem;
import engine.core.ui.Sprite;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

/**
 * A scrolling tile map with a depth-sorted list of items drawn between its tiles.
 *
 * Resources (UTF-8 text, '#' starts a comment that runs to the end of the line, tokens are
 * separated by white space):
 * - map {@code /map/<id>.txt}: cols rows, then cols * rows logic codes row by row ('.' = -1).
 * - tile set {@code /tileset/<id>.txt}: "sheet" and the sheet id, then one "code frame pass"
 *   triple per logic code, code '*' for every code not listed. A frame below 0 leaves the cell
 *   without a picture. The map takes its graphic layer from the tile set loaded before it.
 *
 * The view (screen rectangle) and the camera are static, so that items can convert their map
 * positions with toScreenX/toScreenY and isOnScreen without a reference to the layer.
 */
public abstract class TileLayer {
   /** The loaded map (null until loadMap). */
   public MapData info;
   /** Draw list: slots 0 to itemCount - 1, sorted by sortDrawables. */
   protected LayerItem[] items = new LayerItem[0];
   protected int itemCount;
   /** Next item to draw during paint. */
   protected int nextItem;

   private static int viewX;
   private static int viewY;
   private static int viewW = 240;
   private static int viewH = 320;
   private static int scrollX;
   private static int scrollY;
   /** Offsets of the current paint (screen shake). */
   static int offsetX;
   static int offsetY;

   private int targetX;
   private int targetY;
   /** Camera speed toward the scroll target in pixels per paint; 0 jumps at once. */
   private int scrollSpeed;
   private int frame;

   private int tileSheet = 12;
   private int[] setCodes = new int[0];
   private int[] setFrames = new int[0];
   private int[] setPasses = new int[0];
   private int defaultFrame = -1;
   private int defaultPass;

   public TileLayer() {
   }

   /**
    * Draws one cell whose top-left corner is at map pixel (x, y). mode 0 draws the tile only;
    * mode 1 first draws the items that lie above the tile's bottom edge; mode 2 first draws all
    * remaining items.
    */
   public abstract void paintTile(int x, int y, int cell, int mode);

   /** Animation frame of the layer; paint advances it by one. */
   public void setFrame(int frame) {
      this.frame = frame;
   }

   public void setViewport(int x, int y, int w, int h) {
      viewX = x;
      viewY = y;
      viewW = w;
      viewH = h;
   }

   public void loadTileset(int id) {
      Vector tokens = readTokens("/tileset/" + id + ".txt");
      int count = 0;
      for (int i = 2; i + 2 < tokens.size(); i += 3) {
         if (!tokens.elementAt(i).equals("*")) {
            ++count;
         }
      }
      this.tileSheet = Integer.parseInt((String) tokens.elementAt(1));
      this.setCodes = new int[count];
      this.setFrames = new int[count];
      this.setPasses = new int[count];
      this.defaultFrame = -1;
      this.defaultPass = 0;
      int n = 0;
      for (int i = 2; i + 2 < tokens.size(); i += 3) {
         String code = (String) tokens.elementAt(i);
         int frame = Integer.parseInt((String) tokens.elementAt(i + 1));
         int pass = Integer.parseInt((String) tokens.elementAt(i + 2));
         if (code.equals("*")) {
            this.defaultFrame = frame;
            this.defaultPass = pass;
         } else {
            this.setCodes[n] = Integer.parseInt(code);
            this.setFrames[n] = frame;
            this.setPasses[n] = pass;
            ++n;
         }
      }
   }

   public void loadMap(int id) {
      Vector tokens = readTokens("/map/" + id + ".txt");
      MapData map = new MapData(this);
      map.cols = Integer.parseInt((String) tokens.elementAt(0));
      map.rows = Integer.parseInt((String) tokens.elementAt(1));
      map.cellCount = map.cols * map.rows;
      map.tileW = 24;
      map.tileH = 24;
      map.tiles = new int[map.cellCount];
      map.cellVisible = new boolean[map.cellCount];
      map.cellSheets = new int[map.cellCount];
      map.cellCodes = new int[map.cellCount];
      for (int cell = 0; cell < map.cellCount; ++cell) {
         String token = (String) tokens.elementAt(2 + cell);
         int code = token.equals(".") ? -1 : Integer.parseInt(token);
         map.tiles[cell] = code;
         int frame = this.defaultFrame;
         int pass = this.defaultPass;
         for (int i = 0; i < this.setCodes.length; ++i) {
            if (this.setCodes[i] == code) {
               frame = this.setFrames[i];
               pass = this.setPasses[i];
               break;
            }
         }
         map.cellVisible[cell] = frame >= 0;
         map.cellSheets[cell] = frame >= 0 ? this.tileSheet : 12;
         map.cellCodes[cell] = frame >= 0 ? frame | pass << 10 : 0;
      }
      this.info = map;
      scrollX = 0;
      scrollY = 0;
      this.targetX = 0;
      this.targetY = 0;
   }

   /** Sets the camera target; the camera moves there at the scroll speed on each paint. */
   public void scrollToX(int x) {
      this.targetX = clampX(x);
      if (this.scrollSpeed <= 0) {
         scrollX = this.targetX;
      }
   }

   public void scrollToY(int y) {
      this.targetY = clampY(y);
      if (this.scrollSpeed <= 0) {
         scrollY = this.targetY;
      }
   }

   public void setScrollSpeed(int speed) {
      this.scrollSpeed = speed;
   }

   /** Puts map pixel (x, y) in the middle of the view at once (as far as the map allows). */
   public void centerOn(int x, int y) {
      scrollX = this.targetX = clampX(x - viewW / 2);
      scrollY = this.targetY = clampY(y - viewH / 2);
   }

   public void panX(int dx) {
      scrollX = this.targetX = clampX(scrollX + dx);
   }

   public void panY(int dy) {
      scrollY = this.targetY = clampY(scrollY + dy);
   }

   /** Map x shown at the left edge of the view. */
   public int getScrollX() {
      return scrollX;
   }

   public int getScrollY() {
      return scrollY;
   }

   /** Right edge of the scroll range: the map width, or the view width if the map is narrower. */
   public int getMaxScrollX() {
      return Math.max(this.getWidth(), viewW);
   }

   public int getMaxScrollY() {
      return Math.max(this.getHeight(), viewH);
   }

   /** Map width in pixels. */
   public int getWidth() {
      return this.info.cols * this.info.tileW;
   }

   /** Map height in pixels. */
   public int getHeight() {
      return this.info.rows * this.info.tileH;
   }

   /** Starts a new draw list of count empty slots. */
   public void setDrawableCount(int count) {
      if (this.items.length < count) {
         this.items = new LayerItem[Math.max(count, this.items.length * 2)];
      }
      for (int i = 0; i < this.items.length; ++i) {
         this.items[i] = null;
      }
      this.itemCount = count;
   }

   public void setDrawable(int index, LayerItem item) {
      this.items[index] = item;
   }

   /**
    * Sorts the draw list by getPixelY, ascending (equal depths keep their order), and moves empty
    * slots to the end, where they are dropped from the count.
    */
   public void sortDrawables() {
      int count = 0;
      for (int i = 0; i < this.itemCount; ++i) {
         LayerItem item = this.items[i];
         if (item != null) {
            int depth = item.getPixelY();
            int j = count;
            while (j > 0 && this.items[j - 1].getPixelY() > depth) {
               this.items[j] = this.items[j - 1];
               --j;
            }
            this.items[j] = item;
            ++count;
         }
      }
      for (int i = count; i < this.itemCount; ++i) {
         this.items[i] = null;
      }
      this.itemCount = count;
   }

   /**
    * Draws the visible part of the map offset by (dx, dy): first the cells of pass 0, then the
    * cells of pass 1 with the items between them by depth, then the cells of pass 2, the first of
    * which draws the items still left before itself (TileMap.paintTile); without one they are
    * drawn last.
    */
   public void paint(int dx, int dy) {
      offsetX = dx;
      offsetY = dy;
      scrollX = step(scrollX, this.targetX, this.scrollSpeed);
      scrollY = step(scrollY, this.targetY, this.scrollSpeed);
      this.setFrame(this.frame + 1);
      this.nextItem = 0;
      if (this.info != null) {
         this.walk(0, 0);
         this.walk(1, 1);
         this.walk(2, 2);
      }
      for (int i = this.nextItem; i < this.itemCount; ++i) {
         if (this.items[i] != null) {
            this.items[i].update();
         }
      }
      this.nextItem = this.itemCount;
   }

   /** Calls paintTile(mode) for every cell of the given pass in or next to the view, row by row. */
   void walk(int pass, int mode) {
      MapData map = this.info;
      int col0 = Math.max(0, (scrollX - offsetX) / map.tileW - 1);
      int col1 = Math.min(map.cols - 1, (scrollX - offsetX + viewW) / map.tileW + 1);
      int row0 = Math.max(0, (scrollY - offsetY) / map.tileH - 1);
      int row1 = Math.min(map.rows - 1, (scrollY - offsetY + viewH) / map.tileH + 1);
      for (int row = row0; row <= row1; ++row) {
         for (int col = col0; col <= col1; ++col) {
            int cell = row * map.cols + col;
            if ((map.cellCodes[cell] >> 10 & 3) == pass) {
               this.paintTile(col * map.tileW, row * map.tileH, cell, mode);
            }
         }
      }
   }

   /** Screen x of map x. */
   public static int toScreenX(int x) {
      return x - scrollX + viewX + offsetX;
   }

   /** Screen y of map y. */
   public static int toScreenY(int y) {
      return y - scrollY + viewY + offsetY;
   }

   /**
    * Whether a w x h box at map position (x, y) can show in the view. The box may hang from
    * (x, y) by any anchor, so it counts if it is within w (h) of the view on each side.
    */
   public static boolean isOnScreen(int x, int y, int w, int h) {
      return x + w > scrollX && x - w < scrollX + viewW && y + h > scrollY && y - h < scrollY + viewH;
   }

   private int clampX(int x) {
      return Math.max(0, Math.min(x, this.getWidth() - viewW));
   }

   private int clampY(int y) {
      return Math.max(0, Math.min(y, this.getHeight() - viewH));
   }

   private static int step(int from, int to, int speed) {
      if (speed <= 0 || Math.abs(to - from) <= speed) {
         return to;
      }
      return to > from ? from + speed : from - speed;
   }

   /** Reads a text resource and splits it into white-space separated tokens, without comments. */
   private Vector readTokens(String name) {
      InputStream in = this.getClass().getResourceAsStream(name);
      if (in == null) {
         throw new RuntimeException("cannot read " + name + ": not found");
      }
      Sprite table = new Sprite();
      table.load(new DataInputStream(in));
      StringBuffer lines = new StringBuffer();
      for (int row = 0; row < table.getCount(); ++row) {
         lines.append(table.getText(row)).append('\n');
      }
      String text = lines.toString();
      Vector tokens = new Vector();
      int start = -1;
      boolean comment = false;
      for (int i = 0; i <= text.length(); ++i) {
         char c = i < text.length() ? text.charAt(i) : '\n';
         if (comment) {
            comment = c != '\n';
         } else if (c == '#' || c <= ' ') {
            if (start >= 0) {
               tokens.addElement(text.substring(start, i));
               start = -1;
            }
            comment = c == '#';
         } else if (start < 0) {
            start = i;
         }
      }
      return tokens;
   }
}
