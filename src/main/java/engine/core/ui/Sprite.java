package engine.core.ui;

import game.MainCanvas;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A text table (one record per line of a UTF-8 text resource) that can also lay one record out
 * as a paged text box; plus static text helpers that draw on Display2.g.
 */
public class Sprite {
   private static Font textFont = Display2.font;
   private static Font boldFont = boldOf(Display2.font);

   /** Height of the text box in pixels, set by setSize. */
   public int columns;
   private int boxWidth;
   private String[] records = new String[0];
   /** Lines of the record laid out by setIndex, or null before any layout. */
   private String[] lines;
   private int color = 0;
   private int align = 0;

   public Sprite() {
   }

   /**
    * Reads the whole stream as UTF-8 text; each line is one record. A final line break does not
    * start an empty record. A read error leaves the records read so far.
    */
   public void load(DataInputStream in) {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      String text;
      try {
         byte[] chunk = new byte[1024];
         int n;
         while ((n = in.read(chunk)) > 0) {
            bytes.write(chunk, 0, n);
         }
      } catch (IOException e) {
         e.printStackTrace();
      }
      try {
         text = new String(bytes.toByteArray(), "UTF-8");
      } catch (IOException e) {
         text = new String(bytes.toByteArray());
      }
      if (text.length() > 0 && text.charAt(0) == '\uFEFF') {
         text = text.substring(1);
      }
      Vector list = new Vector();
      int start = 0;
      while (start < text.length()) {
         int end = text.indexOf('\n', start);
         if (end < 0) {
            end = text.length();
         }
         String line = text.substring(start, end);
         if (line.endsWith("\r")) {
            line = line.substring(0, line.length() - 1);
         }
         list.addElement(line);
         start = end + 1;
      }
      this.records = new String[list.size()];
      list.copyInto(this.records);
      this.lines = null;
   }

   public String getText(int i) {
      return this.records[i];
   }

   /**
    * The number of records, or after setIndex the number of laid-out lines.
    */
   public int getCount() {
      return this.lines != null ? this.lines.length : this.records.length;
   }

   public void setSize(int w, int h) {
      this.boxWidth = w;
      this.columns = h;
   }

   /**
    * Wraps record i to the box width; getCount then gives its line count.
    */
   public void setIndex(int i) {
      this.lines = wrapText(this.records[i], null, this.boxWidth, true);
   }

   /**
    * Line pitch in pixels: the height of the plain or bold text font plus leading.
    */
   public static int calcRows(boolean bold, int leading) {
      return (bold ? boldFont : textFont).getHeight() + leading;
   }

   /**
    * Draws page MainCanvas.pageIndex (1-based) of the laid-out lines, one line every
    * calcRows(bold, leading) pixels, as many lines as fit the box height.
    */
   public void drawLines(int x, int y, int anchor, boolean bold, int leading) {
      String[] shown = this.lines != null ? this.lines : this.records;
      int pitch = calcRows(bold, leading);
      int perPage = this.columns / pitch;
      int first = (MainCanvas.pageIndex - 1) * perPage;
      if (this.align != 0) {
         anchor = anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE) | horizontal(this.align);
      }
      Graphics g = Display2.g;
      Font old = g.getFont();
      g.setFont(bold ? boldFont : textFont);
      g.setColor(this.color);
      for (int k = 0; k < perPage && first + k < shown.length; ++k) {
         if (first + k >= 0) {
            g.drawString(shown[first + k], x, y + k * pitch, anchor);
         }
      }
      g.setFont(old);
   }

   public void setColor(int rgb) {
      this.color = rgb;
   }

   /**
    * Horizontal alignment of the lines drawLines draws (Graphics HCENTER or RIGHT bit; 0 keeps the
    * anchor given to drawLines).
    */
   public void setAlign(int align) {
      this.align = align;
   }

   /**
    * Draws the marks a and/or b in the text colour, ending at x (b rightmost).
    */
   public void drawText(int x, int y, String a, String b, boolean showA, boolean showB) {
      Graphics g = Display2.g;
      g.setColor(this.color);
      int right = x;
      if (showB) {
         g.drawString(b, right, y, Graphics.TOP | Graphics.RIGHT);
         right -= g.getFont().stringWidth(b);
      }
      if (showA) {
         g.drawString(a, right, y, Graphics.TOP | Graphics.RIGHT);
      }
   }

   /**
    * Draws s in the current Display2.g colour and font. With lines set, each '\n' starts a new
    * line one font height lower.
    */
   public static void drawText(String s, int x, int y, int anchor, boolean lines) {
      Graphics g = Display2.g;
      if (!lines || s.indexOf('\n') < 0) {
         g.drawString(s, x, y, anchor);
         return;
      }
      int pitch = g.getFont().getHeight();
      int start = 0;
      for (int row = 0; start <= s.length(); ++row) {
         int end = s.indexOf('\n', start);
         if (end < 0) {
            end = s.length();
         }
         g.drawString(s.substring(start, end), x, y + row * pitch, anchor);
         start = end + 1;
      }
   }

   /**
    * Splits s at every sep. A trailing sep does not add an empty last field.
    */
   public static String[] split(String s, String sep) {
      Vector parts = new Vector();
      int start = 0;
      while (start < s.length()) {
         int end = s.indexOf(sep, start);
         if (end < 0) {
            end = s.length();
         }
         parts.addElement(s.substring(start, end));
         start = end + sep.length();
      }
      String[] result = new String[parts.size()];
      parts.copyInto(result);
      return result;
   }

   /**
    * Breaks s into lines no wider than width pixels in font f (null: the text font), breaking
    * between any two characters. With lines set, '\n' also ends a line.
    */
   public static String[] wrapText(String s, Font f, int width, boolean lines) {
      if (f == null) {
         f = textFont;
      }
      Vector out = new Vector();
      int start = 0;
      int lineWidth = 0;
      for (int i = 0; i < s.length(); ++i) {
         char c = s.charAt(i);
         if (c == '\n' && lines) {
            out.addElement(s.substring(start, i));
            start = i + 1;
            lineWidth = 0;
            continue;
         }
         int w = f.charWidth(c);
         if (lineWidth + w > width && i > start) {
            out.addElement(s.substring(start, i));
            start = i;
            lineWidth = 0;
         }
         lineWidth += w;
      }
      if (start < s.length()) {
         out.addElement(s.substring(start));
      }
      String[] result = new String[out.size()];
      out.copyInto(result);
      return result;
   }

   /**
    * Takes the text fonts from Display2.font again.
    */
   public static void resetAll() {
      textFont = Display2.font;
      boldFont = boldOf(Display2.font);
   }

   private static Font boldOf(Font f) {
      return Font.getFont(f.getFace(), f.getStyle() | Font.STYLE_BOLD, f.getSize());
   }

   private static int horizontal(int align) {
      if ((align & Graphics.HCENTER) != 0) {
         return Graphics.HCENTER;
      }
      return (align & Graphics.RIGHT) != 0 ? Graphics.RIGHT : Graphics.LEFT;
   }
}
