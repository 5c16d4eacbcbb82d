/*
 * Runs the Lua-driven script layer one command at a time, and then plays the tutorial that scripts
 * lead the player through. consume waits for the Lua thread to hand over a command, finish or
 * block in wait, then calls update once, so each call moves the game along by one step the test
 * can check. Test a checks the order of commands, the hold that wait puts on them, and the queue
 * for a script asked for while another's thread still runs. b and c follow the tutorial's hints,
 * its level-select and shop steps, and check that a restart on the same record store goes straight
 * to the level select.
 */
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
      // Reads a private static boolean of ScriptRunner by name through reflection.
      return (Boolean) Host.field(ScriptRunner.class, name);
   }

   /** The fairy's panel is up and reads keys. */
   private static boolean panelTakesKeys() {
      // A scrollStep above 5 marks the panel as fully up; before that, a key press would not reach
      // it.
      return ScriptRunner.scrolling && (Integer) Host.field(ScriptRunner.class, "scrollStep") > 5;
   }

   /** Lets the game consume the command the Lua thread has handed over. */
   private static void consume(ScriptRunner runner) throws InterruptedException {
      // The condition also holds once the thread has returned, so a consume after the last command
      // does not hang.
      Host.await("a command from Lua", () -> LuaState.getbNoRun() || LuaState.getbWait() || !LuaScriptRunner.isRunning());
      runner.update();
   }

   @Test
   public void a_commandsAreConsumedInOrderAndWaitHoldsUntilReleased() throws Exception {
      Host.toMenu();
      ScriptRunner runner = MainCanvas.board.hud;
      assertTrue(ScriptRunner.runScript("DO(4) DO(2, 3) wait() DO(17) DO(14)"));

      // The five consumes that follow take DO(4), DO(2, 3) and wait(), one each. The fourth runs
      // while the wait still holds, and command 17 goes through only after bNoRun shows the wait
      // released.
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

      // A script asked for while the Lua thread of another still runs (here after that one has
      // handed the game back with command 14) waits in the queue until the thread has returned.
      assertTrue(ScriptRunner.runScript("DO(14) DO(2, 2) wait()"));
      consume(runner);
      // runScript returns false when the script is only queued. The one update after the first
      // thread has returned is what starts it.
      assertFalse("queued", ScriptRunner.runScript("DO(1) DO(14)"));
      consume(runner);
      consume(runner);
      Host.await("the first script returned", () -> !LuaScriptRunner.isRunning());
      runner.update();
      assertTrue("the queued script started", ScriptRunner.scriptRunning);
      // At most five consumes are allowed, enough for DO(1) and DO(14), and the loop stops early
      // once the thread has returned.
      for (int i = 0; i < 5 && LuaScriptRunner.isRunning(); i++) {
         consume(runner);
      }
      assertFalse("it ran to its command 14", ScriptRunner.scriptRunning);
   }

   @Test
   public void b_theTutorialHintsAdvanceAsThePlayerMovesAndBombs() throws Exception {
      // Test a leaves the game at the menu, and this 5 leads to a level's task page.
      Host.press(53);
      Host.await("the level's task screen", () -> GameScreen.currentMode == 1 && GameScreen.uiManager.taskStarted);
      Host.press(53);
      Effects player = GameScreen.player;
      Host.await("the story panel open", () -> (Integer) Host.field(ScriptRunner.class, "scrollStep") > 5);
      Host.press(53);
      Host.await("the move hint", () -> hint("showMoveHint"));
      // The 5 that closed the panel must not also reach play as a bomb press.
      assertEquals("the 5 that closed the panel placed no bomb", 0, GameScreen.selectedCount);

      Host.hold(Host.UP, "the player on cell 49", () -> Host.cell(player.col, player.row) == 49);
      Host.await("the bomb hint", () -> hint("showBombHint"));
      assertFalse(hint("showMoveHint"));

      Host.press(53);
      Host.await("the take-cover hint", () -> hint("showAvoidHint"));
      // The bomb hint's 5 lays a bomb, and the hint then tells the player to take cover. The walk
      // down and right puts the player at cell 62, out of the blast.
      assertEquals(1, MainCanvas.board.selectedCount);
      Host.hold(Host.DOWN, "one step down", () -> player.row == 6);
      Host.hold(Host.RIGHT, "the player on cell 62", () -> Host.cell(player.col, player.row) == 62);
      Host.await("the bomb gone off", () -> MainCanvas.board.selectedCount == 0);

      Host.await("the item hint", () -> hint("showItemHint"));
      Host.hold(Host.DOWN, "row 9", () -> player.row == 9);
      Host.hold(Host.LEFT, "the player on the item", () -> Host.cell(player.col, player.row) == 91);
      Host.await("the item's message", Dialogs::isOpen);
      Host.press(Host.FIRE);
      Host.await("the tutorial's closing panel", ScriptTest::panelTakesKeys);
      // Finding the item moves the tutorial on to step 1.
      assertEquals("the tutorial's next step", 1, MainCanvas.levelIndex);
      Host.press(53);
      Host.await("the tutorial script ended", () -> !LuaScriptRunner.isRunning());
      assertFalse(hint("showItemHint"));
      // The item's first-find message paused the clock; once it is closed the player walks on.
      Host.hold(Host.RIGHT, "the player walking again", () -> player.col == 5);
   }

   @Test
   public void c_theTutorialGoesOnInTheLevelSelectAndTheShopAndARestartSkipsIt() throws Exception {
      // Host.breakCrates ends level 0. FIRE is pressed until the level select has been entered.
      Host.breakCrates();
      Host.await("the result of level 0", () -> GameScreen.currentMode == 11);
      Host.until("the level select", () -> Host.entered(8), Host.FIRE);
      // Level 2 flashes open, then the fairy's panel holds the level select's keys until 5 closes it.
      Host.await("the level select's panel", ScriptTest::panelTakesKeys);
      // The fairy's panel at the level select goes with tutorial step 5. RIGHT is sent while the
      // panel holds the keys.
      assertEquals(5, MainCanvas.levelIndex);
      Host.press(Host.RIGHT);
      assertEquals(1, Host.ui().levelCursor);
      Host.press(53);
      Host.await("the panel closed", () -> !ScriptRunner.scrolling);
      assertEquals(8, GameScreen.currentMode);
      // RIGHT then LEFT brings the cursor back to 1, which shows the level select reads keys again
      // once the panel is closed.
      Host.press(Host.RIGHT);
      Host.press(Host.LEFT);
      Host.await("the cursor moved back to level 2", () -> Host.ui().levelCursor == 1);
      Host.press(53);
      Host.await("level 2's task page", () -> GameScreen.currentMode == 1 && Host.ui().taskStarted);
      Host.until("play", () -> !Host.ui().taskStarted, 53);
      // Raising task 0 up to its target finishes level 2 without playing it.
      for (int i = 0; i < Host.ui().taskTargets[0]; i++) {
         Host.ui().advanceTasks(0);
      }
      Host.await("the result of level 2", () -> GameScreen.currentMode == 11);
      Host.until("the level select", () -> Host.entered(8), Host.FIRE);

      Host.await("the cursor on level 3", () -> GameScreen.currentMode == 8 && Host.ui().levelCursor == 2);
      Host.press(53);
      Host.await("level 3's task page", () -> GameScreen.currentMode == 1 && Host.ui().taskStarted);
      Host.press(53);
      // Level 3's script moves the tutorial to step 6 and shows the prompt to open the shop with
      // the right soft key. The key is sent only after the script has stopped.
      Host.await("the shop prompt", () -> "请按下右软键进入道具商店".equals(Host.field(ScriptRunner.class, "overlayText")));
      assertEquals(6, MainCanvas.levelIndex);
      Host.await("the camera back from the exit", () -> !ScriptRunner.scriptRunning);
      Host.press(Host.RIGHT_SOFT);
      Host.await("the item shop", () -> GameScreen.currentMode == 7);

      // The restarted game reads the saved tutorial step, so 开始游戏 goes straight to the level
      // select, mode 8.
      Host.Restarted game = Host.restartOnSameStore();
      game.until(53, 6);
      Host.await("开始游戏 opens the level select", () -> {
         try {
            return (Integer) game.get("game.GameScreen", "currentMode") == 8;
         } catch (Exception e) {
            throw new AssertionError(e);
         }
      });
   }
}
