/*
 * Drives the main menu's quit dialog by key presses on one running game. The shared helper waits
 * until the menu is idle with its intro finished, puts the cursor on row 6, fires, and checks the
 * dialog's question and both button labels. Test a declines with the right soft key, then shows
 * that the menu still takes keys and the MIDlet is still current. Test b accepts with the left
 * soft key and waits for the emulator to drop the MIDlet, the game thread to end and Display2's
 * running flag to clear. Name order puts the declining test first, since accepting leaves no game
 * to drive.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import engine.core.ui.Dialogs;
import engine.core.ui.Display2;

/**
 * The main menu's last row, 退出游戏: "退出游戏？" 是/否. 否 goes on with the menu; 是 ends the MIDlet
 * (so it runs last).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuExitTest {
   static final int EXIT = 6;

   static void openExitDialog() throws Exception {
      MainCanvas menu = MainCanvas.board.canvas;
      Host.await("the menu rows in place", () -> MainCanvas.state == 2 && !(Boolean) Host.field(menu, "introPlaying"));
      // One UP press is expected to land on row 6, so the cursor must already be there or sit on
      // row 0 and wrap upward; from any other row the wait below would time out.
      if ((Integer) Host.field(menu, "cursorIndex") != EXIT) {
         Host.press(Host.UP);
         Host.await("the cursor on the exit row", () -> (Integer) Host.field(menu, "cursorIndex") == EXIT);
      }
      Host.press(53);
      Host.await("the quit dialog", Dialogs::isOpen);
      // Joining the text and both labels with spaces lets a single assertion check the question
      // and the 是/否 buttons together.
      assertEquals("退出游戏？ 是 否", Host.dialogText() + " " + Host.field(Dialogs.class, "okLabel") + " "
            + Host.field(Dialogs.class, "cancelLabel"));
   }

   @Test
   public void a_noClosesTheDialogAndTheMenuGoesOn() throws Exception {
      // Only this test starts the game; b_ relies on the menu a_ leaves behind.
      Host.toMenu();
      openExitDialog();
      Host.press(Host.RIGHT_SOFT);
      Host.await("the dialog closed", () -> !Dialogs.isOpen());
      assertEquals(2, MainCanvas.state);
      MainCanvas menu = MainCanvas.board.canvas;
      // DOWN from row 6 wrapping to row 0 proves the menu handles keys again once the dialog has
      // closed.
      Host.press(Host.DOWN);
      Host.await("the cursor wrapped to row 0", () -> (Integer) Host.field(menu, "cursorIndex") == 0);
      assertSame("the MIDlet still runs", STA.instance, MIDletBridge.getCurrentMIDlet());
   }

   @Test
   public void b_yesEndsTheMidlet() throws Exception {
      openExitDialog();
      // The thread is taken before the press, so its end can still be awaited after the MIDlet is
      // gone.
      Thread loop = Host.gameThread();
      Host.press(Host.LEFT_SOFT);
      Host.await("the emulator done with the MIDlet", () -> MIDletBridge.getMIDletContext(STA.instance) == null);
      Host.await("the game loop ended", () -> !loop.isAlive());
      assertFalse((Boolean) Host.field(Display2.class, "running"));
   }
}
