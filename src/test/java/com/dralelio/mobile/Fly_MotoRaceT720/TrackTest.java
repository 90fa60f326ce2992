/*
 * Checks the tracks' shape by calling RaceCanvas.updateView at each position of a lap, and checks
 * that a track loaded through resource streams that hand over at most 64 bytes per read equals the
 * one loaded normally.
 */
package com.dralelio.mobile.Fly_MotoRaceT720;

import static com.dralelio.mobile.Fly_MotoRaceT720.Phone.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import unnamed.RaceCanvas;
import unnamed.Rider;

class TrackTest {

   /**
    * Walks the rider's view once round each track: the heading never jumps, it turns once round
    * (Alps and City clockwise, Desert and Bonus the other way), and the road ahead bends the same
    * way on screen.
    */
   @Test
   void everyTrackIsALoopThatTurnsOnceRoundTheWayTheRoadBends() {
      // Each track length is ten times its entry: 2850, 2830, 4360 and 3440.
      int[] points = {285, 283, 436, 344};
      for (int track = 0; track < 4; track++) {
         home();
         game().startRace(0, track, 0, 0);
         RaceCanvas race = waitFor(RaceCanvas.class);
         Rider player = (Rider) get(race, "player");
         int length = (Integer) get(race, "trackLength");
         assertEquals(points[track] * 10, length);
         int heading = (Integer) get(race, "curve");
         int turned = 0;
         long bend = 0;
         // Position runs up to length inclusive, so the last step wraps to 0 and the turn back to
         // the start is counted.
         for (int position = 0; position <= length; position++) {
            player.position = position % length;
            race.updateView();
            // Adding 540 before mod 360 and taking 180 off maps a heading change into -180..179,
            // e.g. 359 to 1 gives (1 - 359 + 540) % 360 - 180 = 2.
            int step = ((Integer) get(race, "curve") - heading + 540) % 360 - 180;
            assertTrue(Math.abs(step) <= 3, "track " + track + " jumps " + step + " at " + position);
            turned += step;
            heading += step;
            // The first value of row 59 is summed over the whole lap; its sign must match the way
            // the track turns.
            bend += ((int[][]) get(race, "nearbySegments"))[59][0];
         }
         // Headings grow on left turns, so Alps and City (even) must fall by 360 and Desert and
         // Bonus rise by 360.
         int way = track % 2 == 0 ? -1 : 1;
         // the view ignores one-degree changes, so it may end a degree short
         assertEquals(360 * way, turned, 1, "track " + track);
         assertTrue(bend * way > 0, "track " + track);
      }
      home();
   }

   /** A phone's resource stream may hand the track over a few bytes per read; the track is the same. */
   @Test
   void aTrackReadInPiecesIsTheSameTrack() throws Exception {
      home();
      game().startRace(0, 0, 0, 0);
      Object whole = get(waitFor(RaceCanvas.class), "trackSegments");
      home();
      // Defines each unnamed.* class afresh from its class file, so this copy of RaceCanvas
      // belongs to this loader, while all other classes come from the parent.
      ClassLoader pieces = new ClassLoader(RaceCanvas.class.getClassLoader()) {
         @Override
         protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            // Loading runs under the per-name lock, as defining the same class twice in one loader
            // fails.
            synchronized (getClassLoadingLock(name)) {
               Class<?> c = findLoadedClass(name);
               if (c == null && name.startsWith("unnamed.")) {
                  try {
                     byte[] b = Files.readAllBytes(Paths.get(getParent().getResource(name.replace('.', '/') + ".class").toURI()));
                     c = defineClass(name, b, 0, b.length);
                  } catch (Exception e) {
                     throw new ClassNotFoundException(name, e);
                  }
               }
               return c != null ? c : super.loadClass(name, resolve);
            }
         }

         @Override
         public InputStream getResourceAsStream(String name) {
            return new FilterInputStream(getParent().getResourceAsStream(name)) {
               @Override
               public int read(byte[] b, int off, int len) throws IOException {
                  // Each read returns at most 64 bytes, so a reader that expects one read to fill
                  // its buffer would load a different track.
                  return super.read(b, off, Math.min(len, 64));
               }
            };
         }
      };
      // This RaceCanvas is a different class from the imported one, so it is built and driven by
      // reflection only.
      Object race = pieces.loadClass(RaceCanvas.class.getName()).getConstructor(Fly_MotoRaceT720.class).newInstance(game());
      race.getClass().getMethod("startRace", int.class, int.class, int.class, int.class).invoke(race, 0, 0, 0, 0);
      // The race's ticker is halted at once so its thread does not keep running after the check.
      Object ticker = get(race, "ticker");
      Method halt = ticker.getClass().getMethod("halt");
      halt.setAccessible(true);
      halt.invoke(ticker);
      // deepEquals compares the nested segment arrays element by element.
      assertTrue(Arrays.deepEquals((Object[]) whole, (Object[]) get(race, "trackSegments")));
   }
}
