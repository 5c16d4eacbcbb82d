/*
 * Chooses each main-menu job with the keys a user presses, then checks the state the menu switches
 * to and the job's effects. choose starts the game once, waits for the idle menu, steps DOWN one
 * row at a time until the wanted row, fires, and waits for the given MainCanvas state. Values the
 * screens keep in private fields are read by reflection, and frameDone lets a frame finish before
 * such values are read. The tests share one game in name order, each returning to the menu for the
 * next; z_ runs last because it ends the MIDlet and the game loop.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

import engine.core.ui.Device;
import engine.core.ui.Display2;

/**
 * The main menu's jobs (settings, help, about, achievements, the community link), chosen from the
 * menu with keys as a user would. The community link ends the MIDlet, so it runs last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuJobsTest {
   /**
    * Menu row indices; choose pairs them with the states 15, 220, 14, 3 and 13 that each job
    * switches to.
    */
   static final int ACHIEVEMENTS = 1, COMMUNITY = 2, SETTINGS = 3, HELP = 4, ABOUT = 5;
   /**
    * Guards the one Host.toMenu call, since every test reuses the game the previous one left at
    * the menu.
    */
   private static boolean started;

   /** Moves the menu cursor to row and selects it; returns when the menu has left for state. */
   static void choose(int row, int state) throws Exception {
      if (!started) {
         Host.toMenu();
         started = true;
      }
      MainCanvas menu = MainCanvas.board.canvas;
      Host.await("the menu rows in place", () -> MainCanvas.state == 2 && !(Boolean) Host.field(menu, "introPlaying"));
      while ((Integer) Host.field(menu, "cursorIndex") != row) {
         // Seven rows, so DOWN from row 6 is expected to wrap to 0; waiting after each press keeps
         // the next press from arriving before the frame has handled the last one.
         int next = ((Integer) Host.field(menu, "cursorIndex") + 1) % 7;
         Host.press(Host.DOWN);
         Host.await("the cursor on row " + next, () -> (Integer) Host.field(menu, "cursorIndex") == next);
      }
      Host.press(53);
      Host.await("state " + state, () -> MainCanvas.state == state);
   }

   /** Returns once the frame running now is over: a later frame has taken a key ('7', unused here). */
   static void frameDone() throws Exception {
      // Holding '7' until Display2.heldKey reads it means the loop has polled keys in a later
      // frame.
      Host.hold(55, "the next frame", () -> Display2.heldKey == 55);
   }

   static int volume() {
      // Read by reflection; the asserts below show 20 per level: 3 gives 60, 4 gives 80, 5 gives
      // 100.
      return (Integer) Host.field(Device.class, "musicVolume");
   }

   @Test
   public void a_settingsStepsTheVolumeWithinZeroToFiveAndTheNextStartReadsItBack() throws Exception {
      choose(SETTINGS, 14);
      assertEquals("sound on at first launch gives level 2", 2, MainCanvas.selectedIndex);
      Host.press(Host.RIGHT);
      Host.await("level 3 at volume 60", () -> MainCanvas.selectedIndex == 3 && volume() == 60);
      // Key 54 raises and 52 lowers like RIGHT and LEFT: 3, then 54 gives 4, RIGHT gives 5; a
      // second 54 at 5 is a no-op, so 52 lands on 4.
      Host.press(54);
      Host.press(Host.RIGHT);
      Host.await("level 5 at full volume", () -> MainCanvas.selectedIndex == 5 && volume() == 100);
      Host.press(54);
      Host.press(52);
      Host.await("level 4: the right key stopped at 5", () -> MainCanvas.selectedIndex == 4 && volume() == 80);
      // Alternating LEFT and 52 four times takes 4 down to 0, where sound must switch off.
      for (int i = 0; i < 4; i++) {
         Host.press(i % 2 == 0 ? Host.LEFT : 52);
      }
      Host.await("level 0, silent", () -> MainCanvas.selectedIndex == 0 && volume() == 0 && !MainCanvas.soundOn);
      // LEFT at 0 must not move, so the RIGHT that follows gives 1, not 0.
      Host.press(Host.LEFT);
      Host.press(Host.RIGHT);
      Host.await("level 1: the left key stopped at 0", () -> MainCanvas.selectedIndex == 1 && volume() == 20);

      Host.press(Host.RIGHT_SOFT);
      Host.await("the menu", () -> MainCanvas.state == 2);
      // Without forgetting the loaded bytes, loadLevel would see the in-memory record instead of
      // the stored one.
      forgetLoadedRecord();
      assertEquals("slot 3137 as a new start reads it", 1, MainCanvas.loadLevel());
   }

   @Test
   public void b_helpTurnsPagesWithinOneToPageCount() throws Exception {
      choose(HELP, 3);
      frameDone();
      int pages = MainCanvas.pageCount;
      assertTrue("the help text (raw 8) fills more than one page: " + pages, pages >= 2);
      assertEquals(1, MainCanvas.pageIndex);
      assertPagesTurnAndStop(pages);
      Host.press(Host.LEFT_SOFT);
      Host.await("the menu", () -> MainCanvas.state == 2);
   }

   @Test
   public void c_aboutTurnsPagesWithinOneToPageCount() throws Exception {
      choose(ABOUT, 13);
      frameDone();
      int lines = MainCanvas.bannerSprite2.getCount();
      int pages = MainCanvas.pageCount;
      // Lines per page divide the sprite's columns by Sprite.calcRows(false, 5); pages round up,
      // e.g. 11 lines at 4 per page gives (11 + 3) / 4 = 3.
      int perPage = MainCanvas.bannerSprite2.columns / engine.core.ui.Sprite.calcRows(false, 5);
      assertEquals("pages of the about text (raw 0), rounded up", (lines + perPage - 1) / perPage, pages);
      assertTrue(pages >= 2);
      assertPagesTurnAndStop(pages);
      Host.press(Host.RIGHT_SOFT);
      Host.await("the menu", () -> MainCanvas.state == 2);
   }

   /** From page 1: next up to the last page and one beyond, then previous back to 1 and one beyond. */
   static void assertPagesTurnAndStop(int pages) throws Exception {
      // pages - 1 presses alternating RIGHT and 54 reach the last page; with 3 pages, RIGHT gives
      // 2 and 54 gives 3.
      for (int i = 1; i < pages; i++) {
         Host.press(i % 2 == 0 ? 54 : Host.RIGHT);
      }
      Host.await("the last page", () -> MainCanvas.pageIndex == pages);
      // If 54 ran past the last page, the 52 after it would not leave pages - 1.
      Host.press(54);
      Host.press(52);
      Host.await("one page back from the last", () -> MainCanvas.pageIndex == pages - 1);
      // pages - 2 more presses, alternating LEFT and 52, come back to page 1.
      for (int i = 1; i < pages - 1; i++) {
         Host.press(i % 2 == 0 ? 52 : Host.LEFT);
      }
      Host.await("page 1", () -> MainCanvas.pageIndex == 1);
      Host.press(Host.LEFT);
      Host.press(Host.RIGHT);
      Host.await("page 2 after stopping at page 1", () -> MainCanvas.pageIndex == 2);
   }

   @Test
   public void d_achievementsListStatsEntriesConditionsAndRewards() throws Exception {
      // Three stars on level 0 and two on level 7 should sum to 5; both are reset at the end
      // because later tests share the array.
      GameScreen.attempts[0] = 3;
      GameScreen.attempts[7] = 2;
      choose(ACHIEVEMENTS, 15);
      frameDone();
      Object panel = GameScreen.uiManager;
      assertEquals("stars summed over the levels", 5, Host.field(panel, "starLevel"));
      Host.await("the entry under the cursor", () -> (Integer) Host.field(panel, "shopSelection") == 2);
      Host.press(Host.DOWN);
      Host.await("the next entry", () -> (Integer) Host.field(panel, "shopSelection") == 3);
      frameDone();
      // All hint lines but the last hold the wrapped condition; the last line holds the reward
      // alone.
      String[] hint = (String[]) Host.field(panel, "helpLines");
      assertEquals("the condition, wrapped", "获得条件：" + ResourceTables.descriptions[3],
            String.join("", java.util.Arrays.copyOf(hint, hint.length - 1)));
      assertEquals("reward in the last line", "" + ResourceTables.codesA[3], hint[hint.length - 1]);

      int last = ResourceTables.codesA.length - 1;
      assertEquals("26 achievements", 25, last);
      // From entry 3, 22 presses of 56 reach entry 25.
      for (int i = 3; i < last; i++) {
         Host.press(56);
      }
      Host.await("the last entry", () -> (Integer) Host.field(panel, "shopSelection") == last);
      // 56 on the last entry must not wrap, so the UP that follows lands on 24.
      Host.press(56);
      Host.press(Host.UP);
      Host.await("one up from the last entry", () -> (Integer) Host.field(panel, "shopSelection") == last - 1);
      frameDone();
      // With the cursor on 24, the three visible rows are 23 to 25.
      assertEquals("the three-row window follows the cursor", last - 2, Host.field(panel, "shopTopRow"));
      Host.press(Host.LEFT_SOFT);
      Host.await("the menu", () -> MainCanvas.state == 2);
      GameScreen.attempts[0] = 0;
      GameScreen.attempts[7] = 0;
   }

   @Test
   public void z_communityLinkStopsTheLoopHandsTheUrlToTheHostAndEndsTheMidlet() throws Exception {
      List<String> messages = new ArrayList<>();
      // Emulator messages arrive on other threads, hence the lock around the shared list.
      Message.addListener((level, title, text, thrown) -> {
         synchronized (messages) {
            messages.add(text);
         }
      });
      Thread loop = Host.gameThread();
      choose(COMMUNITY, 220);
      Host.await("the emulator done with the MIDlet", () -> MIDletBridge.getMIDletContext(STA.instance) == null);
      Host.await("the game loop ended", () -> !loop.isAlive());
      assertFalse((Boolean) Host.field(Display2.class, "running"));
      // The address reaches the host only as message text, so the wait scans every collected
      // message for its ending.
      Host.await("the URL at the host", () -> {
         synchronized (messages) {
            return messages.stream().anyMatch(m -> m.endsWith("http://wap.portal.example/gamecms/go/jpgd?cpId=YOUR_CP_ID&contentId=YOUR_CONTENT_ID"));
         }
      });
   }

   /** What a new Display2 does: the saved bytes are read from the record store again on first use. */
   static void forgetLoadedRecord() {
      // Cleared by reflection so the next read goes back to the record store.
      Host.setField(Display2.class, "recordLoaded", false);
   }
}
