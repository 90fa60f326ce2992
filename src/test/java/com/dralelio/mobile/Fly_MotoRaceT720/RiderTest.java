/*
 * Checks the bikes inside running races on the Alps track: the grid order, how keys set throttle,
 * steering and lean, what contact between bikes does, and how the difficulty sets a rival's pace.
 * started waits for the countdown to end before any key is pressed.
 */
package com.dralelio.mobile.Fly_MotoRaceT720;

import static com.dralelio.mobile.Fly_MotoRaceT720.Phone.*;
import static org.junit.jupiter.api.Assertions.*;

import javax.microedition.lcdui.Canvas;

import org.junit.jupiter.api.Test;

import unnamed.Opponent;
import unnamed.RaceCanvas;
import unnamed.Rider;

class RiderTest {

   static RaceCanvas started(int opponents) {
      RaceCanvas race = RaceTest.race(0, 1, opponents);
      until(() -> (Integer) get(race, "countdownStep") == -1, 10000);
      return race;
   }

   @Test
   void theKeysPaceSteerAndLeanTheRiderFromTheBackOfTheGrid() {
      // At the grid distance is -GRID_GAP * (slot + 1), e.g. -15 for slot 0 and -60 for slot 3, so
      // the player must hold a slot behind every rival.
      RaceCanvas race = started(3);
      Rider player = (Rider) get(race, "player");
      for (Object rival : (Object[]) get(race, "opponents")) {
         assertTrue(player.distance < ((Opponent) rival).distance);
      }
      // Throttle up adds 1 a tick, so passing 30 takes 31 ticks; 8 takes off 2 a tick, stopping at
      // 0.
      race.keyPressed(Canvas.KEY_NUM2);
      until(() -> player.speed > 30, 3000);
      race.keyPressed(Canvas.KEY_NUM8);
      until(() -> player.speed < 10, 3000);

      int lateral = player.lateral;
      // 4 leans left at once and moves the bike 3 px a tick, so more than 10 px needs at least 4
      // ticks.
      race.keyPressed(Canvas.KEY_NUM4);
      assertEquals(-1, player.getTilt());
      until(() -> player.lateral < lateral - 10, 3000);
      // 9 leans right and sets the throttle down at the same time; releasing it must clear both.
      race.keyPressed(Canvas.KEY_NUM9);
      assertEquals(1, player.getTilt());
      assertEquals(Rider.THROTTLE_DOWN, player.throttle);
      race.keyReleased(Canvas.KEY_NUM9);
      assertEquals(0, player.getTilt());
      assertEquals(Rider.THROTTLE_NONE, player.throttle);
      home();
   }

   @Test
   void contactSlowsBothBikesAndPushesTheRiderAside() {
      RaceCanvas race = started(1);
      Rider player = (Rider) get(race, "player");
      Opponent rival = ((Opponent[]) get(race, "opponents"))[0];
      // Both bikes ride at 40, side by side 5 px apart at the same position; contact must bring
      // both below 30 within a second and leave them at least 15 px apart.
      rival.push(40);
      player.bounce(40);
      player.setLateral(rival.offset + 5);
      player.position = rival.position;
      until(() -> player.speed < 30 && rival.speed < 30, 1000);
      assertTrue(Math.abs(player.lateral - rival.offset) >= 15);
      home();
   }

   @Test
   void hardRivalsRideFasterThanEasyOnes() {
      RaceCanvas race = started(0);
      int[] ridden = new int[2];
      for (int difficulty = 0; difficulty < 2; difficulty++) {
         // start reads TOP_SPEEDS[canvas.difficulty], so the difficulty is set on the canvas
         // before each rival is started.
         race.difficulty = difficulty;
         Opponent rival = new Opponent(race, 0);
         rival.trackLength = 2850;
         rival.reset();
         rival.start(0);
         // Over 1000 ticks Easy covers about 36 * 1000 / 16 = 2250 units and Hard about 2750, less
         // the ramp-up and the random drops of up to 5 below the top speed.
         for (int tick = 0; tick < 1000; tick++) {
            rival.advance();
         }
         ridden[difficulty] = rival.distance;
      }
      assertTrue(ridden[1] > ridden[0], ridden[0] + " " + ridden[1]);
      home();
   }
}
