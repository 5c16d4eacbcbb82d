/*
 * Plays the running game through key presses and its static state, one game shared by all tests.
 * The tests run in name order: a walks the level select into level 1-1, b to h move, bomb, lay
 * traps, use skills and lose lives there, and z loads every level. Each test starts where the one
 * before left the player, the traps, the shield and the trap or bomb mode. The helpers read the
 * player and map through static fields, wait on conditions with Host.await, and spawn enemies into
 * BulletManager.playerBullets, whose slots also serve as the list of live enemies.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.function.BooleanSupplier;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import engine.core.ui.Dialogs;
import engine.core.ui.Display2;
import st.Stage;

/**
 * Play on level 1-1 (levelId 0, no enemies of its own, so every enemy here is one the
 * test spawns through the game's spawning call), reached through the level select as a returning
 * player whose saved store says: tutorial over (step 7), levels 0 to 2 open, fire 2, shop enabled,
 * 500 星之碎片. Plus a load of every shipped level.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
   private static final int STAND = Effects.stateStand;

   private static GameScreen board() {
      return MainCanvas.board;
   }

   private static Effects player() {
      return GameScreen.player;
   }

   private static int tile(int col, int row) {
      return Effects.getCellType(col, row);
   }

   /**
    * The lambda calls player() on each check, so it reads whatever GameScreen.player is when
    * polled. It is true only once the move has ended in the stand state, not while the player is
    * passing through the cell.
    */
   private static BooleanSupplier standingAt(int col, int row) {
      return () -> player().col == col && player().row == row && Effects.state == STAND;
   }

   /** The message the HUD last raised (skills), cleared first so a repeated message is seen anew. */
   private static String hudText() {
      return (String) Host.field(board().hud, "textToShow");
   }

   private static void clearHudText() {
      // Clearing to null lets an equals check tell a newly raised message from the same text left
      // over from an earlier press.
      Host.setField(board().hud, "textToShow", null);
   }

   /** Spawns an enemy through the call the map's spawners use; it takes the first free slot. */
   private static Enemy spawnEnemy(int type, int col, int row) {
      // The index of the first empty slot is taken before the spawn, because the spawned enemy
      // lands there. If every slot is filled, the scan runs past the array's end and throws.
      int slot = 0;
      while (BulletManager.playerBullets[slot] != null) {
         slot++;
      }
      BulletManager.addPlayerBullet(type, col, row);
      return BulletManager.playerBullets[slot];
   }

   private static Enemy enemyAt(int col, int row) {
      // Returns the first live enemy on the cell, or null when the cell has none.
      for (Enemy enemy : BulletManager.playerBullets) {
         if (enemy != null && enemy.tileX == col && enemy.tileY == row) {
            return enemy;
         }
      }
      return null;
   }

   @Test
   public void a_levelSelectShowsLocksThenLoadsTheChosenLevelIntoPlay() throws Exception {
      Host.start();
      Host.await("the splash prompt", () -> MainCanvas.state == 16);
      // These writes set the returning player's save, and commitRecord stores them before
      // Host.toMenu brings up the menu.
      Display2.writeInt(7, 65, 0);
      Display2.writeInt(2, 49, 0);
      Display2.writeInt(2, 2482, 0);
      Display2.writeInt(1, 2769, 0);
      Display2.writeInt(500, 2852, 0);
      Display2.commitRecord();
      Host.toMenu();
      MainCanvas menu = MainCanvas.board.canvas;
      Host.press(53);
      Host.await("the world select", () -> MainCanvas.state == 6 && GameScreen.currentMode == 8);
      Stage ui = Host.ui();
      // The slide flag is private, so it is read by reflection. Presses are sent only after the
      // slide has settled.
      BooleanSupplier settled = () -> (Boolean) Host.field(ui, "slideSettled");
      Host.await("the worlds slid in", () -> ui.worldIndex == 0 && settled.getAsBoolean());
      Host.press(Host.RIGHT_SOFT);
      // The next 5 is pressed only once the menu's intro has stopped, not just when state 2 is
      // reached.
      Host.await("back in the main menu", () -> MainCanvas.state == 2 && !(Boolean) Host.field(menu, "introPlaying"));
      Host.press(53);
      Host.await("the world select again", () -> MainCanvas.state == 6 && GameScreen.currentMode == 8);
      Host.await("the worlds slid in", () -> ui.worldIndex == 0 && settled.getAsBoolean());
      Host.press(Host.RIGHT);
      Host.await("world 2", () -> ui.worldIndex == 1 && settled.getAsBoolean());
      Host.press(53);
      Host.await("world 2 refused", Dialogs::isOpen);
      assertEquals("场景未解锁", Host.dialogText());
      Host.press(53);
      Host.await("the message closed", () -> !Dialogs.isOpen());
      Host.press(Host.LEFT);
      Host.await("world 1", () -> ui.worldIndex == 0 && settled.getAsBoolean());
      Host.press(53);
      Host.await("the level row", () -> ui.exitPending);
      Host.press(Host.RIGHT_SOFT);
      Host.await("back to the worlds", () -> !ui.exitPending);
      Host.press(53);
      Host.await("the level row", () -> ui.exitPending);
      // Three steps from level 1-1 put the cursor on index 3, level 1-4. It is shut because only
      // levels 0 to 2 are open.
      for (int i = 0; i < 3; i++) {
         Host.press(Host.RIGHT);
      }
      Host.await("the cursor on level 1-4", () -> ui.levelCursor == 3);
      Host.press(53);
      Host.await("level 1-4 refused", Dialogs::isOpen);
      assertEquals("关卡未开启", Host.dialogText());
      Host.press(53);
      Host.await("the message closed", () -> !Dialogs.isOpen());
      // Three more steps go 3 to 4, 5, then 0, so the level row wraps after six entries.
      for (int i = 0; i < 3; i++) {
         Host.press(Host.RIGHT);
      }
      Host.await("the cursor wrapped to level 1-1", () -> ui.levelCursor == 0);
      Host.press(53);
      Host.await("the loading page", () -> GameScreen.currentMode == 2);
      Host.await("play", () -> GameScreen.currentMode == 1);

      // These pin the loaded level: an 11 by 13 map, tile 98 under the player's start at (6,7),
      // one task of type 1 with target 7, 599 on the clock, 3 lives and a step limit of 2.
      assertEquals(0, GameScreen.levelId);
      assertEquals(11, board().mapView.info.cols);
      assertEquals(13, board().mapView.info.rows);
      assertEquals(98, tile(6, 7));
      assertEquals(6, player().col);
      assertEquals(7, player().row);
      assertEquals(6, SpritePool.count);
      assertEquals(1, ui.taskTypes[0]);
      assertEquals(7, ui.taskTargets[0]);
      assertEquals(599, ui.timeLeft);
      assertEquals(3, GameScreen.lives);
      assertEquals(2, GridUnit.getStepLimit());
      assertTrue("the level's tasks page", ui.taskStarted);
      // Key 5 closes the task page that opens the level. Play resumes once the player stands on
      // its start cell.
      Host.press(53);
      Host.await("the player on its start cell", standingAt(6, 7));
   }

   @Test
   public void b_walkingStopsAtCratesAndTheViewFollows() throws Exception {
      TileMap view = board().mapView;
      // With the player on column 6 the view starts scrolled to 12. It reaches 24 at the right
      // edge and 0 at the left edge.
      assertEquals(12, view.getScrollX());
      Host.hold(Host.RIGHT, "the player stopped by the crate at (10,7)", standingAt(9, 7));
      assertEquals("the view at the map's right edge", 24, view.getScrollX());
      Host.hold(52, "the player stopped by the crate at (2,7)", standingAt(3, 7));
      assertEquals("the view at the map's left edge", 0, view.getScrollX());
      // Keys 4 and 8 walk left and down. The facing asserted next is the one set by that last
      // move.
      Host.hold(56, "the player stopped by the pillar at (3,11)", standingAt(3, 10));
      assertEquals(1, player().direction);
   }

   @Test
   public void c_bombBreaksACrateAndKillsAnEnemyInItsCross() throws Exception {
      // From (3,10), walking right stops at (10,10), just above the crate at (10,12) that the
      // blast must break.
      Host.hold(Host.RIGHT, "the player stopped by the wall", standingAt(10, 10));
      assertEquals(1, tile(10, 12));
      int kills = Stage.killCount;
      int levelScore = Stage.shardBonus;
      Host.press(53);
      // The bomb is read from selectedCells[0]; the test expects its position to be (9,9).
      Host.await("a bomb", () -> GameScreen.selectedCount == 1);
      GridUnit bomb = GameScreen.selectedCells[0];
      assertEquals(9, bomb.tileX);
      assertEquals(9, bomb.tileY);
      // An enemy of the chapter's kind in the pocket below, whose only way out is the bomb's cell.
      Enemy enemy = spawnEnemy(2, 10, 11);
      // A fuse of 30 is where every test here treats the bomb as blown.
      Host.await("the blast", () -> bomb.fuse >= 30);
      Host.await("the enemy caught", () -> enemy.eaten);
      assertNotEquals("the crate two cells down broken", 1, tile(10, 12));
      assertEquals(kills + 1, Stage.killCount);
      // One kill raises shardBonus by 23 in all, asserted as 10 plus 13. taskProgress[0] counts
      // the broken crate toward the task target of 7.
      assertEquals(levelScore + 10 + 13, Stage.shardBonus);
      assertEquals(1, Host.ui().taskProgress[0]);
      Host.await("the enemy gone, counted as a combo", () -> enemyAt(10, 11) == null && GameScreen.comboCount == 1);
      Host.await("the bomb gone", () -> GameScreen.selectedCount == 0);
   }

   @Test
   public void d_trapFromTheShopStockKillsTheEnemyThatStepsOnIt() throws Exception {
      Stage ui = Host.ui();
      Host.press(Host.RIGHT_SOFT);
      Host.await("the item shop", () -> GameScreen.currentMode == 7);
      for (int i = 0; i < 6; i++) {
         Host.press(Host.DOWN);
      }
      // Six presses of DOWN bring shopSelection to 8, the traps row.
      Host.await("the traps row", () -> (Integer) Host.field(ui, "shopSelection") == 8);
      Host.press(53);
      Host.await("the price asked", Dialogs::isOpen);
      assertEquals("需要100星之碎片，确认购买？", Host.dialogText());
      Host.press(53);
      Host.await("three traps bought", () -> GameScreen.pendingMoves == 3 && Dialogs.isOpen());
      // The purchase costs 100 shards, so the 500 from the save leaves 400, and pendingMoves holds
      // the 3 traps.
      assertEquals(400, GameScreen.score);
      Host.press(53);
      Host.await("the message closed", () -> !Dialogs.isOpen());
      Host.press(Host.RIGHT_SOFT);
      Host.await("play again", () -> GameScreen.currentMode == 1);

      // Key 3 switches key 5 from bombs to traps. Trap mode stays on until key 3 is pressed again,
      // in g.
      Host.press(51);
      Host.await("trap mode", () -> board().placingMode);
      Host.press(53);
      Host.await("a trap on the player's cell", () -> GridUnit.hazardFlags[Host.cell(10, 10)]);
      assertEquals(2, GameScreen.pendingMoves);
      assertEquals("a trap, not a bomb", 0, GameScreen.selectedCount);
      // Key 2 walks the player up, off the trap, to (10,8), below the crate at (10,7) used in e.
      Host.hold(50, "the player stopped by the crate at (10,7)", standingAt(10, 8));
      int kills = Stage.killCount;
      // The pocket below the trap; its way out is over the trap.
      Enemy enemy = spawnEnemy(2, 10, 11);
      Host.await("the enemy caught by the trap", () -> enemy.eaten);
      assertEquals(kills + 1, Stage.killCount);
      assertFalse("the trap used up", GridUnit.hazardFlags[Host.cell(10, 10)]);
   }

   @Test
   public void e_eachSkillRefusedWhileLockedThenUsedOnceUnlocked() throws Exception {
      Stage ui = Host.ui();
      // Keys *, # and 0 use the skills at skillUnlocked indexes 0, 2 and 1. Each is pressed while
      // still locked, and the refusal must leave state, shield and hiding unchanged.
      int[] keys = {42, 35, 48};
      for (int key : keys) {
         clearHudText();
         Host.press(key);
         Host.await("skill key " + key + " refused", () -> "技能未开启".equals(hudText()));
      }
      assertEquals(STAND, Effects.state);
      assertEquals(0, Effects.buffLevel);
      assertFalse(Effects.hidden);

      // DO(20, name) unlocks the named skill. The wait is for the script's end, because keys sent
      // while a script runs may not reach play.
      ScriptRunner.runScript("DO(20, \"激光炮\") wait() DO(14)");
      Host.await("the laser unlocked", () -> board().skillUnlocked[0] && !ScriptRunner.scriptRunning);
      // Tile (10,7) is the crate the player faces from (10,8), after walking up in d.
      assertEquals(1, tile(10, 7));
      int crates = ui.taskProgress[0];
      Host.press(42);
      Host.await("the beam breaks the crate the player faces", () -> tile(10, 7) != 1);
      assertEquals(crates + 1, ui.taskProgress[0]);
      Host.await("the player back on its feet", () -> Effects.state == STAND);
      clearHudText();
      Host.press(42);
      // A second * press straight after the first hits the cooldown instead of firing again.
      Host.await("the laser cooling down", () -> "技能冷却中".equals(hudText()));

      ScriptRunner.runScript("DO(20, \"保护罩\") wait() DO(14)");
      Host.await("the shield unlocked", () -> board().skillUnlocked[2] && !ScriptRunner.scriptRunning);
      Host.press(35);
      // The shield set here, at buffLevel 3, is what f spends before any life is lost.
      Host.await("the shield up", () -> Effects.buffLevel == 3);

      ScriptRunner.runScript("DO(20, \"飞碟\") wait() DO(14)");
      Host.await("hiding unlocked", () -> board().skillUnlocked[1] && !ScriptRunner.scriptRunning);
      Host.press(48);
      Host.await("the player hidden", () -> Effects.hidden);
      Host.press(48);
      Host.await("the player back", () -> !Effects.hidden);
   }

   @Test
   public void f_anEnemyWalksIntoThePlayerAndEachHitCostsALifeUntilTheReviveDialog() throws Exception {
      assertEquals(3, GameScreen.lives);
      // f starts with the 3 lives and the shield from e. The enemy takes the shield first and
      // leaves lives at 3, then one life per hit, then opens the revive dialog at 0.
      assertEquals(3, Effects.buffLevel);
      // An enemy that hunts: it walks the row to the player.
      Enemy enemy = spawnEnemy(2, 7, 8);
      Host.await("the shield spent", () -> Effects.buffLevel == 0);
      assertEquals(3, GameScreen.lives);
      Host.await("a life lost", () -> GameScreen.lives == 2);
      Host.await("a second life lost", () -> GameScreen.lives == 1);
      Host.await("the revive dialog", () -> GameScreen.currentMode == 16 && Dialogs.isOpen());
      assertEquals(0, GameScreen.lives);
      assertEquals("是否复活？", Host.dialogText());
      // Key 5 accepts the revive, and play resumes with lives back at 3.
      Host.press(53);
      Host.await("play again", () -> GameScreen.currentMode == 1 && !Dialogs.isOpen());
      assertEquals(3, GameScreen.lives);
      // A trap under the player ends the enemy.
      Host.press(53);
      Host.await("the enemy caught by the trap", () -> enemy.eaten);
   }

   /** Puts the player on a cell and places a bomb there with 5. */
   private static GridUnit bombAt(int col, int row) throws InterruptedException {
      // The count before the press is the index at which the new bomb lands in selectedCells, and
      // the wait is for exactly one more bomb.
      int bombs = GameScreen.selectedCount;
      player().placeAt(col, row);
      Host.await("the player on (" + col + "," + row + ")", standingAt(col, row));
      Host.press(53);
      Host.await("a bomb", () -> GameScreen.selectedCount == bombs + 1);
      return GameScreen.selectedCells[bombs];
   }

   @Test
   public void g_aRoamingEnemyTurnsAwayFromACellInABombsRow() throws Exception {
      // This second press of key 3 puts key 5 back to placing bombs.
      Host.press(51);
      Host.await("bomb mode", () -> !board().placingMode);
      // Reach 3: a bomb's threat line covers the cell beside it.
      GridUnit.defaultStepLimit = 3;
      // With reach 3, a bomb at (7,12) threatens (6,12) in its row. The player then jumps to
      // (9,10), out of the blast.
      bombAt(7, 12);
      player().placeAt(9, 10);
      // Facing down between two pillars; the cell below, (6,12), is beside the bomb in its row.
      Enemy enemy = spawnEnemy(1, 6, 11);
      // goalY stays 11 until the enemy has chosen where to step. The eaten check keeps the wait
      // from hanging if the enemy dies first.
      Host.await("the enemy's next cell chosen", () -> enemy.goalY != 11 || enemy.eaten);
      assertEquals("it turned up, away from the bomb's row", 10, enemy.goalY);
      // A trap under it, so it roams no further.
      GridUnit.hazardFlags[Host.cell(6, 11)] = true;
      Host.await("the enemy gone", () -> enemy.eaten && GameScreen.selectedCount == 0);
   }

   @Test
   public void h_aBlastLeavesTheReachOfAnotherBombMarked() throws Exception {
      // A limit of 2 lets a second bomb go down while the first is still burning.
      GameScreen.maxSelections = 2;
      GridUnit first = bombAt(4, 5);
      // A first fuse of at least 15 means the second bomb is laid halfway through the first one's
      // burn, so it is still ticking when the first blows.
      Host.await("the first fuse half burnt", () -> first.fuse >= 15);
      GridUnit second = bombAt(6, 8);
      player().placeAt(9, 10);
      Host.await("the first blast", () -> first.fuse >= 30);
      assertTrue("the second bomb still ticking", second.fuse < 30);
      // Both bombs reach these two cells; the second one's reach still marks them.
      assertTrue("(6,5) marked", GridUnit.reachable[Host.cell(6, 5)]);
      assertTrue("(4,8) marked", GridUnit.reachable[Host.cell(4, 8)]);
      Host.await("both bombs gone", () -> GameScreen.selectedCount == 0);
      // Once no bomb is left, (6,5) is no longer marked.
      assertFalse(GridUnit.reachable[Host.cell(6, 5)]);
   }

   @Test
   public void z_everyShippedLevelLoadsIntoPlay() throws Exception {
      PrintStream out = System.out;
      PrintStream err = System.err;
      ByteArrayOutputStream log = new ByteArrayOutputStream();
      // Everything the game prints to stdout and stderr also goes into the log while the levels
      // load. The finally block puts the original streams back even when an assertion fails
      // partway.
      System.setOut(new PrintStream(new Tee(out, log), true));
      System.setErr(new PrintStream(new Tee(err, log), true));
      try {
         for (int level = 0; level < 30; level++) {
            // A copy is taken because the lambdas below need an effectively final variable, and
            // level changes each time round.
            int id = level;
            GameScreen.levelId = id;
            // Each level goes through mode 2, loading, into mode 1, play, before its map is
            // checked.
            board().requestMode(2);
            Host.await("level " + id + " loading", () -> GameScreen.currentMode == 2);
            Host.await("level " + id + " in play", () -> GameScreen.currentMode == 1);
            java.io.InputStream map = PlayTest.class.getResourceAsStream("/map/" + id + ".txt");
            // Stripping # comments to the end of each line leaves the map's width and height as
            // its first two whitespace-separated tokens.
            String text = new String(map.readAllBytes(), "UTF-8").replaceAll("#[^\n]*", "").trim();
            String[] size = text.split("\\s+");
            assertEquals(Integer.parseInt(size[0]), board().mapView.info.cols);
            assertEquals(Integer.parseInt(size[1]), board().mapView.info.rows);
            // Tile 98 marks the start cell, as in level 1-1 in test a.
            assertEquals("level " + id + ": the player on its start", 98, tile(player().col, player().row));
         }
      } finally {
         System.setOut(out);
         System.setErr(err);
      }
      String text = log.toString("UTF-8");
      // Any logged line with Exception or missing, or with error in any case, fails the test, with
      // that line as the message.
      for (String line : text.split("\n")) {
         assertFalse(line, line.contains("Exception") || line.contains("missing") || line.toLowerCase().contains("error"));
      }
   }

   /**
    * Copies each byte or block to a and then to b. If the write to a throws, b gets nothing.
    */
   private static final class Tee extends OutputStream {
      private final OutputStream a;
      private final OutputStream b;

      Tee(OutputStream a, OutputStream b) {
         this.a = a;
         this.b = b;
      }

      @Override
      public synchronized void write(int c) throws java.io.IOException {
         a.write(c);
         b.write(c);
      }

      @Override
      public synchronized void write(byte[] buf, int off, int len) throws java.io.IOException {
         a.write(buf, off, len);
         b.write(buf, off, len);
      }
   }
}
