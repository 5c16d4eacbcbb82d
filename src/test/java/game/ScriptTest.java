package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import engine.core.ui.Dialogs;
import se.krka.kahlua.vm.LuaState;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScriptTest {
   private static boolean hint(String name) {
      return (Boolean) Host.field(ScriptRunner.class, name);
   }

   /** Lets the game consume the command the Lua thread has handed over. */
   private static void consume(ScriptRunner runner) throws InterruptedException {
      Host.await("a command from Lua", () -> LuaState.getbNoRun() || LuaState.getbWait() || !LuaScriptRunner.isRunning());
      runner.update();
   }

   @Test
   public void a_commandsAreConsumedInOrderAndWaitHoldsUntilReleased() throws Exception {
      Host.toMenu();
      ScriptRunner runner = MainCanvas.board.hud;
      assertTrue(ScriptRunner.runScript("DO(4) DO(2, 3) wait() DO(17) DO(14)"));

      consume(runner);
      assertTrue("command 4 ran first", ScriptRunner.bombReady);
      consume(runner);
      consume(runner);
      assertFalse("command 17 waits behind the counting wait", ScriptRunner.showHintFlag);
      consume(runner);
      Host.await("the wait released", () -> LuaState.getbNoRun());
      consume(runner);
      assertTrue("command 17 ran once the wait was released", ScriptRunner.showHintFlag);
      consume(runner);
      assertFalse("command 14 ends the script", ScriptRunner.scriptRunning);
      Host.await("the Lua function returned", () -> !LuaScriptRunner.isRunning());
   }

   @Test
   public void b_theTutorialHintsAdvanceAsThePlayerMovesAndBombs() throws Exception {
      Host.press(53);
      Host.await("the level's task screen", () -> GameScreen.currentMode == 1 && GameScreen.uiManager.taskStarted);
      Host.press(53);
      Effects player = GameScreen.player;
      Host.await("the story panel open", () -> (Integer) Host.field(ScriptRunner.class, "scrollStep") > 5);
      Host.tap();
      Host.await("the move hint", () -> hint("showMoveHint"));

      Host.hold(Host.UP, "the player on cell 49", () -> Host.cell(player.col, player.row) == 49);
      Host.await("the bomb hint", () -> hint("showBombHint"));
      assertFalse(hint("showMoveHint"));

      Host.press(53);
      Host.await("the take-cover hint", () -> hint("showAvoidHint"));
      assertEquals(1, MainCanvas.board.selectedCount);
      Host.hold(Host.DOWN, "one step down", () -> player.row == 6);
      Host.hold(Host.RIGHT, "the player on cell 62", () -> Host.cell(player.col, player.row) == 62);
      Host.await("the bomb gone off", () -> MainCanvas.board.selectedCount == 0);

      Host.await("the item hint", () -> hint("showItemHint"));
      Host.hold(Host.DOWN, "row 9", () -> player.row == 9);
      Host.hold(Host.LEFT, "the player on the item", () -> Host.cell(player.col, player.row) == 91);
      Host.await("the item's message", Dialogs::isOpen);
      Host.press(Host.FIRE);
      Host.await("the tutorial script ended", () -> !LuaScriptRunner.isRunning());
      assertFalse(hint("showItemHint"));
      // The item's first-find message paused the clock; once it is closed the player walks on.
      Host.hold(Host.RIGHT, "the player walking again", () -> player.col == 5);
   }
}
