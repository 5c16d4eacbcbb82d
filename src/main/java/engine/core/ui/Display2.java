package engine.core.ui;

import engine.core.app.Lifecycle;
import game.LoadingScreen;
import game.MainCanvas;
import game.STA;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The game canvas and its frame loop, plus the static engine facade the game uses: the Graphics to
 * draw with, key state, saved-record slots, trig table and small maths helpers.
 *
 * Each frame: one queued key press (if any) becomes keyCode, then lifecycle.update(), then
 * lifecycle.paint(g) into an offscreen 240x320 buffer, then the buffer is shown, then the one-shot
 * key state is cleared and the thread sleeps for the rest of the frame time.
 */
public class Display2 extends Canvas implements Runnable {
   /** "No key" value of keyCode and heldKey. */
   private static final int NO_KEY = 268435455;
   /** Pseudo key code of a pointer press. */
   private static final int POINTER_KEY = 1001;
   private static final int WIDTH = 240;
   private static final int HEIGHT = 320;
   private static final String STORE_NAME = "zhadanr_v1a";

   /** The Graphics all game drawing goes to (the offscreen buffer's). */
   public static Graphics g;
   public static Font font = Font.getDefaultFont();
   public static int lineHeight = font.getHeight();
   /** Key pressed in this frame, NO_KEY when none. */
   public static int keyCode = NO_KEY;
   /** Key held down, NO_KEY when none. */
   public static int heldKey = NO_KEY;
   /** Non-zero when a key was pressed in this frame. */
   public static int pressedKeys = 0;
   /** Target frames per second. */
   public static int framesPerSecond = 20;

   private static Lifecycle lifecycle;
   private static Image buffer;
   private static volatile boolean running = true;
   private static boolean locked = false;
   /** Key events from the event thread: int[]{code, 1} for a press, int[]{code, 0} for a release. */
   private static final Vector events = new Vector();

   private static volatile boolean paused = false;
   private static volatile boolean resumeAllowed = false;

   private static final Random random = new Random();
   private static short[] sinTable;

   private static byte[] record;
   private static boolean recordLoaded = false;

   /**
    * A new canvas is a new start: the loop runs, nothing is paused or held, and the record bytes
    * are read from the store again on first use.
    */
   public Display2() {
      running = true;
      paused = false;
      resumeAllowed = false;
      locked = false;
      clearKeys();
      recordLoaded = false;
      this.setFullScreenMode(true);
      buffer = Image.createImage(WIDTH, HEIGHT);
      g = buffer.getGraphics();
      g.setFont(font);
      lifecycle = new MainCanvas(this);
   }

   public void run() {
      while (running) {
         long start = System.currentTimeMillis();
         takeKeys();
         if (paused) {
            LoadingScreen.drawPaused();
            if (resumeAllowed && keyCode == -6) {
               paused = false;
               resumeAllowed = false;
               lifecycle.resumeApp();
            }
         } else {
            g.setClip(0, 0, WIDTH, HEIGHT);
            try {
               lifecycle.update();
               lifecycle.paint(g);
            } catch (RuntimeException e) {
               // A frame that fails is dropped; the loop goes on with the next one.
               e.printStackTrace();
            }
         }

         // A frame that stopped the loop (the MIDlet ends) is not shown: once the host has taken
         // the MIDlet down, serviceRepaints would wait for a paint that never comes.
         if (running) {
            this.repaint();
            this.serviceRepaints();
         }
         keyCode = NO_KEY;
         pressedKeys = 0;

         long frameTime = 1000 / (framesPerSecond > 0 ? framesPerSecond : 20);
         long left = frameTime - (System.currentTimeMillis() - start);
         try {
            Thread.sleep(left > 1 ? left : 1);
         } catch (InterruptedException e) {
         }
      }
   }

   protected void paint(Graphics screen) {
      screen.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
   }

   /**
    * The host hid the canvas (or paused the MIDlet): the game pauses now, and frames show the pause
    * screen until the host shows the canvas again and the left soft key is pressed.
    */
   public void hideNotify() {
      resumeAllowed = false;
      if (lifecycle != null && !paused) {
         paused = true;
         lifecycle.pauseApp();
      }
   }

   /**
    * The host shows the canvas again: a paused game resumes on the next left soft key.
    */
   public void showNotify() {
      if (paused) {
         resumeAllowed = true;
      }
   }

   protected void keyPressed(int code) {
      queue(normalize(code), true);
   }

   protected void keyRepeated(int code) {
      queue(normalize(code), true);
   }

   protected void keyReleased(int code) {
      queue(normalize(code), false);
   }

   protected void pointerPressed(int x, int y) {
      queue(POINTER_KEY, true);
   }

   protected void pointerReleased(int x, int y) {
      queue(POINTER_KEY, false);
   }

   /**
    * Nokia codes, digits, '*' and '#' pass unchanged; other codes are mapped through their game
    * action.
    */
   private int normalize(int code) {
      if (code >= -7 && code <= -1 || code >= 48 && code <= 57 || code == 42 || code == 35) {
         return code;
      }
      int action;
      try {
         action = this.getGameAction(code);
      } catch (IllegalArgumentException e) {
         return code;
      }
      switch (action) {
         case UP:
            return -1;
         case DOWN:
            return -2;
         case LEFT:
            return -3;
         case RIGHT:
            return -4;
         case FIRE:
            return -5;
         default:
            return code;
      }
   }

   private static void queue(int code, boolean press) {
      synchronized (events) {
         events.addElement(new int[]{code, press ? 1 : 0});
      }
   }

   /**
    * Applies queued key events in order up to and including the first press, so each frame sees
    * at most one new press and no press is lost.
    */
   private static void takeKeys() {
      synchronized (events) {
         while (events.size() > 0) {
            int[] event = (int[]) events.elementAt(0);
            events.removeElementAt(0);
            if (event[1] == 0) {
               if (heldKey == event[0]) {
                  heldKey = NO_KEY;
               }
               locked = false;
            } else if (!locked) {
               keyCode = event[0];
               heldKey = event[0];
               pressedKeys = 1;
               return;
            }
         }
      }
   }

   /**
    * Drops this frame's key, the held key and queued key events.
    */
   static void clearKeys() {
      synchronized (events) {
         events.removeAllElements();
      }
      keyCode = NO_KEY;
      heldKey = NO_KEY;
      pressedKeys = 0;
   }

   // ---- record store -------------------------------------------------------------------------

   /**
    * Opens the record store and loads its saved bytes, once; later calls keep the loaded bytes.
    */
   public static void openRecord() {
      if (recordLoaded) {
         return;
      }
      recordLoaded = true;
      record = new byte[0];
      RecordStore store = null;
      try {
         store = RecordStore.openRecordStore(STORE_NAME, true);
         if (store.getNumRecords() > 0) {
            record = store.getRecord(1);
            if (record == null) {
               record = new byte[0];
            }
         }
      } catch (RecordStoreException e) {
         e.printStackTrace();
      } finally {
         closeStore(store);
      }
   }

   /**
    * id = (byteOffset << 4) | byteWidth; element index lives at byteOffset + index * byteWidth,
    * big-endian. Widths below 4 read unsigned. A slot never written reads 0.
    */
   public static int readInt(int id, int index) {
      openRecord();
      int width = id & 15;
      int pos = (id >> 4) + index * width;
      int value = 0;
      for (int i = 0; i < width; ++i) {
         int b = pos + i < record.length ? record[pos + i] & 255 : 0;
         value = value << 8 | b;
      }
      return value;
   }

   /**
    * Writes into the loaded bytes; commitRecord stores them.
    */
   public static void writeInt(int value, int id, int index) {
      openRecord();
      int width = id & 15;
      int pos = (id >> 4) + index * width;
      if (pos + width > record.length) {
         byte[] bigger = new byte[pos + width];
         System.arraycopy(record, 0, bigger, 0, record.length);
         record = bigger;
      }
      for (int i = width - 1; i >= 0; --i) {
         record[pos + i] = (byte) value;
         value >>= 8;
      }
   }

   public static void commitRecord() {
      openRecord();
      RecordStore store = null;
      try {
         store = RecordStore.openRecordStore(STORE_NAME, true);
         if (store.getNumRecords() > 0) {
            store.setRecord(1, record, 0, record.length);
         } else {
            store.addRecord(record, 0, record.length);
         }
      } catch (RecordStoreException e) {
         e.printStackTrace();
      } finally {
         closeStore(store);
      }
   }

   private static void closeStore(RecordStore store) {
      if (store != null) {
         try {
            store.closeRecordStore();
         } catch (RecordStoreException e) {
         }
      }
   }

   // ---- maths --------------------------------------------------------------------------------

   /**
    * Reads the sine table: 360 big-endian shorts, sin(d) * 1024 for d = 0..359.
    */
   public static void loadTriangleData(DataInputStream in) {
      short[] table = new short[360];
      try {
         for (int d = 0; d < 360; ++d) {
            table[d] = in.readShort();
         }
         in.close();
      } catch (IOException e) {
         e.printStackTrace();
      }
      sinTable = table;
   }

   /** sin(deg) * 1024, deg in 0..359. */
   public static int sin(int deg) {
      return sinTable[deg];
   }

   /** cos(deg) * 1024, deg in 0..359. */
   public static int cos(int deg) {
      return sinTable[(deg + 90) % 360];
   }

   /** Uniform in lo..hi inclusive. */
   public static int randomInt(int lo, int hi) {
      if (hi <= lo) {
         return lo;
      }
      return lo + (random.nextInt() >>> 1) % (hi - lo + 1);
   }

   public static boolean inRange(int v, int lo, int hi) {
      return v >= lo && v <= hi;
   }

   /** i + 1 within 0..n-1; past the end it wraps to 0 when wrap is set, else stays. */
   public static int nextIndex(int i, int n, boolean wrap) {
      if (i + 1 < n) {
         return i + 1;
      }
      return wrap ? 0 : n - 1;
   }

   /** i - 1 within 0..n-1; before the start it wraps to n - 1 when wrap is set, else stays. */
   public static int prevIndex(int i, int n, boolean wrap) {
      if (i > 0) {
         return i - 1;
      }
      return wrap ? n - 1 : 0;
   }

   // ---- screen and control -------------------------------------------------------------------

   public static void fillScreen(int rgb) {
      g.setColor(rgb);
      g.fillRect(0, 0, WIDTH, HEIGHT);
   }

   /**
    * Quits the application: stops the loop and sound, then tells the host the MIDlet is done.
    */
   public static void quitApp() {
      running = false;
      Device.stopSound();
      if (STA.instance != null) {
         STA.instance.notifyDestroyed();
      }
   }

   public static void setRunning(boolean run) {
      running = run;
   }

   /**
    * While locked, key presses are dropped; the next key release unlocks. Locking with no key held
    * only clears this frame's key.
    */
   public static void setLocked(boolean lock) {
      keyCode = NO_KEY;
      pressedKeys = 0;
      locked = lock && heldKey != NO_KEY;
   }

   /**
    * Starts over: clears all key state and the key lock, and sets the frame rate back to 20.
    */
   public static void reset() {
      clearKeys();
      locked = false;
      framesPerSecond = 20;
   }
}
