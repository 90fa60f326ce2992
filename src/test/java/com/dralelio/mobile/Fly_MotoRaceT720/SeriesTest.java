/*
 * Covers the race types: the setup screen must hand its choices to the race and keep the Bonus
 * track locked, and the last race of a loaded Knockout or Tournament must end the series when won,
 * a Tournament win also unlocking Bonus. Series states are written into save slots with writeSave
 * and loaded after a restart, then ridden to the finish with Phone.ride.
 */
package com.dralelio.mobile.Fly_MotoRaceT720;

import static com.dralelio.mobile.Fly_MotoRaceT720.Phone.*;
import static org.junit.jupiter.api.Assertions.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;

import org.junit.jupiter.api.Test;

import unnamed.MenuScreen;
import unnamed.RaceCanvas;

class SeriesTest {

   @Test
   void theSetupStartsTheChosenRaceAndKeepsBonusLocked() {
      // userDifficulty is put back right after the start, yet the race must keep 1, so the value
      // is taken when the race starts.
      game().userDifficulty = 1;
      RaceCanvas race = RaceTest.race(2, 1, 2);
      game().userDifficulty = 0;
      assertEquals(1, race.difficulty);
      assertEquals(0, race.raceMode);
      assertEquals(2, race.trackIndex);
      assertEquals(2, get(race, "opponentCount"));
      assertEquals(1, get(race, "lapCount"));
      Object[] opponents = (Object[]) get(race, "opponents");
      // With two opponents the second rival is active and the third is not.
      assertEquals(true, get(opponents[1], "active"));
      assertEquals(false, get(opponents[2], "active"));

      home();
      // With entry 19 at -1, Bonus (track 3) must be refused and the setup form stays current.
      game().resetScore(19, -1);
      press("Start");
      MenuScreen setup = waitFor(MenuScreen.class);
      ((ChoiceGroup) setup.get(1)).setSelectedIndex(3, true);
      press("Start");
      assertSame(setup, current());
      press("Back");
      waitFor(Fly_MotoRaceT720.MainMenu.class);

      // A Tournament ignores the track, lap and opponent picks: track 0, three opponents, and laps
      // index mode + 1 = 3, which is 4 laps.
      press("Start");
      ((ChoiceGroup) waitFor(MenuScreen.class).get(0)).setSelectedIndex(2, true);
      press("Start");
      race = waitFor(RaceCanvas.class);
      assertEquals(2, race.raceMode);
      assertEquals(0, race.trackIndex);
      assertEquals(3, get(race, "opponentCount"));
      assertEquals(4, get(race, "lapCount"));
      home();
   }

   @Test
   void winningTheLastKnockoutRaceWinsTheKnockout() throws Exception {
      // A Knockout on track 2 is saved in slot 2; once loaded it runs with one opponent.
      writeSave(2, 1, 2, 2, new int[] {3, 0, 1, 2}, new int[] {3, 2, 1, 0});
      restart();
      press("Load Race");
      select(2);
      RaceCanvas race = ride();
      assertEquals(1, get(race, "opponentCount"));
      // Each 5 moves on one screen: the finish to the Knockout win, then to the main menu.
      race.keyPressed(Canvas.KEY_NUM5);
      until(() -> (Boolean) get(race, "showKnockout"), 5000);
      race.keyPressed(Canvas.KEY_NUM5);
      waitFor(Fly_MotoRaceT720.MainMenu.class);
   }

   @Test
   void leadingAfterTheLastTournamentRaceWinsAndUnlocksBonus() throws Exception {
      // The Bonus lock is set before a Tournament on track 2 is loaded from slot 4.
      game().resetScore(19, -1);
      writeSave(4, 2, 2, 3, new int[] {3, 0, 1, 2}, new int[] {6, 4, 2, 0});
      restart();
      press("Load Race");
      select(4);
      RaceCanvas race = ride();
      race.keyPressed(Canvas.KEY_NUM5);
      until(() -> (Boolean) get(race, "showResults"), 5000);
      assertArrayEquals(new int[] {3, 9}, race.results[0]);
      race.keyPressed(Canvas.KEY_NUM5);
      until(() -> (Boolean) get(race, "showWin"), 5000);
      // After the Tournament win getBestLap(3) reads 0 instead of -1, which lets MenuScreen start
      // the Bonus track.
      assertEquals(0, game().getBestLap(3));
      race.keyPressed(Canvas.KEY_NUM5);
      waitFor(Fly_MotoRaceT720.MainMenu.class);
   }
}
