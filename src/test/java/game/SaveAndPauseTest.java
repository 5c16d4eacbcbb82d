package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import engine.core.ui.Device;
import engine.core.ui.Display2;
import st.Stage;

/**
 * Progress survives a restart of the MIDlet on the same record store, and the host's pause holds
 * the level clock until the left soft key continues.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveAndPauseTest {
   private static MIDletAccess host() {
      return MIDletBridge.getMIDletAccess(STA.instance);
   }

   /** From the main menu into the first level of the first world, past its task page. */
   private static void enterPlay() throws Exception {
      // A returning player: the tutorial is over, so 开始游戏 opens the level select.
      MainCanvas.levelIndex = 7;
      MainCanvas menu = MainCanvas.board.canvas;
      Host.until("the cursor on 开始游戏", () -> (Integer) Host.field(menu, "cursorIndex") == 0, Host.UP);
      Host.press(53);
      Host.await("the world select", () -> MainCanvas.state == 6 && GameScreen.currentMode == 8);
      Stage ui = GameScreen.uiManager;
      Host.await("the worlds in place", () -> (Boolean) Host.field(ui, "slideSettled"));
      Host.press(53);
      Host.await("the level row", () -> ui.exitPending);
      Host.press(53);
      Host.await("play", () -> GameScreen.currentMode == 1 && ui.taskStarted);
      Host.press(53);
      Host.await("the task page closed", () -> !ui.taskStarted);
   }

   /** The frame on screen is the pause screen: black, with the pause line drawn in its band. */
   private static boolean pauseScreenShown() {
      Image buffer = (Image) Host.field(Display2.class, "buffer");
      int[] rgb = new int[240 * 320];
      buffer.getRGB(rgb, 0, 240, 0, 0, 240, 320);
      int lit = 0;
      for (int y = 0; y < 320; y++) {
         for (int x = 0; x < 240; x++) {
            int pixel = rgb[y * 240 + x] & 0xFFFFFF;
            boolean inText = y >= 151 && y < 151 + Display2.lineHeight || y >= 301;
            if (pixel != 0 && !inText) {
               return false;
            }
            if (pixel != 0) {
               lit++;
            }
         }
      }
      return lit > 0;
   }

   private static boolean soundPaused() {
      return (Boolean) Host.field(Device.class, "paused");
   }

   @Test
   public void a_hostPauseHoldsTheLevelClockUntilTheLeftSoftKey() throws Exception {
      Host.toMenu();
      enterPlay();
      // The call with which the task page starts a level's clock.
      ScriptRunner.startTimer();
      Host.await("the clock running", () -> ScriptRunner.getElapsedTime() > 0);

      host().pauseApp();
      assertTrue(ScriptRunner.timerPaused);
      assertTrue(soundPaused());
      long held = ScriptRunner.getElapsedTime();
      Host.await("the pause screen", SaveAndPauseTest::pauseScreenShown);
      long mark = System.currentTimeMillis();
      Host.await("a second and a half of wall time", () -> System.currentTimeMillis() - mark > 1500);
      assertEquals(held, ScriptRunner.getElapsedTime());

      host().startApp();
      assertEquals(held, ScriptRunner.getElapsedTime());
      assertTrue(pauseScreenShown());
      Host.press(Host.LEFT_SOFT);
      Host.await("the clock running again", () -> ScriptRunner.getElapsedTime() > held);
      assertFalse(soundPaused());
      Host.await("play drawn again", () -> !pauseScreenShown());
      // The soft key went to the pause screen, not to play's menu.
      assertEquals(1, GameScreen.currentMode);
   }

   @Test
   public void b_aClockTheGameHadStoppedStaysStoppedAfterTheHostResumes() throws Exception {
      // The in-game menu stops the clock; the host's pause and resume leave it stopped.
      Host.press(Host.LEFT_SOFT);
      Host.await("the in-game menu", () -> GameScreen.currentMode == 3 && ScriptRunner.timerPaused);
      long held = ScriptRunner.getElapsedTime();
      host().pauseApp();
      Host.await("the pause screen", SaveAndPauseTest::pauseScreenShown);
      host().startApp();
      Host.press(Host.LEFT_SOFT);
      Host.await("the pause screen gone", () -> !(Boolean) Host.field(Display2.class, "paused"));
      assertTrue(ScriptRunner.timerPaused);
      assertEquals(held, ScriptRunner.getElapsedTime());
      assertEquals(3, GameScreen.currentMode);
      // -7 goes back to play, which runs the clock again.
      Host.press(Host.RIGHT_SOFT);
      Host.await("the clock running again", () -> ScriptRunner.getElapsedTime() > held);
   }

   @Test
   public void c_progressSettingsAndVolumeComeBackWhenTheMIDletStartsAgain() throws Exception {
      // The first run's sound prompt stored the default volume level where loadLevel reads it.
      assertEquals(2, MainCanvas.loadLevel());
      // In play: menu, 游戏设置, two steps up to level 4; the soft key stores it and plays on.
      Stage ui = GameScreen.uiManager;
      Host.await("play", () -> GameScreen.currentMode == 1);
      Host.press(Host.LEFT_SOFT);
      Host.await("the in-game menu", () -> GameScreen.currentMode == 3);
      Host.until("the cursor on 游戏设置", () -> (Integer) Host.field(ui, "cursor") == 3, Host.DOWN);
      Host.press(53);
      Host.await("the settings", () -> GameScreen.currentMode == 5);
      Host.press(Host.RIGHT);
      Host.press(Host.RIGHT);
      Host.await("volume level 4", () -> MainCanvas.selectedIndex == 4);
      Host.press(Host.LEFT_SOFT);
      Host.await("play", () -> GameScreen.currentMode == 1);

      // A cleared level: best score, stars, the next level open, tutorial step, an achievement,
      // a skill and shards, then the level-end save; the skill-cooldown purchase saves the
      // settings; a later purchase spends shards, raises fire and saves only the progress.
      GameScreen.bestScores[2] = 345;
      GameScreen.attempts[2] = 3;
      Stage.currentLevel = 6;
      MainCanvas.levelIndex = 7;
      GameScreen.achievementDone[3] = 1;
      MainCanvas.board.skillUnlocked[1] = true;
      GameScreen.score = 12345;
      MainCanvas.saveGame();
      GameScreen.skipCooldown = true;
      MainCanvas.saveSettings();
      GameScreen.score -= 10000;
      int fire = ++GameScreen.defaultSpeed;
      GameScreen.achievementDone[24] = 1;
      MainCanvas.saveProgress();

      Host.Restarted game = Host.restartOnSameStore();
      assertEquals(345, ((int[]) game.get("game.GameScreen", "bestScores"))[2]);
      assertEquals(3, ((int[]) game.get("game.GameScreen", "attempts"))[2]);
      assertEquals(6, game.get("st.Stage", "currentLevel"));
      assertEquals(7, game.get("game.MainCanvas", "levelIndex"));
      int[] achievements = (int[]) game.get("game.GameScreen", "achievementDone");
      assertEquals(1, achievements[3]);
      assertEquals(1, achievements[24]);
      assertEquals(0, achievements[4]);
      Object board = game.get("game.MainCanvas", "board");
      boolean[] skills = (boolean[]) board.getClass().getField("skillUnlocked").get(board);
      assertFalse(skills[0]);
      assertTrue(skills[1]);
      assertEquals(2345, game.get("game.GameScreen", "score"));
      assertEquals(fire, game.get("game.GameScreen", "defaultSpeed"));
      assertEquals(true, game.get("game.GameScreen", "skipCooldown"));
      assertEquals(false, game.get("game.MainCanvas", "firstRun"));
      // The sound prompt on a later start takes the stored level.
      assertEquals(4, game.get("game.MainCanvas", "selectedIndex"));
      assertEquals(80, game.get("engine.core.ui.Device", "musicVolume"));
   }
}
