/*
 * Starts races through the Start and setup screens, rides them with Phone.ride and checks the
 * ranking, the recorded times, the pause menu's effect on the race clock, and loading and saving
 * series slots. Save slots are written directly with writeSave and the MIDlet is restarted, so the
 * slot list is read back from the record store. Each test ends on the main menu through home or
 * the menus so the ticker thread is stopped for the next test.
 */
package com.dralelio.mobile.Fly_MotoRaceT720;

import static com.dralelio.mobile.Fly_MotoRaceT720.Phone.*;
import static org.junit.jupiter.api.Assertions.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.jupiter.api.Test;

import unnamed.MenuScreen;
import unnamed.RaceCanvas;

class RaceTest {

   /** Start, then the setup's start command with Race on the given track, laps and opponents. */
   static RaceCanvas race(int track, int laps, int opponents) {
      home();
      press("Start");
      // The groups are found by MenuScreen's append order: 0 type, 1 track, 2 laps, 3 opponents;
      // laps go in as laps - 1, so one lap picks entry 0.
      MenuScreen setup = waitFor(MenuScreen.class);
      ((ChoiceGroup) setup.get(0)).setSelectedIndex(0, true);
      ((ChoiceGroup) setup.get(1)).setSelectedIndex(track, true);
      ((ChoiceGroup) setup.get(2)).setSelectedIndex(laps - 1, true);
      ((ChoiceGroup) setup.get(3)).setSelectedIndex(opponents, true);
      press("Start");
      return waitFor(RaceCanvas.class);
   }

   @Test
   void aRaceIsRiddenToTheFinishAndItsTimesRecorded() {
      race(0, 1, 1);
      // Entries 0 and 4 are cleared after the race starts but before it is ridden, so the finished
      // race must write its total time into both.
      game().resetScore(0, 0);
      game().resetScore(4, 0);
      RaceCanvas race = ride();
      int[][] places = (int[][]) get(race, "ranking");
      // The player plus one opponent gives two ranking rows.
      assertEquals(2, places.length);
      assertEquals(3, places[0][0]);
      long total = (Long) get(race, "totalTime");
      // Only a lower bound is checked on the total time.
      assertTrue(total > 20, "race time " + total);

      // 5 moves on from the finish to the result table, shown with showHighscore false.
      race.keyPressed(Canvas.KEY_NUM5);
      Canvas result = waitFor(Fly_MotoRaceT720.HighscoreCanvas.class);
      assertEquals(false, get(result, "showHighscore"));
      assertEquals(total, game().getScore(0));
      assertEquals(total, game().getScore(4));
      assertEquals(game().playerName, ((String[]) get(game(), "scoreNames"))[0]);
      press("Ok");
      waitFor(Fly_MotoRaceT720.MainMenu.class);
   }

   @Test
   void theMenuPausesTheClockAndEndsTheRace() throws Exception {
      // Desert, one lap, no opponents; the Menu command is pressed only once the countdown is
      // over.
      RaceCanvas race = race(1, 1, 0);
      until(() -> (Integer) get(race, "countdownStep") == -1, 10000);
      press("Menu");
      List menu = waitFor(List.class);
      assertEquals(2, menu.size());
      assertEquals("Continue Race", menu.getString(0));
      Object ticker = get(race, "ticker");
      // startMillis is read before a 600 ms pause and after the race resumes; it must move forward
      // by at least the pause, so paused time is left out of the race time.
      long started = (Long) get(ticker, "startMillis");
      Thread.sleep(600);
      select(0);
      waitFor(RaceCanvas.class);
      assertTrue((Long) get(ticker, "startMillis") - started >= 600);

      // The second menu entry ends the race: the main menu shows and the ticker thread must stop
      // within 2 s.
      press("Menu");
      waitFor(List.class);
      select(1);
      waitFor(Fly_MotoRaceT720.MainMenu.class);
      until(() -> !((Thread) ticker).isAlive(), 2000);
   }

   @Test
   void aSavedSlotRestartsItsSeriesAndAnEmptyOneDoesNothing() throws Exception {
      // Slot 0 holds a Knockout (type 1) on track 1; slot 5 is written with type 0 and zeros,
      // which the list shows as "(empty)".
      writeSave(0, 1, 1, 3, new int[] {1, 3, 0, 2}, new int[] {3, 2, 1, 0});
      writeSave(5, 0, 0, 0, new int[4], new int[4]);
      restart();
      press("Load Race");
      List slots = waitFor(List.class);
      assertTrue(slots.getString(0).startsWith("K. O. "), slots.getString(0));
      assertEquals("(empty)", slots.getString(5));
      // Picking the empty slot must leave the slot list current; the 200 ms sleep gives any screen
      // change time to happen.
      select(5);
      Thread.sleep(200);
      assertSame(slots, current());

      // Loading slot 0 resumes the Knockout on track 1 with two opponents and 3 laps, the lap
      // count a Knockout started from the setup also gets.
      select(0);
      RaceCanvas race = waitFor(RaceCanvas.class);
      assertEquals(1, race.raceMode);
      assertEquals(1, race.trackIndex);
      assertArrayEquals(new int[] {3, 2}, race.results[1]);
      assertEquals(2, get(race, "opponentCount"));
      assertEquals(3, get(race, "lapCount"));
      home();
   }

   @Test
   void saveWritesAnEmptySlotAtOnceAndAsksBeforeOverwriting() throws Exception {
      // A Tournament to load goes in slot 0 and slot 1 is left empty to save into.
      writeSave(0, 2, 1, 3, new int[] {0, 3, 1, 2}, new int[] {3, 2, 1, 0});
      writeSave(1, 0, 0, 0, new int[4], new int[4]);
      restart();
      press("Load Race");
      select(0);
      waitFor(RaceCanvas.class);
      press("Menu");
      List menu = waitFor(List.class);
      // While a Tournament runs, the third menu entry reads "Save Tournament"; saving into empty
      // slot 1 writes at once and returns to the ResumeMenu with saveTypes[1] set to 2.
      assertEquals("Save Tournament", menu.getString(2));
      select(2);
      waitFor(Fly_MotoRaceT720.SaveScreen.class);
      select(1);
      waitFor(Fly_MotoRaceT720.ResumeMenu.class);
      assertEquals(2, ((byte[]) get(game(), "saveTypes"))[1]);

      // Slot 1 is now filled, so saving there asks first with a form; Back returns to the slot
      // list without writing.
      select(2);
      waitFor(Fly_MotoRaceT720.SaveScreen.class);
      select(1);
      waitFor(Form.class);
      press("Back");
      waitFor(Fly_MotoRaceT720.SaveScreen.class);
      // The 5 ms sleep lets the clock move, so the time stored by the confirmed overwrite must be
      // strictly later.
      long saved = ((long[]) get(game(), "saveTimes"))[1];
      Thread.sleep(5);
      select(1);
      waitFor(Form.class);
      press("Ok");
      waitFor(Fly_MotoRaceT720.ResumeMenu.class);
      assertTrue(((long[]) get(game(), "saveTimes"))[1] > saved);
      home();
   }
}
