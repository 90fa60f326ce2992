package com.dralelio.mobile.Fly_MotoRaceT720;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import unnamed.RaceCanvas;

/**
 * Runs the game in MicroEmulator with no window, once per test JVM, and works its screens the
 * way the phone does: commands go to the screen's listener, keys to the canvas.
 */
final class Phone {

   static Fly_MotoRaceT720 game() {
      if (Fly_MotoRaceT720.instance == null) {
         if (MIDletBridge.getMicroEmulator() == null) {
            Headless.main(new String[] {"--appclassloader", "system", Fly_MotoRaceT720.class.getName()});
         } else {
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
         }
         waitFor(Fly_MotoRaceT720.MainMenu.class);
      }
      return Fly_MotoRaceT720.instance;
   }

   /** Ends the MIDlet through its Exit command and starts it again in the same emulator. */
   static Fly_MotoRaceT720 restart() {
      home();
      press("Exit");
      return game();
   }

   static Displayable current() {
      return Display.getDisplay(game()).getCurrent();
   }

   /** Back on the main menu, with any race stopped. */
   static void home() {
      RaceCanvas race = (RaceCanvas) get(game(), "raceCanvas");
      if (race != null && get(race, "ticker") != null && ((Thread) get(race, "ticker")).isAlive()) {
         race.stopRace();
      }
      game().showMainMenu();
      waitFor(Fly_MotoRaceT720.MainMenu.class);
   }

   @SuppressWarnings("unchecked")
   static <T> T waitFor(Class<T> screen) {
      until(() -> screen.isInstance(Display.getDisplay(Fly_MotoRaceT720.instance).getCurrent()), 5000);
      return (T) Display.getDisplay(Fly_MotoRaceT720.instance).getCurrent();
   }

   static void until(BooleanSupplier done, long millis) {
      long end = System.currentTimeMillis() + millis;
      while (!done.getAsBoolean()) {
         if (System.currentTimeMillis() > end) {
            throw new AssertionError("timed out on " + current());
         }
         try {
            Thread.sleep(20);
         } catch (InterruptedException e) {
            throw new AssertionError(e);
         }
      }
   }

   static List<String> labels(Displayable d) {
      List<String> labels = new ArrayList<>();
      for (Object c : (Vector<?>) call(d, "getCommands")) {
         labels.add(((Command) c).getLabel());
      }
      return labels;
   }

   /** Presses the command with this label once the current screen carries it. */
   static void press(String label) {
      until(() -> labels(current()).contains(label), 5000);
      Displayable d = current();
      for (Object c : (Vector<?>) call(d, "getCommands")) {
         if (((Command) c).getLabel().equals(label)) {
            ((CommandListener) call(d, "getCommandListener")).commandAction((Command) c, d);
            return;
         }
      }
   }

   /** Picks an entry of the current list. */
   static void select(int index) {
      waitFor(javax.microedition.lcdui.List.class).setSelectedIndex(index, true);
      press("Select");
   }

   /** Waits for the countdown, then holds 2 until the rider is over the line and the clock taken. */
   static RaceCanvas ride() {
      RaceCanvas race = waitFor(RaceCanvas.class);
      until(() -> (Integer) get(race, "countdownStep") == -1, 10000);
      race.keyPressed(Canvas.KEY_NUM2);
      Thread ticker = (Thread) get(race, "ticker");
      until(() -> (Boolean) get(race, "finishPending") && !ticker.isAlive(), 90000);
      return race;
   }

   /** Writes a save slot in the midlet's record layout, as saveSlot does. */
   static void writeSave(int slot, int type, int track, int place, int[] order, int[] points) throws Exception {
      game();
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeByte(type);
      out.writeLong(System.currentTimeMillis());
      out.writeInt(0);
      for (int racer : order) {
         out.writeByte(racer);
      }
      out.writeInt(track);
      out.writeInt(place);
      for (int point : points) {
         out.writeByte(point);
      }
      RecordStore store = RecordStore.openRecordStore("fly_race_saves", true);
      store.setRecord(slot + 1, bytes.toByteArray(), 0, bytes.size());
      store.closeRecordStore();
   }

   static Object get(Object o, String name) {
      for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
         try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
         } catch (NoSuchFieldException e) {
            continue;
         } catch (IllegalAccessException e) {
            throw new AssertionError(e);
         }
      }
      throw new AssertionError("no field " + name);
   }

   private static Object call(Object o, String name) {
      try {
         Method m = Displayable.class.getDeclaredMethod(name);
         m.setAccessible(true);
         return m.invoke(o);
      } catch (Exception e) {
         throw new AssertionError(e);
      }
   }
}
