package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.function.BooleanSupplier;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;

import engine.core.ui.Dialogs;
import engine.core.ui.Display2;
import st.Stage;

/**
 * Runs the MIDlet in MicroEmulator, headless and in this JVM (each test class gets its own JVM), and
 * drives it as a user would: keys go through the emulator's display to the game's canvas.
 */
final class Host {
   static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

   private Host() {
   }

   /** Starts the MIDlet once; returns when its canvas is up. */
   static synchronized void start() throws Exception {
      if (STA.instance == null) {
         System.setProperty("java.awt.headless", "true");
         org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "game.STA"});
      }
      await("the canvas", () -> MainCanvas.board != null);
   }

   /** Starts the MIDlet and goes through splash (sound on), loading and title to the main menu. */
   static void toMenu() throws Exception {
      start();
      await("the splash prompt", () -> MainCanvas.state == 16);
      until("the loading screen", () -> MainCanvas.state == 5, LEFT_SOFT);
      await("the title", () -> MainCanvas.state == 0);
      until("the main menu", () -> MainCanvas.state == 2, 53);
      await("the menu rows in place", () -> !(Boolean) field(MainCanvas.board.canvas, "introPlaying"));
   }

   private static DisplayAccess display() {
      return MIDletBridge.getMIDletAccess(STA.instance).getDisplayAccess();
   }

   /** Presses and releases a key; returns once a frame has taken the press and the next the release. */
   static void press(int key) throws InterruptedException {
      display().keyPressed(key);
      display().keyReleased(key);
      taken("the key");
   }

   private static void taken(String what) throws InterruptedException {
      java.util.Vector<?> events = (java.util.Vector<?>) field(Display2.class, "events");
      await(what + " taken by the game loop", events::isEmpty);
   }

   /** Holds a key down until the condition holds. */
   static void hold(int key, String what, BooleanSupplier condition) throws InterruptedException {
      display().keyPressed(key);
      try {
         await(what, condition);
      } finally {
         display().keyReleased(key);
      }
   }

   /** Presses the key again and again until the condition holds (a screen may still be sliding in). */
   static void until(String what, BooleanSupplier condition, int key) throws InterruptedException {
      for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
         press(key);
         Thread.sleep(100);
      }
      await(what, condition);
   }

   /** Waits, with a generous bound, until the condition holds. */
   static void await(String what, BooleanSupplier condition) throws InterruptedException {
      for (int i = 0; i < 6000; i++) {
         if (condition.getAsBoolean()) {
            return;
         }
         Thread.sleep(10);
      }
      fail("timed out waiting for " + what);
   }

   /** Reads a field the game keeps private (a screen's cursor, say); owner is a Class for a static. */
   static Object field(Object owner, String name) {
      try {
         return declared(owner, name).get(owner instanceof Class ? null : owner);
      } catch (ReflectiveOperationException e) {
         throw new AssertionError(e);
      }
   }

   /** Sets a field the game keeps private; owner is a Class for a static. */
   static void setField(Object owner, String name, Object value) {
      try {
         declared(owner, name).set(owner instanceof Class ? null : owner, value);
      } catch (ReflectiveOperationException e) {
         throw new AssertionError(e);
      }
   }

   private static java.lang.reflect.Field declared(Object owner, String name) throws NoSuchFieldException {
      Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
      java.lang.reflect.Field field = type.getDeclaredField(name);
      field.setAccessible(true);
      return field;
   }

   /**
    * Loads the game's classes afresh (as a phone does when the MIDlet starts again), sharing the
    * emulator, its record store and the MIDP classes with this JVM.
    */
   private static final class FreshClasses extends URLClassLoader {
      FreshClasses() {
         super(new URL[] {STA.class.getProtectionDomain().getCodeSource().getLocation()}, STA.class.getClassLoader());
      }

      protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
         synchronized (getClassLoadingLock(name)) {
            Class<?> type = findLoadedClass(name);
            if (type == null) {
               try {
                  type = findClass(name);
               } catch (ClassNotFoundException e) {
                  type = super.loadClass(name, false);
               }
            }
            if (resolve) {
               resolveClass(type);
            }
            return type;
         }
      }
   }

   /** The MIDlet started again; its game classes are read through reflection. */
   static final class Restarted {
      final ClassLoader classes = new FreshClasses();
      MIDlet midlet;

      Object get(String type, String name) throws Exception {
         return Host.field(classes.loadClass(type), name);
      }

      int state() {
         try {
            return (Integer) get("game.MainCanvas", "state");
         } catch (Exception e) {
            throw new AssertionError(e);
         }
      }

      void press(int key) throws InterruptedException {
         DisplayAccess display = MIDletBridge.getMIDletAccess(this.midlet).getDisplayAccess();
         display.keyPressed(key);
         Thread.sleep(30);
         display.keyReleased(key);
         Thread.sleep(30);
      }

      /** Presses the key until the game reaches the state (a screen may still be sliding in). */
      void until(int key, int state) throws InterruptedException {
         for (int i = 0; i < 200 && this.state() != state; i++) {
            this.press(key);
            Thread.sleep(150);
         }
         assertEquals(state, this.state());
      }
   }

   /**
    * The game loop stops through the game's own call, then the host ends the MIDlet (the game's own
    * order when it quits: a frame in serviceRepaints when the host ends it would wait forever); then
    * the host starts the MIDlet again, with its classes loaded afresh, on the same record store, and
    * the player goes through the sound prompt and the loading screen to the main menu.
    */
   static Restarted restartOnSameStore() throws Exception {
      Common emulator = (Common) MIDletBridge.getMicroEmulator();
      RecordStoreManager store = emulator.getRecordStoreManager();
      Thread loop = Host.gameThread();
      Display2.setRunning(false);
      loop.join(60000);
      assertFalse("the old game loop ended", loop.isAlive());
      MIDletBridge.getMIDletAccess(STA.instance).destroyApp(true);
      Restarted game = new Restarted();
      Method start = Common.class.getDeclaredMethod("startMidlet", Class.class, MIDletAccess.class);
      start.setAccessible(true);
      start.invoke(emulator, game.classes.loadClass("game.STA"), null);
      game.midlet = (MIDlet) game.get("game.STA", "instance");
      assertTrue(game.midlet != null && game.midlet.getClass() != STA.class);
      assertSame(store, emulator.getRecordStoreManager());
      Host.await("the splash prompt", () -> game.state() == 16);
      game.until(Host.LEFT_SOFT, 5);
      Host.await("the title", () -> game.state() == 0);
      game.until(53, 2);
      return game;
   }

   /** The level's task, menu and shop panel. */
   static Stage ui() {
      return GameScreen.uiManager;
   }

   /** The open dialog's text; null while no dialog is open. */
   static String dialogText() {
      return Dialogs.isOpen() ? (String) field(Dialogs.class, "message") : null;
   }

   /** The mode is current or requested (switched to at the start of the next frame). */
   static boolean entered(int mode) {
      return (Integer) field(MainCanvas.board, "pendingMode") == mode || GameScreen.currentMode == mode;
   }

   /** Breaks as many of the level's crates as its crate task asks for. */
   static void breakCrates() {
      int[] tiles = MainCanvas.board.mapView.info.tiles;
      for (int cell = 0, broken = 0; broken < ui().taskTargets[0]; cell++) {
         if (tiles[cell] == 1) {
            // What a blast (bomb ray or laser) calls on the first crate it reaches.
            MainCanvas.board.placeRandomTile(cell);
            broken++;
         }
      }
   }

   /** The index in the level's cell arrays of the cell at (col, row), counted from 1 as the player's. */
   static int cell(int col, int row) {
      return (row - 1) * MainCanvas.board.mapView.info.cols + col - 1;
   }

   /** The thread running Display2's frame loop. */
   static Thread gameThread() {
      for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
         for (StackTraceElement frame : e.getValue()) {
            if (frame.getClassName().equals(Display2.class.getName()) && frame.getMethodName().equals("run")) {
               return e.getKey();
            }
         }
      }
      throw new AssertionError("no game loop running");
   }
}
