package engine.core.ui;

import engine.core.app.Lifecycle;
import game.Actor;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * One modal box at a time, drawn by render(g) at the end of every frame: a message box (closes
 * itself on OK, fire, a soft key or a tap, or after its frame count) or a confirm box (left soft /
 * fire / 5 confirms, right soft cancels; it stays up until the game dismisses it).
 */
public final class Dialogs {
   /** getResult() of a box that carries no result code (every message and confirm box). */
   private static final int NO_RESULT = -1;
   private static final int DEFAULT_RGB = 0x202020;
   private static final int DEFAULT_TEXT_RGB = 0xFFFFFF;

   /** Extras shown in the box; cleared when the box closes. */
   public static String title;
   public static String footer;
   public static String hint;
   public static Image icon;
   public static Actor popup;

   private static boolean open = false;
   private static boolean confirmBox = false;
   /** False until the first render after show, so the key that opened the box does not close it. */
   private static boolean armed = false;
   private static String message;
   private static String okLabel;
   private static String cancelLabel;
   private static int framesLeft = -1;
   private static boolean confirmed = false;
   private static boolean cancelled = false;
   private static int result = NO_RESULT;
   /** A number entered in the box; no box here takes a number, so it stays 0. */
   private static int value = 0;
   private static Lifecycle listener;

   private static Image skinFrame;
   private static Image skinMark;
   private static int skinRgb = DEFAULT_RGB;
   private static int skinAlpha = 100;
   private static int padX = 12;
   private static int padY = 12;
   private static int textRgb = DEFAULT_TEXT_RGB;

   private Dialogs() {
   }

   /**
    * Message box. frames > 0 closes it after that many frames; otherwise it stays until a key
    * closes it.
    */
   public static void show(String msg, int frames) {
      open(msg);
      confirmBox = false;
      framesLeft = frames > 0 ? frames : -1;
   }

   /**
    * Confirm box with the two soft-key labels.
    */
   public static void show(String msg, String ok, String cancel) {
      open(msg);
      confirmBox = true;
      okLabel = ok;
      cancelLabel = cancel;
      framesLeft = -1;
   }

   private static void open(String msg) {
      message = msg;
      open = true;
      armed = false;
      reset();
   }

   public static boolean isOpen() {
      return open;
   }

   public static boolean isConfirmed() {
      return confirmed;
   }

   public static boolean isCancelled() {
      return cancelled;
   }

   public static boolean hasResult() {
      return confirmed || cancelled;
   }

   /**
    * Closes the box, clears its result and extras and goes back to the default skin.
    */
   public static void dismiss() {
      open = false;
      message = null;
      reset();
      title = null;
      footer = null;
      hint = null;
      icon = null;
      popup = null;
      drawPanel(null, DEFAULT_RGB, 100, 12, 12, null);
      textRgb = DEFAULT_TEXT_RGB;
   }

   /**
    * Clears the result (confirmed, cancelled, result code).
    */
   public static void reset() {
      confirmed = false;
      cancelled = false;
      result = NO_RESULT;
   }

   public static int getResult() {
      return result;
   }

   /**
    * The button chosen in a confirm box: 0 the left (OK) one, 1 the right one, -1 none yet.
    */
   public static int getIndex() {
      return confirmed ? 0 : cancelled ? 1 : -1;
   }

   public static int getValue() {
      return value;
   }

   /**
    * l.onDialogResult() is called whenever a box closes itself.
    */
   public static void setListener(Lifecycle l) {
      listener = l;
   }

   /**
    * Skin of the next box: frame image (corners), fill colour, fill opacity in percent, text
    * padding, and a mark image drawn at the bottom right.
    */
   public static void drawPanel(Image frame, int rgb, int alpha, int px, int py, Image mark) {
      skinFrame = frame;
      skinRgb = rgb;
      skinAlpha = alpha;
      padX = px;
      padY = py;
      skinMark = mark;
   }

   /**
    * Text colour of the next box.
    */
   public static void setPanelColor(int rgb) {
      textRgb = rgb;
   }

   /**
    * Draws a box now: fill rgb at alpha percent opacity (100 = opaque), a one-pixel edge, and the
    * frame image (if any) in the four corners.
    */
   public static void drawDialogBox(Graphics g, Image frame, int rgb, int alpha, int x, int y, int w, int h) {
      if (w <= 0 || h <= 0) {
         return;
      }
      if (alpha >= 100) {
         g.setColor(rgb);
         g.fillRect(x, y, w, h);
      } else if (alpha > 0) {
         int[] row = new int[w];
         int argb = (alpha * 255 / 100) << 24 | rgb & 0xFFFFFF;
         for (int i = 0; i < w; ++i) {
            row[i] = argb;
         }
         for (int j = 0; j < h; ++j) {
            g.drawRGB(row, 0, w, x, y + j, w, 1, true);
         }
      }
      g.setColor(darker(rgb));
      g.drawRect(x, y, w - 1, h - 1);
      if (frame != null) {
         int cw = Math.min(frame.getWidth(), w / 2);
         int ch = Math.min(frame.getHeight(), h / 2);
         if (cw > 0 && ch > 0) {
            g.drawRegion(frame, 0, 0, cw, ch, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
            g.drawRegion(frame, 0, 0, cw, ch, Sprite.TRANS_MIRROR, x + w, y, Graphics.TOP | Graphics.RIGHT);
            g.drawRegion(frame, 0, 0, cw, ch, Sprite.TRANS_MIRROR_ROT180, x, y + h, Graphics.BOTTOM | Graphics.LEFT);
            g.drawRegion(frame, 0, 0, cw, ch, Sprite.TRANS_ROT180, x + w, y + h, Graphics.BOTTOM | Graphics.RIGHT);
         }
      }
   }

   /**
    * Reads this frame's key for an open box (from the frame after it opened), counts down a timed
    * message box, then draws the box. Called last in every frame.
    */
   public static void render(Graphics g) {
      if (!open) {
         return;
      }
      if (armed) {
         int key = Display2.keyCode;
         if (confirmBox) {
            if (!confirmed && !cancelled) {
               if (key == -6 || key == -5 || key == 53) {
                  confirmed = true;
               } else if (key == -7) {
                  cancelled = true;
               }
            }
         } else if (key == -6 || key == -5 || key == -7 || key == 53 || key == 1001) {
            close();
            return;
         }
      }
      armed = true;
      if (framesLeft > 0 && --framesLeft == 0) {
         close();
         return;
      }
      draw(g);
   }

   private static void close() {
      dismiss();
      if (listener != null) {
         listener.onDialogResult();
      }
   }

   private static void draw(Graphics g) {
      g.setClip(0, 0, 240, 320);
      int lineH = Display2.lineHeight;
      int w = 240 - 2 * padX;
      int textW = w - 2 * padX;
      String[] body = engine.core.ui.Sprite.wrapText(message, g.getFont(), textW, true);
      int iconH = icon != null ? icon.getHeight() + 4 : 0;
      int h = 2 * padY + body.length * lineH + iconH;
      if (title != null) {
         h += lineH + 4;
      }
      if (hint != null) {
         h += lineH;
      }
      if (footer != null) {
         h += lineH;
      }
      int x = padX;
      int y = (320 - h) / 2;
      drawDialogBox(g, skinFrame, skinRgb, skinAlpha, x, y, w, h);

      int ty = y + padY;
      g.setColor(textRgb);
      if (title != null) {
         g.drawString(title, 120, ty, Graphics.TOP | Graphics.HCENTER);
         ty += lineH + 4;
      }
      if (icon != null) {
         g.drawImage(icon, 120, ty, Graphics.TOP | Graphics.HCENTER);
         if (popup != null) {
            popup.renderAt(120, ty);
         }
         ty += iconH;
      }
      g.setColor(textRgb);
      for (int i = 0; i < body.length; ++i) {
         g.drawString(body[i], x + padX, ty, Graphics.TOP | Graphics.LEFT);
         ty += lineH;
      }
      if (hint != null) {
         g.drawString(hint, 120, ty, Graphics.TOP | Graphics.HCENTER);
         ty += lineH;
      }
      if (footer != null) {
         g.drawString(footer, 120, ty, Graphics.TOP | Graphics.HCENTER);
      }
      if (skinMark != null) {
         g.drawImage(skinMark, x + w - 2, y + h - 2, Graphics.BOTTOM | Graphics.RIGHT);
      }
      if (confirmBox) {
         g.setColor(0xFFFFFF);
         g.drawString(okLabel, 6, 301, Graphics.TOP | Graphics.LEFT);
         g.drawString(cancelLabel, 234, 301, Graphics.TOP | Graphics.RIGHT);
      }
   }

   private static int darker(int rgb) {
      return (rgb >> 1) & 0x7F7F7F;
   }
}
