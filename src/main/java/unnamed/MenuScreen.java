package unnamed;

import com.dralelio.mobile.Fly_MotoRaceT720.Fly_MotoRaceT720;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * Race setup: the race type and, for a Race, the track, the laps and the opponents. A Knockout or
 * a Tournament always starts on the first track with three opponents.
 */
public class MenuScreen extends Form implements CommandListener {

   private Fly_MotoRaceT720 game;
   private ChoiceGroup typeGroup = new ChoiceGroup("Race Type:", Choice.EXCLUSIVE,
         new String[] {"Race", "Knockout", "Tournament"}, null);
   private ChoiceGroup trackGroup = new ChoiceGroup("Track:", Choice.EXCLUSIVE,
         new String[] {"Alps", "Desert", "City", "Bonus"}, null);
   private ChoiceGroup lapsGroup = new ChoiceGroup("Laps:", Choice.EXCLUSIVE,
         new String[] {"1", "2", "3", "4"}, null);
   private ChoiceGroup opponentsGroup = new ChoiceGroup("Opponents:", Choice.EXCLUSIVE,
         new String[] {"0", "1", "2", "3"}, null);
   private Command startCommand = new Command("Start", Command.OK, 1);
   private Command backCommand = new Command("Back", Command.BACK, 2);

   public MenuScreen(Fly_MotoRaceT720 game) {
      super("Race Setup");
      this.game = game;
      append(typeGroup);
      append(trackGroup);
      append(lapsGroup);
      append(opponentsGroup);
      addCommand(startCommand);
      addCommand(backCommand);
      setCommandListener(this);
   }

   /**
    * Laps are handed on as RaceCanvas.startRace counts them, 0 for one lap: a Knockout rides 3 and
    * a Tournament 4. The Bonus track (3) starts only once its best-lap entry is no longer -1.
    */
   public void commandAction(Command c, Displayable d) {
      int mode = typeGroup.getSelectedIndex();
      if (c == backCommand) {
         game.showMainMenu();
      } else if (mode > 0) {
         game.startRace(mode, 0, mode + 1, 3);
      } else if (trackGroup.getSelectedIndex() < 3 || game.getBestLap(3) != -1) {
         game.startRace(mode, trackGroup.getSelectedIndex(), lapsGroup.getSelectedIndex(),
                        opponentsGroup.getSelectedIndex());
      }
   }
}
