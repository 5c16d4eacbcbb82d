package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import engine.core.ui.Dialogs;
import engine.core.ui.Display2;
import st.Stage;

/**
 * The in-game menu (mode 3) and the item shop (mode 7), on level 3 (levelId 2). The store the game
 * starts on holds what MainCanvas.saveGame writes once the tutorial has reached step 5 and level 3
 * is open: slot 1 = 1 (saved), slot 65 = 5 (the tutorial step), slot 49 = 2 (the furthest level),
 * slot 2852 = 950 (星之碎片). loadGame reads them at load step 35; from there the game's own paths
 * lead on: level select, level 3, its tasks screen (which enables the shop at that step), the shop.
 * The tests run in name order on one game: the shop first, then each menu entry, abandoning last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class InGameMenuTest {
   private static Stage ui;

   @BeforeClass
   public static void toLevel3() throws Exception {
      Host.start();
      Display2.writeInt(1, 1, 0);
      Display2.writeInt(5, 65, 0);
      Display2.writeInt(2, 49, 0);
      Display2.writeInt(950, 2852, 0);
      Display2.commitRecord();
      Host.toMenu();
      Host.press(53);
      Host.await("the level select", () -> GameScreen.currentMode == 8);
      ui = GameScreen.uiManager;
      Host.until("the levels of world 1", () -> ui.exitPending, 53);
      Host.until("the cursor on level 3", () -> ui.levelCursor == 2, Host.RIGHT);
      Host.press(53);
      Host.await("level 3 in play with its tasks shown", () -> GameScreen.currentMode == 1 && ui.taskStarted);
      assertEquals(2, GameScreen.levelId);
   }

   private static int shopRow() {
      return (Integer) Host.field(ui, "shopSelection");
   }

   private static int menuRow() {
      return (Integer) Host.field(ui, "cursor");
   }

   /** Selects the shop row and presses 5; answers the price question with 5 when it is asked. */
   private static String buy(int row) throws InterruptedException {
      while (shopRow() != row) {
         int from = shopRow();
         Host.press(from < row ? 56 : 50);
         Host.await("the shop cursor to move", () -> shopRow() != from);
      }
      Host.press(53);
      Host.await("the shop's answer", Dialogs::isOpen);
      if (Host.dialogText().endsWith("确认购买？")) {
         assertEquals("需要" + ResourceTables.ordersB[row] + "星之碎片，确认购买？", Host.dialogText());
         Host.press(53);
         Host.await("the purchase result", () -> Host.dialogText() != null && !Host.dialogText().endsWith("确认购买？"));
      }
      String answer = Host.dialogText();
      Host.press(53);
      Host.await("the message closed", () -> !Dialogs.isOpen());
      return answer;
   }

   private static void openMenu() throws InterruptedException {
      Host.await("play", () -> GameScreen.currentMode == 1);
      Host.press(Host.LEFT_SOFT);
      Host.await("the in-game menu", () -> GameScreen.currentMode == 3);
   }

   /** Opens the menu, moves its cursor to the row and selects it. */
   private static void choose(int row) throws InterruptedException {
      openMenu();
      while (menuRow() != row) {
         int from = menuRow();
         Host.press(56);
         Host.await("the menu cursor to move", () -> menuRow() != from);
      }
      Host.press(53);
   }

   @Test
   public void a_tasksScreenAtTutorialStep5EnablesTheShopWhichRightSoftOpens() throws Exception {
      assertFalse(MainCanvas.settingFlag);
      Host.press(53);
      Host.await("the tasks screen closed", () -> !ui.taskStarted);
      assertTrue(MainCanvas.settingFlag);
      assertTrue(ScriptRunner.activeIds.contains("-7"));
      Host.press(Host.RIGHT_SOFT);
      Host.await("the shop on row 2 with its text", () -> GameScreen.currentMode == 7 && shopRow() == 2
         && Host.field(ui, "helpLines") != null
         && ResourceTables.keysB[2].equals(String.join("", (String[]) Host.field(ui, "helpLines"))));
   }

   @Test
   public void b_buyingWithEnoughShardsRaisesTheStatAndSavesTheBalance() throws Exception {
      int fire = GameScreen.defaultSpeed;
      int reach = GridUnit.defaultStepLimit;
      assertEquals("火力购买成功！", buy(2));
      assertEquals(850, GameScreen.score);
      assertEquals(fire + 1, GameScreen.defaultSpeed);
      assertEquals(reach + 1, GridUnit.defaultStepLimit);
      assertEquals(850, Display2.readInt(2852, 0));
   }

   @Test
   public void c_shopRefusesAtTheCapAndWhatIsOwnedAndKeepsRows0And1Closed() throws Exception {
      // Rows 0 and 1 ("未开放！" in the code) cannot be chosen: up from row 2 stays, so down gives 3.
      Host.press(50);
      Host.press(56);
      Host.await("row 3", () -> shopRow() == 3);
      // Speed tier 1 -> 3, its cap; then the third buy is refused and costs nothing.
      assertEquals("速度购买成功！", buy(4));
      assertEquals("速度购买成功！", buy(4));
      assertEquals(3, GameScreen.tierIndex);
      assertEquals("属性已达到最大上限无法购买", buy(4));
      assertEquals(550, GameScreen.score);
      // Traps and the item are not held back by the speed cap; the item is bought once.
      int traps = GameScreen.pendingMoves;
      assertEquals("陷阱购买成功！", buy(8));
      assertEquals(traps + 3, GameScreen.pendingMoves);
      assertEquals("道具购买成功！", buy(7));
      assertTrue(Effects.itemOwned);
      assertEquals("你已拥有此物品，无需购买", buy(7));
      assertEquals(150, GameScreen.score);
   }

   @Test
   public void d_buyingWithTooFewShardsChangesNothing() throws Exception {
      int lives = GameScreen.lives;
      assertEquals("购买失败，星之碎片不足！", buy(5));
      assertEquals(150, GameScreen.score);
      assertEquals(lives, GameScreen.lives);
      Host.press(Host.RIGHT_SOFT);
      Host.await("play again", () -> GameScreen.currentMode == 1);
      // Back in play, the speed tier that c_ raised to its top earns achievement 3, whose reward
      // box 5 closes; then the level's seeArrive() script (a "reach" level) runs out.
      Host.await("the reward box", () -> Host.dialogText() != null && Host.dialogText().startsWith("奖励星之碎片"));
      Host.press(53);
      Host.await("play with no box or script", () -> !Dialogs.isOpen() && !ScriptRunner.scriptRunning);
   }

   @Test
   public void e_continueAndRightSoftResumeWithTheClockHeldMeanwhile() throws Exception {
      choose(0);
      Host.await("play again", () -> GameScreen.currentMode == 1);
      openMenu();
      // The frame that switches to the menu holds the clock just after it sets the mode.
      Host.await("the clock held", () -> ScriptRunner.timerPaused);
      long elapsed = ScriptRunner.getElapsedTime();
      int frame = (Integer) Host.field(ui, "frameCounter");
      Host.await("30 menu frames", () -> (Integer) Host.field(ui, "frameCounter") >= frame + 30);
      assertEquals(elapsed, ScriptRunner.getElapsedTime());
      Host.press(Host.RIGHT_SOFT);
      Host.await("play again", () -> GameScreen.currentMode == 1);
      Host.await("the clock running again", () -> ScriptRunner.getElapsedTime() > elapsed);
   }

   @Test
   public void f_levelTasksShowAndLeftSoftCloses() throws Exception {
      choose(1);
      Host.await("the level's tasks", () -> GameScreen.currentMode == 17);
      Host.press(Host.LEFT_SOFT);
      Host.await("play again", () -> GameScreen.currentMode == 1);
   }

   @Test
   public void g_achievementsShowAndLeftSoftCloses() throws Exception {
      choose(2);
      Host.await("the achievements", () -> GameScreen.currentMode == 6);
      Host.press(Host.LEFT_SOFT);
      Host.await("play again", () -> GameScreen.currentMode == 1);
   }

   @Test
   public void h_settingsChangeTheVolumeAndStoreItOnLeaving() throws Exception {
      choose(3);
      Host.await("the settings", () -> GameScreen.currentMode == 5);
      int level = MainCanvas.selectedIndex;
      assertTrue("a volume above 0 to lower", level > 0);
      Host.press(Host.LEFT);
      Host.await("the volume one step lower", () -> MainCanvas.selectedIndex == level - 1);
      Host.press(Host.LEFT_SOFT);
      Host.await("play again", () -> GameScreen.currentMode == 1);
      assertEquals(level - 1, Display2.readInt(3137, 0));
   }

   @Test
   public void i_helpTurnsItsPagesAndLeftSoftCloses() throws Exception {
      choose(4);
      Host.await("the help's pages counted", () -> GameScreen.currentMode == 4 && MainCanvas.pageCount > 1);
      assertEquals(1, MainCanvas.pageIndex);
      Host.press(Host.RIGHT);
      Host.await("page 2", () -> MainCanvas.pageIndex == 2);
      Host.press(Host.LEFT_SOFT);
      Host.await("play again", () -> GameScreen.currentMode == 1);
   }

   @Test
   public void j_abandonAsksThenLeavesForTheLevelSelect() throws Exception {
      choose(5);
      Host.await("the question", () -> "放弃当前关卡？".equals(Host.dialogText()));
      Host.press(Host.RIGHT_SOFT);
      Host.await("the question withdrawn", () -> !Dialogs.isOpen());
      assertEquals(3, GameScreen.currentMode);
      Host.press(53);
      Host.await("the question again", () -> "放弃当前关卡？".equals(Host.dialogText()));
      Host.press(53);
      Host.await("the level select", () -> GameScreen.currentMode == 8);
      assertFalse(Dialogs.isOpen());
   }
}
