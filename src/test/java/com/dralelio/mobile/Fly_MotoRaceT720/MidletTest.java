/*
 * Runs the whole MIDlet through Phone in a headless emulator: each test goes back to the main
 * menu, presses commands by their labels, then checks the screen shown, the game's fields, its
 * score entries and its record stores. All tests share one running MIDlet, so the player name,
 * scores and saves carry over from test to test, and a test that needs a value sets it first with
 * resetScore or writeSave. restart presses Exit and launches again, so anything read after it must
 * come back from the record stores.
 */
package com.dralelio.mobile.Fly_MotoRaceT720;

import static com.dralelio.mobile.Fly_MotoRaceT720.Phone.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.Test;

class MidletTest {

   @Test
   void startReadsTheStoresAndShowsTheMainMenu() {
      home();
      assertEquals(Arrays.asList("Start", "Load Race", "Options", "Highscore", "Help", "About", "Exit"),
                   labels(current()));
      // containsAll lets other stores exist beside the three that start must open.
      assertTrue(Arrays.asList(RecordStore.listRecordStores())
            .containsAll(Arrays.asList("fly_race_score", "fly_race_setup", "fly_race_saves")));
   }

   @Test
   void optionsAreStoredAndABlankNameIsRefused() {
      home();
      press("Options");
      Fly_MotoRaceT720.SetupScreen setup = waitFor(Fly_MotoRaceT720.SetupScreen.class);
      // A name of spaces only must be refused: assertSame demands the very same form stays current
      // after Ok.
      setup.playerField.setString("  ");
      press("Ok");
      assertSame(setup, current());

      setup.playerField.setString("ANNA");
      setup.difficultyGroup.setSelectedIndex(1, true);
      press("Ok");
      waitFor(Fly_MotoRaceT720.MainMenu.class);
      assertEquals("ANNA", game().playerName);
      assertEquals(1, game().userDifficulty);

      // The earlier setup reference is written to without a new waitFor, so this relies on Options
      // showing the same SetupScreen instance again.
      press("Options");
      setup.playerField.setString("YOU");
      setup.difficultyGroup.setSelectedIndex(0, true);
      press("Ok");
      assertEquals(0, game().userDifficulty);
   }

   @Test
   void highscoreBrowsesTheLevelsAndClearKeepsTheBonusLock() {
      home();
      // Entry 19 is set to -1 first so that the check after Clear can show it was kept; the result
      // recorded next lands as 900 in entry 6.
      game().resetScore(19, -1);
      game().recordResult(1, 2, 900, 400, false);
      press("Highscore");
      Fly_MotoRaceT720.HighscoreCanvas table = waitFor(Fly_MotoRaceT720.HighscoreCanvas.class);
      // Left (4) must leave the table on level 0, and two steps right, one by 6 and one by the
      // RIGHT game action, must reach level 2.
      table.keyPressed(Canvas.KEY_NUM4);
      assertEquals(0, get(table, "level"));
      table.keyPressed(Canvas.KEY_NUM6);
      table.keyPressed(table.getKeyCode(Canvas.RIGHT));
      assertEquals(2, get(table, "level"));

      // The first Clear is answered with Back, so nothing is erased and entry 6 still holds 900.
      press("Clear");
      waitFor(Form.class);
      press("Back");
      waitFor(Fly_MotoRaceT720.MainMenu.class);
      assertEquals(900, game().getScore(6));

      // This Clear is confirmed with Ok: the totals drop to 0 while entry 19 keeps its -1, so
      // clearing leaves the Bonus lock in place.
      press("Highscore");
      press("Clear");
      waitFor(Form.class);
      press("Ok");
      waitFor(Fly_MotoRaceT720.HighscoreCanvas.class);
      assertEquals(0, game().getScore(6));
      assertEquals(0, game().getScore(9));
      assertEquals(-1, game().getScore(19));
      press("Back");
      waitFor(Fly_MotoRaceT720.MainMenu.class);
   }

   @Test
   void onlyABetterTotalOrBestLapReplacesARecord() {
      // Entries reset to 0 take the first result, so 0 counts as no record; after that lower wins:
      // 950 loses to 900 but lap 380 beats 400, then 850 beats 900 while 390 loses to 380.
      game().resetScore(11, 0);
      game().resetScore(14, 0);
      game().recordResult(2, 2, 900, 400, false);
      game().recordResult(2, 2, 950, 380, false);
      assertEquals(900, game().getScore(11));
      assertEquals(380, game().getScore(14));
      game().recordResult(2, 2, 850, 390, false);
      assertEquals(850, game().getScore(11));
      assertEquals(380, game().getScore(14));
      // The name beside entry 11 is written when its total improves, here by the current player.
      assertEquals(game().playerName, ((String[]) get(game(), "scoreNames"))[11]);
   }

   @Test
   void helpAndAboutShowTheirTextAndReturn() {
      for (String entry : new String[] {"Help", "About"}) {
         home();
         press(entry);
         Form form = waitFor(Form.class);
         assertEquals(entry, form.getTitle());
         assertTrue(((StringItem) form.get(0)).getText().length() > 100);
         press("Back");
         waitFor(Fly_MotoRaceT720.MainMenu.class);
      }
   }

   @Test
   void exitEndsTheMidlet() {
      home();
      press("Exit");
      // Exit clears the static instance; the game() call after it launches a fresh MIDlet so later
      // tests find one running.
      assertNull(Fly_MotoRaceT720.instance);
      game();
   }

   @Test
   void optionsTimesAndSavesSurviveARestart() throws Exception {
      home();
      // soundOn is set to true directly, so picking sound entry 1 below must be what turns it off
      // after the restart.
      game().soundOn = true;
      press("Options");
      Fly_MotoRaceT720.SetupScreen setup = waitFor(Fly_MotoRaceT720.SetupScreen.class);
      setup.playerField.setString("MAX");
      setup.soundGroup.setSelectedIndex(1, true);
      press("Ok");
      game().recordResult(2, 1, 777, 777, false);
      // Slot 3 is written as type 2; after the restart saveTypes[3] can only be 2 if it was read
      // back from the store.
      writeSave(3, 2, 1, 3, new int[] {0, 3, 1, 2}, new int[] {3, 2, 1, 0});

      Fly_MotoRaceT720 again = restart();
      assertEquals("MAX", again.playerName);
      assertFalse(again.soundOn);
      assertEquals(777, again.getScore(10));
      assertEquals("MAX", ((String[]) get(again, "scoreNames"))[10]);
      assertEquals(2, ((byte[]) get(again, "saveTypes"))[3]);
   }
}
