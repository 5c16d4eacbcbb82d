package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import engine.core.ui.Dialogs;
import engine.core.ui.Display2;
import st.Stage;

/**
 * The end of a level: the win (main task done, end script, result, stars, saved progress), the
 * loss (revive dialog, failure screen) and the achievement popup.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelEndTest {
   private static final int FIRE = 53;

   /**
    * A returning player: tutorial over (slot 65), levels 0 to 5 open (slot 49), 9 lives bought
    * (slot 2418: enemies cannot wear them down while a level ends), the speed item already found
    * once (slot 2913, so picking it up shows no first-find message).
    */
   @BeforeClass
   public static void returningPlayer() throws Exception {
      Host.start();
      Display2.writeInt(7, 65, 0);
      Display2.writeInt(5, 49, 0);
      Display2.writeInt(9, 2418, 0);
      Display2.writeInt(1, 2913, 2);
      Display2.commitRecord();
      Host.toMenu();
      Host.until("the game screen", () -> MainCanvas.state == 6, FIRE);
      Host.await("the world select", () -> GameScreen.currentMode == 8);
   }

   /** From the world or level select, picks the level and plays it past the task panel. */
   private static void play(int level) throws InterruptedException {
      Host.await("the level select", () -> GameScreen.currentMode == 8);
      Stage ui = Host.ui();
      if (ui.worldIndex != level / 6) {
         Host.until("the world select", () -> !ui.exitPending, Host.RIGHT_SOFT);
      }
      if (!ui.exitPending) {
         Host.until("world " + level / 6, () -> ui.worldIndex == level / 6 && (Boolean) Host.field(ui, "slideSettled"), Host.LEFT);
         Host.until("the level list", () -> ui.exitPending, FIRE);
      }
      Host.until("the cursor on level " + level, () -> ui.levelCursor == level, Host.RIGHT);
      Host.until("level " + level + " loading", () -> Host.entered(2), FIRE);
      Host.await("the task panel", () -> GameScreen.currentMode == 1 && ui.taskStarted);
      Host.until("play", () -> !ui.taskStarted, FIRE);
      Host.await("the player standing", () -> Effects.state != Effects.stateSpawn);
   }

   /** Takes hits the way enemies and the boss deal them, until the last life is gone. */
   private static void loseAllLives() throws InterruptedException {
      Host.await("the revive dialog", () -> {
         GameScreen.player.takeHit(1);
         return GameScreen.currentMode == 16;
      });
      assertEquals(0, GameScreen.lives);
      assertEquals("是否复活？", Host.dialogText());
   }

   /** Leaves the level through the failure screen. */
   private static void giveUp() throws InterruptedException {
      loseAllLives();
      Host.press(Host.RIGHT_SOFT);
      Host.await("the failure screen", () -> GameScreen.currentMode == 12 && Dialogs.isOpen());
      Host.press(Host.RIGHT_SOFT);
      Host.await("the level select", () -> GameScreen.currentMode == 8);
   }

   /** The result runs to its end (messages closed with fire), then fire leaves it. */
   private static void leaveResult() throws InterruptedException {
      Host.until("the result left", () -> Host.entered(8), FIRE);
      Host.await("the level select", () -> GameScreen.currentMode == 8);
   }

   /** Value of a record slot as the record store holds it (what a restart would load). */
   private static int saved(int id, int index) throws Exception {
      RecordStore store = RecordStore.openRecordStore("zhadanr_v1a", false);
      try {
         byte[] record = store.getRecord(1);
         int pos = (id >> 4) + index * (id & 15);
         int value = 0;
         for (int i = 0; i < (id & 15); i++) {
            value = value << 8 | (pos + i < record.length ? record[pos + i] & 255 : 0);
         }
         return value;
      } finally {
         store.closeRecordStore();
      }
   }

   @Test
   public void a_killingTheTargetEndsTheLevelIntoTheResultWithStarsAndTheBestScoreSaved() throws Exception {
      play(1);
      assertEquals("level 1 asks for kills", 0, Host.ui().taskTypes[0]);
      for (int i = 0; i < Host.ui().taskTargets[0]; i++) {
         // What BulletManager reports when an enemy's death animation ends.
         GameScreen.addCombo();
         Host.ui().advanceTasks(0);
      }
      Host.await("the end script", () -> ScriptRunner.scriptRunning);
      Host.await("the result sequence", () -> GameScreen.currentMode == 11);
      int score = Stage.shardBonus;
      int stars = 1 + (Host.ui().taskDone[1] ? 1 : 0) + (Host.ui().taskDone[2] ? 1 : 0);
      assertTrue("the second kill scored a combo", score > 0);
      assertEquals(score, GameScreen.bestScores[1]);
      assertEquals(stars, GameScreen.attempts[1]);
      Host.await("the result panel with its stars", () -> Host.ui().introPhase >= 4);

      leaveResult();
      assertEquals("saved best score", score, saved(82, 1));
      assertEquals("saved stars", stars, saved(1042, 1));
      assertEquals("level 1 is not the furthest, so nothing new opens", 5, Stage.currentLevel);
   }

   @Test
   public void b_atNoLivesReviveResumesAndCancelLeadsToRetryOrBack() throws Exception {
      play(0);
      loseAllLives();
      Host.press(FIRE);
      Host.await("play resumed", () -> GameScreen.currentMode == 1 && !Dialogs.isOpen());
      assertEquals("revived with the starting lives", GameScreen.defaultLives, GameScreen.lives);
      assertFalse(Effects.frozen);

      loseAllLives();
      Host.press(Host.RIGHT_SOFT);
      Host.await("the failure screen", () -> GameScreen.currentMode == 12 && Dialogs.isOpen());
      assertEquals("游戏失败", Host.dialogText());
      Host.press(Host.LEFT_SOFT);
      Host.await("the level reloaded", () -> GameScreen.currentMode == 1 && Host.ui().taskStarted);
      assertEquals(0, GameScreen.levelId);
      assertEquals(GameScreen.defaultLives, GameScreen.lives);
      Host.until("play", () -> !Host.ui().taskStarted, FIRE);
      Host.await("the player standing", () -> Effects.state != Effects.stateSpawn);

      giveUp();
   }

   @Test
   public void c_anAchievementInPlayPaysItsRewardAndKey3OpensTheList() throws Exception {
      play(0);
      Effects player = GameScreen.player;
      int cell = Host.cell(player.col, player.row);
      // Two speed items lie to the right, as broken crates leave them.
      MainCanvas.board.mapView.info.tiles[cell + 1] = 42;
      MainCanvas.board.mapView.info.tiles[cell + 2] = 42;
      int score = GameScreen.score;
      // The speed item is new to this player: its first-find message stops the clock, and closing
      // it must let the player walk on.
      ScriptRunner.unlockedItems[2] = 0;
      Host.hold(Host.RIGHT, "the first-find message", Dialogs::isOpen);
      Host.press(FIRE);

      Host.hold(Host.RIGHT, "the top speed", () -> GameScreen.tierIndex == 3);

      Host.await("the achievement message", () -> GameScreen.currentMode == 1 && Dialogs.isOpen());
      assertEquals(1, GameScreen.achievementDone[3]);
      assertEquals("恭喜您获得成就:成就4名称", Dialogs.title);
      assertEquals("奖励星之碎片80个", Host.dialogText());
      assertEquals(score + 80, GameScreen.score);
      assertEquals("3键进入成就界面", Dialogs.footer);
      Host.press(51);
      Host.await("the achievements screen", () -> GameScreen.currentMode == 6 && !Dialogs.isOpen());
      Host.until("back in play", () -> Host.entered(1), Host.LEFT_SOFT);
      Host.await("play", () -> GameScreen.currentMode == 1);
      giveUp();
   }

   @Test
   public void d_crateExitAndBossTasksEndTheirLevelsAndTheFurthestOpensTheNext() throws Exception {
      play(0);
      assertEquals("level 0 asks for crates", 1, Host.ui().taskTypes[0]);
      Host.breakCrates();
      Host.await("the result of level 0", () -> GameScreen.currentMode == 11);
      leaveResult();

      play(2);
      assertEquals("level 2 asks to reach the exit", 2, Host.ui().taskTypes[0]);
      Host.await("the camera back from the exit", () -> !ScriptRunner.scriptRunning);
      Effects player = GameScreen.player;
      Host.hold(Host.DOWN, "the bottom row", () -> player.row == 12);
      Host.hold(Host.RIGHT, "the exit", () -> player.col == Actor.cjPos[0]);
      Host.await("the result of level 2", () -> GameScreen.currentMode == 11);
      assertEquals(5, Stage.currentLevel);
      leaveResult();

      play(5);
      assertEquals("level 5 asks for the boss", 3, Host.ui().taskTypes[0]);
      MonsterSpec boss = SpritePool.slots[0];
      Host.await("the boss beaten", () -> {
         // A blast on the boss's cell, as a bomb's ray marks it.
         GridUnit.explosionMap[Host.cell(boss.x, boss.y)] = 1;
         return boss.hp <= 0;
      });
      Host.await("the result of level 5", () -> GameScreen.currentMode == 11);
      assertEquals("the furthest level won opens the next", 6, Stage.currentLevel);
      leaveResult();
      assertEquals(6, saved(49, 0));
   }

   @Test
   public void e_aLowerScoreOnReplayKeepsTheBestScoreAndStars() throws Exception {
      int best = GameScreen.bestScores[1];
      int stars = GameScreen.attempts[1];
      play(1);
      for (int i = 0; i < Host.ui().taskTargets[0]; i++) {
         Host.ui().advanceTasks(0);
      }
      Host.await("the result", () -> GameScreen.currentMode == 11);
      assertEquals("no combo, no score", 0, Stage.shardBonus);
      int now = 1 + (Host.ui().taskDone[1] ? 1 : 0) + (Host.ui().taskDone[2] ? 1 : 0);
      leaveResult();
      assertEquals(best, GameScreen.bestScores[1]);
      assertEquals(best, saved(82, 1));
      assertEquals(Math.max(stars, now), GameScreen.attempts[1]);
   }
}
