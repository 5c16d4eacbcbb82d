/*
 * Starts the game host and, while a daemon watcher thread samples MainCanvas.state, asks it to
 * reach the menu; the test then expects the sequence 16, 5, 0, 2. Next it sends key presses to the
 * menu canvas and polls its private cursorIndex to check that the cursor moves and wraps. Finally
 * it checks that a key on the last row opens a dialog.
 */
package game;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import engine.core.ui.Dialogs;

public class StartTest {
   @Test
   public void splashLoadingTitleThenMenuWhoseCursorMovesAndWraps() throws Exception {
      Host.start();
      List<Integer> states = new ArrayList<>();
      Thread watcher = new Thread(() -> {
         while (states.size() < 4) {
            int state = MainCanvas.state;
            // Negative states are skipped, and a state is recorded only when it differs from the
            // last one recorded, so staying in one state adds one entry.
            if (state >= 0 && (states.isEmpty() || states.get(states.size() - 1) != state)) {
               states.add(state);
            }
            Thread.onSpinWait();
         }
      });
      // If the 60-second join times out, the watcher keeps spinning, but it cannot keep the JVM
      // alive, and the assertion sees fewer entries.
      watcher.setDaemon(true);
      watcher.start();
      Host.toMenu();
      watcher.join(60000);
      assertEquals(List.of(16, 5, 0, 2), states);

      MainCanvas menu = MainCanvas.board.canvas;
      Host.press(56);
      Host.await("the cursor on row 1", () -> (Integer) Host.field(menu, "cursorIndex") == 1);
      Host.press(Host.UP);
      Host.press(Host.UP);
      // From row 1, one UP gives row 0 and a second UP wraps to row 6, the last row.
      Host.await("the cursor wrapped to row 6", () -> (Integer) Host.field(menu, "cursorIndex") == 6);
      Host.press(Host.DOWN);
      Host.await("the cursor wrapped to row 0", () -> (Integer) Host.field(menu, "cursorIndex") == 0);
      // Row 6 asks whether to quit; "no" keeps the menu going.
      Host.press(Host.UP);
      Host.await("the cursor on row 6", () -> (Integer) Host.field(menu, "cursorIndex") == 6);
      Host.press(53);
      Host.await("the quit dialog", Dialogs::isOpen);
   }
}
