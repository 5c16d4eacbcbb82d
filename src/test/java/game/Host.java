package game;

import static org.junit.Assert.fail;

import java.util.function.BooleanSupplier;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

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
      java.util.Vector<?> events = (java.util.Vector<?>) field(engine.core.ui.Display2.class, "events");
      await("the key taken by the game loop", events::isEmpty);
   }

   /** Taps the touch screen. */
   static void tap() throws InterruptedException {
      display().pointerPressed(120, 160);
      display().pointerReleased(120, 160);
      java.util.Vector<?> events = (java.util.Vector<?>) field(engine.core.ui.Display2.class, "events");
      await("the tap taken by the game loop", events::isEmpty);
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
         Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
         java.lang.reflect.Field field = type.getDeclaredField(name);
         field.setAccessible(true);
         return field.get(owner instanceof Class ? null : owner);
      } catch (ReflectiveOperationException e) {
         throw new AssertionError(e);
      }
   }
}
