/*
 * Runs the game's menus and keeps its scores, settings and saved races in three record stores:
 * fly_race_score, fly_race_setup and fly_race_saves. The constructor loads each store into the
 * fields below. When a read fails, it writes default records instead. The inner screens move the
 * display between menus through the static instance and the show methods. The race itself is
 * handed to a RaceCanvas. Each store method opens the shared recordStore handle, reads or writes,
 * and closes it again before returning.
 */
package com.dralelio.mobile.Fly_MotoRaceT720;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import unnamed.MenuScreen;
import unnamed.MidletBase;
import unnamed.RaceCanvas;

/**
 * Main MIDlet of the racing game.
 * It manages the menus, the high score table, the player settings and the saved races.
 */
public class Fly_MotoRaceT720 extends MidletBase implements CommandListener {

    /**
     * Set in the constructor and cleared by exitMidlet. The inner screens and helpers pass it to
     * Display.getDisplay and use it as a command listener, so it must be set before any screen is
     * shown.
     */
    public static Fly_MotoRaceT720 instance;
    
    /**
     * Only the main menu is built when the object is created. The other screens stay null until a
     * show or ensure method first needs them, and after that they are reused.
     */
    private MainMenu mainMenu = new MainMenu();
    private HighscoreCanvas highscoreCanvas;
    private RaceCanvas raceCanvas;
    private MenuScreen gameMenu;
    private LoadScreen loadScreen;
    private SetupScreen setupScreen;
    private ResumeMenu resumeMenu;
    private SaveScreen saveScreen;
    private Form overwriteForm;
    private Form clearConfirmForm;

    private Image splashImage;

    /**
     * These mirror the fly_race_setup record. The constructor reads them, saveSetup writes them,
     * and SetupScreen.populate copies them into its controls.
     */
    public boolean soundOn = true;
    public int userDifficulty = 0;
    public String playerName = "";

    /**
     * Indexed by level 0 to 3, which is also the row of five entries that level owns in
     * highScores.
     */
    private static final String[] levelNames = {"Alps", "Desert", "City", "Bonus"};
    /**
     * Indexed by race mode 0 to 2. A saved race keeps its mode as its type byte, and modes 1 and 2
     * are the only ones ResumeMenu offers to save.
     */
    private static final String[] raceModeNames = {"Race", "Knockout", "Tournament"};
    
    /**
     * Twenty entries, five for each of the four levels. Entry i is stored as record id i + 1, and
     * scoreNames holds the name beside each time.
     */
    private int [] highScores = new int[20]; 
    private String [] scoreNames = new String [20];
    /**
     * Shared by every store method. Each method reassigns it by opening a store, and closes the
     * store before leaving, unless an exception is thrown part way.
     */
    private RecordStore recordStore = null;

    /**
     * Six save slots held as parallel arrays indexed by slot 0 to 5. Slot n is stored as record id
     * n + 1 in fly_race_saves. A type of 0 marks the slot empty, and the arrays start zero-filled,
     * so a new store is written with all six slots empty.
     */
    private byte[] saveTypes = new byte[6];
    private long[] saveTimes = new long[6];
    private int[] saveOrders = new int[6];
    private byte[][] saveRacerIds= new byte[6][4];
    private byte[][] savePoints= new byte[6][4];
    private int[] saveTrackIndexes = new int[6];
    private int[] saveOpponentCounts = new int[6];

    /**
     * The last result given to recordResult. HighscoreCanvas reads these four fields when it draws
     * the race-result view.
     */
    private int raceLevel;
    private int bestLap = 0;
    private int raceTime;
    private int lapCount;

    /**
     * The work is done in a fixed order: scores, setup, saves, splash image, default player name,
     * and finally the race canvas.
     */
    public Fly_MotoRaceT720() {
        System.gc();
        instance = this;
        boolean initScores = false;

        // Open Record Store
        try {
            // The store is opened without creating it, so on first run this throws and the catch
            // block sets initScores, which sends control to the default-writing block below.
            recordStore = RecordStore.openRecordStore("fly_race_score", false);
            ByteArrayInputStream bais = null;
            DataInputStream dis = null;
            byte[] rec = null;
            
            // Each score record is a 4-byte int followed by 8 name bytes. Table index i lives at
            // record id i + 1, since record ids start at 1.
            for(int i = 0; i < highScores.length; i++) {
                rec = recordStore.getRecord(i + 1);
                bais = new ByteArrayInputStream(rec);
                dis = new DataInputStream(bais);
                highScores[i] = dis.readInt();
                byte[] n = new byte[8];
                // The name is read as exactly 8 bytes, because the writers pad it with spaces to
                // that length. The trim below then removes the padding.
                dis.read(n);
                scoreNames[i] = new String(n, 0, 8);
                scoreNames[i] = scoreNames[i].trim();
                dis.close();
                bais.close();
            }
            recordStore.closeRecordStore();
        }
        catch(Exception e) {
            System.out.println(e);
            initScores = true;
        }

        // Init record store
        if(initScores) {
            for(int i = 0; i < highScores.length; i++) {
                highScores[i] = 0;
            }
            // Entry 19, the best-lap entry of level 3, starts at -1 instead of 0. The clear
            // command in commandAction leaves this -1 untouched.
            highScores[highScores.length - 1] = -1;
            for(int i = 0; i < scoreNames.length; i++) {
                scoreNames[i] = "---";
            }
            try {
                // This time the store is created if missing. In a freshly created store, the
                // twenty addRecord calls get ids 1 to 20 in order, which matches the ids the read
                // loop and setScore use.
                recordStore = RecordStore.openRecordStore("fly_race_score", true);
                ByteArrayOutputStream baos = null;
                DataOutputStream dos = null;
                byte[] rec = null;
                for(int i = 0; i < highScores.length; i++) {
                    baos = new ByteArrayOutputStream();
                    dos = new DataOutputStream(baos);
                    rec = null;
                    dos.writeInt(highScores[i]);
                    String n = scoreNames[i].trim();
                    // Padding to 8 characters keeps every record the same length. For example,
                    // "---" is written as "---" plus five spaces.
                    while(n.length() < 8) {
                        n += " ";
                    }
                    dos.write(n.getBytes());
                    rec = baos.toByteArray();
                    dos.close();
                    baos.close();
                    recordStore.addRecord(rec, 0, rec.length);
                }
                recordStore.closeRecordStore();
            }
            catch(Exception e) {
                System.out.println(e.toString());
            }
        }

        // Get setup from RS
        try {
            // Opened with create set to true, so a missing store becomes an empty one. With no
            // records, the field defaults are kept, and the playerName check below then writes the
            // first record.
            recordStore = RecordStore.openRecordStore("fly_race_setup", true);
            if(recordStore.getNumRecords() > 0) {
                ByteArrayInputStream bais = null;
                DataInputStream dis = null;
                byte[] rec = null;
    
                // The setup record is 10 bytes: a sound flag, a difficulty byte and 8 padded name
                // bytes.
                rec = recordStore.getRecord(1);
                bais = new ByteArrayInputStream(rec);
                dis = new DataInputStream(bais);
                byte[] setup = new byte[10];
                dis.readFully(setup);
                
                // Any nonzero sound byte counts as on. The difficulty byte below is treated the
                // same way, so any nonzero value becomes 1.
                if(setup[0] == 0) {
                    soundOn = false;
                }
                else {
                    soundOn = true;
                }
                
                if(setup[1] == 0) {
                    userDifficulty = 0;
                }
                else {
                    userDifficulty = 1;
                }
                // The name occupies bytes 2 to 9 of the record.
                playerName = new String(setup, 2, 8);
                playerName = playerName.trim();
                dis.close();
                bais.close();
            }
            recordStore.closeRecordStore();
        }
        catch(Exception e) {
            System.out.println("Error RS Setup");
        }

        boolean initSaves = false;
        
        // Open Saves
        try {
            // As with the scores, the store is opened without creating it, so on first run the
            // catch block sets initSaves and empty slots are written.
            recordStore = RecordStore.openRecordStore("fly_race_saves", false);
            ByteArrayInputStream bais = null;
            DataInputStream dis = null;
            byte[] rec = null;
            
            // Each save record holds, in this order: the type byte, the time long, the saveOrders
            // int, 4 racer id bytes, the track int, the saveOpponentCounts int and 4 points bytes,
            // 29 bytes in all. The id and points bytes are not adjacent. The writers in the init
            // block and in saveSlot must keep exactly this order.
            for(int i = 0; i < 6; i++) {
                rec = recordStore.getRecord(i + 1);
                bais = new ByteArrayInputStream(rec);
                dis = new DataInputStream(bais);
                saveTypes[i] = dis.readByte();
                saveTimes[i] = dis.readLong();
                saveOrders[i] = dis.readInt();
                dis.read(saveRacerIds[i]);
                saveTrackIndexes[i] = dis.readInt();
                saveOpponentCounts[i] = dis.readInt();
                dis.read(savePoints[i]);
                dis.close();
                bais.close();
            }
            recordStore.closeRecordStore();
        }
        catch(Exception e) {
            System.out.println(e);
            initSaves = true;
        }

        // Init saves
        if(initSaves) {
            try {
                // Writes the arrays as they stand, which are all zero on first run. That gives six
                // empty slots at record ids 1 to 6, in the same 29-byte layout the read loop
                // expects.
                recordStore = RecordStore.openRecordStore("fly_race_saves", true);
                ByteArrayOutputStream baos = null;
                DataOutputStream dos = null;
                byte[] rec = null;
                
                for(int i = 0; i < 6; i++) {
                    baos = new ByteArrayOutputStream();
                    dos = new DataOutputStream(baos);
                    rec = null;
                    dos.writeByte(saveTypes[i]);
                    dos.writeLong(saveTimes[i]);
                    dos.writeInt(saveOrders[i]);
                    dos.write(saveRacerIds[i]);
                    dos.writeInt(saveTrackIndexes[i]);
                    dos.writeInt(saveOpponentCounts[i]);
                    dos.write(savePoints[i]);

                    rec = baos.toByteArray();
                    dos.close();
                    baos.close();
                    recordStore.addRecord(rec, 0, rec.length);
                }
                recordStore.closeRecordStore();
            }
            catch(Exception e) {
                System.out.println(e.toString());
            }
        }
        
        try {
            // If the image cannot be loaded, the exception is only printed and splashImage stays
            // null.
            splashImage = Image.createImage("/splash.png");
        }
        catch(Exception e) {
            System.out.println(e);
        }
        
        // An empty name, either from first run or from a record whose name bytes were all spaces,
        // is replaced with "YOU" and saved straight away. saveSetup then adds record 1 if the
        // store is still empty.
        if(playerName.length() == 0) {
            playerName = "YOU";
            saveSetup(soundOn, userDifficulty, playerName);
        }
        
        System.gc();
        // The race canvas is created here, so later calls to ensureRaceCanvas find it already
        // built.
        ensureRaceCanvas();
        System.gc();
    }
    
    public void setScore(int level, int slot, int result) {
        // Memory index level * 5 + slot maps to record id level * 5 + slot + 1, since record ids
        // start at 1. The name stored with the score is always the current player name.
        highScores[level * 5 + slot] = result;
        scoreNames[level * 5 + slot] = playerName;
        
        try {
            recordStore = RecordStore.openRecordStore("fly_race_score", true);
            ByteArrayOutputStream baos = null;
            DataOutputStream dos = null;
            byte[] rec = null;

            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
            rec = null;
            dos.writeInt(result);
            String n = playerName.trim();
            while(n.length() < 8) {
                n += " ";
            }
            dos.write(n.getBytes());
            rec = baos.toByteArray();
            dos.close();
            baos.close();
            recordStore.setRecord(level * 5 + slot + 1, rec, 0, rec.length);

            recordStore.closeRecordStore();
        }
        catch(Exception e) {
            System.out.println(e.toString());
        }
    }
    
    /**
     * Used only by the clear command. It sets entry pos to res with the name "---" and rewrites
     * record pos + 1.
     */
    public void resetScore(int pos, int res) {
        highScores[pos] = res;
        scoreNames[pos] = "---";

        try {
            recordStore = RecordStore.openRecordStore("fly_race_score", true);
            ByteArrayOutputStream baos = null;
            DataOutputStream dos = null;
            byte[] rec = null;
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
            rec = null;
            dos.writeInt(res);
            String n = scoreNames[pos].trim();
            while(n.length() < 8) {
                n += " ";
            }
            dos.write(n.getBytes());
            rec = baos.toByteArray();
            dos.close();
            baos.close();
            recordStore.setRecord(pos + 1, rec, 0, rec.length);

            recordStore.closeRecordStore();
        }
        catch(Exception e) {
            System.out.println(e.toString());
        }
    }

    /**
     * pos is a table index, level * 5 + slot, from 0 to 19.
     */
    public int getScore(int pos) {
        return highScores[pos];
    }

    /**
     * The best-lap entry of a level; -1 while the level is still locked.
     */
    public int getBestLap(int level) {
        return getScore(level * 5 + 4);
    }

    /**
     * The canvas is created once, then reused for every started or restored race.
     */
    private void ensureRaceCanvas() {
        if(raceCanvas == null) {
            raceCanvas = new RaceCanvas(instance);
        }
    }
    
    /**
     * The midlet itself listens to this canvas, so its Back, Ok and Clear commands all arrive at
     * the outer commandAction.
     */
    private void ensureHighscoreCanvas() {
        if(highscoreCanvas == null) {
            highscoreCanvas = new HighscoreCanvas();
            highscoreCanvas.setCommandListener(instance);
        }
    }
    
    /**
     * The RaceCanvas call takes opponents before laps, so the order here differs from this
     * method's own parameters.
     */
    public void startRace(int mode, int tracknum, int laps, int opponents) {
        ensureRaceCanvas();
        raceCanvas.startRace(mode, tracknum, opponents, laps);
        Display.getDisplay(instance).setCurrent(raceCanvas);
    }

    /**
     * Passes the slot's stored fields back to the race canvas. The caller makes sure the slot is
     * not empty by checking saveTypes first.
     */
    public void restoreRace(int slot) {
        ensureRaceCanvas();
        raceCanvas.restoreRace(saveTypes[slot], saveTrackIndexes[slot], saveRacerIds[slot], saveOrders[slot], saveOpponentCounts[slot], savePoints[slot]);
        Display.getDisplay(instance).setCurrent(raceCanvas);
    }

    public void showMainMenu() {
        Display.getDisplay(this).setCurrent(mainMenu);
    }

    /**
     * populate is run on every visit so the controls show the current settings.
     * SetupScreen.commandAction removes its items again before leaving, so they are not appended
     * twice.
     */
    private void showSetupScreen() {
        if(setupScreen == null) {
            setupScreen = new SetupScreen();
        }
        setupScreen.populate();
        Display.getDisplay(instance).setCurrent(setupScreen);
    }
    
    private void showGameMenu() {
        if(gameMenu == null) {
            gameMenu = new MenuScreen(instance);
        }
        Display.getDisplay(instance).setCurrent(gameMenu);
    }

    /**
     * The form is built once, with saveScreen as its listener, so its Ok and Back reach
     * SaveScreen.commandAction. This method is only reached from SaveScreen, after saveScreen has
     * been created.
     */
    private void showOverwriteForm() {
        if(overwriteForm == null) {
            overwriteForm = new Form("");
            overwriteForm.append("\n   Save slot is already in use!\n   Overwrite?");
            overwriteForm.addCommand(new Command("Ok", Command.OK, 1));
            overwriteForm.addCommand(new Command("Back", Command.BACK, 2));
            overwriteForm.setCommandListener(saveScreen);
        }
        Display.getDisplay(instance).setCurrent(overwriteForm);
    }

    /**
     * The list is rebuilt from the save arrays each time, so it shows saves made since the last
     * visit.
     */
    private void showLoadScreen() {
        if(loadScreen == null) {
            loadScreen = new LoadScreen("Load Race", List.IMPLICIT);
        }
        loadScreen.refresh();
        Display.getDisplay(instance).setCurrent(loadScreen);
    }

    /**
     * ResumeMenu.prepare rebuilds the entries and also makes the menu current. showResumeMenu, by
     * contrast, only shows it again without rebuilding.
     */
    public void prepareResumeMenu(int mode, int saveable) {
        if(resumeMenu == null) {
            resumeMenu = new ResumeMenu("Fly_Race", List.IMPLICIT);
        }
        resumeMenu.prepare(mode, saveable);
    }

    public void showResumeMenu() {
        if(resumeMenu == null) {
            resumeMenu = new ResumeMenu("Fly_Race", List.IMPLICIT);
        }
        Display.getDisplay(instance).setCurrent(resumeMenu);
    }

    public void returnToMainMenu() {
        Display.getDisplay(this).setCurrent(mainMenu);
    }

    public void recordResult(int level, int laps, int result, int bestlap, boolean report) {
        raceLevel = level;
        raceTime = result;
        bestLap = bestlap;
        lapCount = laps;
        
        // The table index is level * 5 + (laps - 1). Each level owns a row of five: slots 0 to 3
        // hold the 1 to 4 lap totals and slot 4 the best lap. For level 2 and 3 laps the total goes
        // to index 12 and the best lap to index 14. A stored value of 0 or below counts as empty,
        // so any result replaces it; otherwise only a strictly lower time does. Laps must be 1 to
        // 4.
        if(result < highScores[level * 5 + (laps - 1)] || highScores[level * 5 + (laps - 1)] <= 0) {
            setScore(level, laps - 1, result);
        }
        if(bestlap < highScores[level * 5 + 4] || highScores[level * 5 + 4] <= 0) {
            setScore(level, 4, bestlap);
        }
        
        // Only when report is true is the result view shown. Otherwise the scores are stored and
        // the display is left as it is.
        if(report) {
            ensureHighscoreCanvas();
            highscoreCanvas.showRaceResult();
            Display.getDisplay(this).setCurrent(highscoreCanvas);
        }
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }
    
    /**
     * Runs destroyApp and notifyDestroyed, then clears instance, so nothing may use instance after
     * this returns.
     */
    public static void exitMidlet() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }

    /**
     * Handles commands from the highscore canvas, the help and about forms, and the
     * clear-confirmation form. The command type alone picks the action, so an Ok from any of these
     * screens that reaches here clears the table.
     */
    public void commandAction(Command c, Displayable d) {
        // The highscore canvas's Ok command has type BACK, so dismissing a race result also lands
        // on the main menu.
        if(c.getCommandType() == Command.BACK) {
            showMainMenu();
        }
        
        // The Clear command has type SCREEN. The confirmation form is built once and also sends
        // its commands back here.
        if(c.getCommandType() == Command.SCREEN) {
            if(clearConfirmForm == null) {
                clearConfirmForm = new Form("");
                clearConfirmForm.append("\n   All results will be cleared!\n   Are you sure?");
                clearConfirmForm.addCommand(new Command("Ok", Command.OK, 1));
                clearConfirmForm.addCommand(new Command("Back", Command.BACK, 2));
                clearConfirmForm.setCommandListener(instance);
            }
            Display.getDisplay(instance).setCurrent(clearConfirmForm);
        }
        
        if(c.getCommandType() == Command.OK) {
            // Resets entries 0 to 18 to 0. Entry 19 is reset only when it is above -1, so a -1
            // entry stays -1 across a clear.
            for(int i = 0; i < highScores.length - 1; i++) {
                resetScore(i, 0);
            }
            if(highScores[highScores.length - 1] > -1) {
                resetScore(highScores.length - 1, 0);
            }
            ensureHighscoreCanvas();
            Display.getDisplay(instance).setCurrent(highscoreCanvas);
            return;
        }
    }

    /**
     * _time is in tenths of a second, and the result is minutes:seconds.tenths with the seconds
     * padded to two digits. For example, 1234 gives t = 123, which is 2 minutes and 3 seconds with
     * 4 tenths, so the result is "2:03.4".
     */
    public String formatTime(long _time) {
        long t = _time / 10;
        if((t % 60) < 10) {
            return ((t / 60) + ":0" + (t % 60) + "." + (_time - t * 10));
        }
        else {
            return ((t / 60) + ":" + (t % 60) + "." + (_time - t * 10));
        }
    }
    
    /**
     * All three sound helpers play a system alert sound, and only while soundOn is set.
     */
    public void playConfirm() {
        if(soundOn) {
            AlertType.CONFIRMATION.playSound(Display.getDisplay(instance));
        }
    }

    public void playAlarm() {
        if(soundOn) {
            AlertType.ALARM.playSound(Display.getDisplay(instance));
        }
    }

    public void playInfo() {
        if(soundOn) {
            AlertType.INFO.playSound(Display.getDisplay(instance));
        }
    }

    /**
     * Updates the three fields first, and only then writes the store, so the in-memory settings
     * change even if the write fails.
     */
    private void saveSetup(boolean p_soundOn, int p_userDifficulty, String p_playerName) {
        try {
            soundOn = p_soundOn;
            userDifficulty = p_userDifficulty;
            playerName = p_playerName;
            recordStore = RecordStore.openRecordStore("fly_race_setup", true);

            byte[] setup = new byte[10];
            if(p_soundOn) {
                setup[0] = 1;
            }
            else {
                setup[0] = 0;
            }
            // Stored as a single byte. On reading, the constructor maps any nonzero value to 1.
            setup[1] = (byte)p_userDifficulty;

            String s = p_playerName.trim();
            while(s.length() < 8) {
                s += " ";
            }
            // The padded name must be 8 bytes to fill setup[2] to setup[9]. The setup field
            // accepts at most 6 characters, and the default name "YOU" pads to 8.
            byte[] n = s.getBytes();
            for(int i = 0; i < n.length; i++) {
                setup[i + 2] = n[i];
            }
            
            ByteArrayOutputStream baos = null;
            DataOutputStream dos = null;
            byte[] rec = null;
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
            rec = null;
            for(int i = 0; i < setup.length; i++) {
                dos.writeByte(setup[i]);
            }
            rec = baos.toByteArray();
            dos.close();
            baos.close();

            // Keeps the store at a single record. The first save adds record 1, and every later
            // save overwrites it.
            if(recordStore.getNumRecords() > 0) {
                recordStore.setRecord(1, rec, 0, rec.length);
            }
            else {
                recordStore.addRecord(rec, 0, rec.length);
            }
            
            recordStore.closeRecordStore();
        }
        catch(Exception e) {
            System.out.println(e.toString());
        }
    }

    /**
     * The first screen shown, drawing the splash image. All seven commands have type OK, so
     * commandAction tells them apart by object identity, not by type.
     */
    public class MainMenu extends Canvas implements CommandListener {

        public Command startCommand;
        public Command loadCommand;
        public Command optionsCommand;
        public Command highscoreCommand;
        public Command helpCommand;
        public Command aboutCommand;
        public Command exitCommand;
        
        public MainMenu() {
            startCommand = new Command("Start", Command.OK, 1);
            loadCommand = new Command("Load Race", Command.OK, 2);
            optionsCommand = new Command("Options", Command.OK, 3);
            highscoreCommand = new Command("Highscore", Command.OK, 4);
            helpCommand = new Command("Help", Command.OK, 5);
            aboutCommand = new Command("About", Command.OK, 6);
            exitCommand = new Command("Exit", Command.OK, 7);

            addCommand(startCommand);
            addCommand(loadCommand);
            addCommand(optionsCommand);
            addCommand(highscoreCommand);
            addCommand(helpCommand);
            addCommand(aboutCommand);
            addCommand(exitCommand);
            setCommandListener(this);
        }

        /**
         * Fills the screen white first, so any area the splash image does not cover shows as
         * white.
         */
        public void paint(Graphics g) {
            g.setColor(255, 255, 255);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(0, 0, 0);
            g.drawImage(splashImage, 0, 0, Graphics.LEFT | Graphics.TOP);
        }

        public void commandAction(Command c, Displayable d) {
            if(c == startCommand) {
                showGameMenu();
            }
            else if(c == loadCommand) {
                showLoadScreen();
            }
            else if(c == optionsCommand) {
                showSetupScreen();
            }
            else if(c == highscoreCommand) {
                ensureHighscoreCanvas();
                highscoreCanvas.showBestTimes();
                Display.getDisplay(instance).setCurrent(highscoreCanvas);
            }
            else if(c == helpCommand) {
                // The help and about forms are built again on each visit, and the local reference
                // is dropped once they are shown. Their Back command goes to the midlet's
                // commandAction, which returns to the main menu.
                Form helpForm = new Form("Help");
                helpForm.append("Before starting you'll " +
                    "see a race setup. First you should " +
                    "choose the type of race you want. You can choose between 'Race', 'Knockout' " +
                    "and 'Tournament'. If you choose 'Race' it's simply a " +
                    "matter of being fast. If you choose 'Knockout' you should manage to finish with the " +
                    "first few cars. If you choose tournament your position is determined by the " +
                    "amount of points you get per race. " +
                    "Each race type varies in number of " +
                    "laps. You can also choose your track and " +
                    "the number of opponents. Then press any key to start the " +
                    "game. When the lights turn to green, you should " +
                    "increase your speed by pressing 2 on your " +
                    "mobile. Press 4 to steer to the left and 6 " +
                    "to steer to the right. Press 1, 3 to accelerate " +
                    "and steer. 7, 9 - decelerate and steer. " +
                    "Win the 'Tournament' " +
                    "to unlock a Bonus Track!");
                helpForm.addCommand(new Command("Back", Command.BACK, 1));
                helpForm.setCommandListener(instance);
                Display.getDisplay(instance).setCurrent(helpForm);
                helpForm = null;
                System.gc();
            }
            else if(c == aboutCommand) {
                Form aboutForm = new Form("About");
                
                aboutForm.append("Copyright \nAll rights reserved. \nThis Application and materials (including without limitation all text, " +
                "images, logos, compilation and design) are Copyright \u00a9 2000-2003 by Sample Games. \nNo permission is given to copy, " +
                "modify, and distribute this software and its documentation, with or without modification, without written consent by " +
                "Sample Games. \n \nFor any questions contact: info@samplegames.example \n \nDisclaimer Sample Games\nThis programme only displays indicative values. \nThis software is provided as is and " +
                "Sample Games does not warrant or assume any legal liability or responsibility for the accuracy, completeness, or usefulness " +
                "of any information, apparatus, product, or process disclosed.\n\n");
                
                aboutForm.addCommand(new Command("Back", Command.BACK, 1));
                aboutForm.setCommandListener(instance);
                Display.getDisplay(instance).setCurrent(aboutForm);
                aboutForm = null;
                System.gc();
            }
            else if(c == exitCommand) {
                exitMidlet();
            }
        }
    }

    /**
     * Edits the player name, difficulty and sound settings, and writes them through saveSetup when
     * Ok is pressed.
     */
    public class SetupScreen extends Form implements CommandListener {

        public TextField playerField;
        public ChoiceGroup difficultyGroup;
        public ChoiceGroup soundGroup;

        public SetupScreen() {
            super("Setup Game");
            addCommand(new Command("Ok", Command.OK, 1));
            setCommandListener(this);
        }
        
        public void populate() {
            // Limits the name to 6 characters, so it always fits the 8 name bytes saveSetup
            // writes.
            playerField = new TextField("Player Name:", playerName, 6, TextField.ANY);
            difficultyGroup = new ChoiceGroup("Select Difficulty:", Choice.EXCLUSIVE);
            difficultyGroup.append("Easy", null);
            difficultyGroup.append("Hard", null);
            
            if(userDifficulty == 0) {
                difficultyGroup.setSelectedIndex(0, true);
                difficultyGroup.setSelectedIndex(1, false);
            }
            else {
                difficultyGroup.setSelectedIndex(0, false);
                difficultyGroup.setSelectedIndex(1, true);
            }

            soundGroup = new ChoiceGroup("Sound", Choice.EXCLUSIVE);
            soundGroup.append("On", null);
            soundGroup.append("Off", null);
            if(soundOn) {
                soundGroup.setSelectedIndex(0, true);
                soundGroup.setSelectedIndex(1, false);
            }
            else {
                soundGroup.setSelectedIndex(0, false);
                soundGroup.setSelectedIndex(1, true);
            }
            
            append(playerField);
            append(difficultyGroup);
            append(soundGroup);
        }

        public void commandAction(Command c, Displayable d) {
            // While the name field is blank, every command is ignored, so the screen cannot be
            // left with an empty name.
            if(playerField.getString().trim().length() == 0) {
                return;
            }
            if(c.getCommandType() == Command.BACK) {
                while(size() > 0) {
                    delete(0);
                }
                showMainMenu();
            }
            if(c.getCommandType() == Command.OK) {
                // Index 0 of the sound group is "On", and the difficulty index is stored as is: 0
                // for Easy and 1 for Hard.
                saveSetup(soundGroup.getSelectedIndex() == 0, difficultyGroup.getSelectedIndex(), playerField.getString().trim());
                while(size() > 0) {
                    delete(0);
                }
                showMainMenu();
                return;
            }
        }
    }
    
    /**
     * Lists the six save slots and restores the selected one if it holds a save.
     */
    public class LoadScreen extends List implements CommandListener {

        public Command selectCommand;
        public Command backCommand;

        public LoadScreen(String _title, int _listType) {
            super(_title, _listType);
            selectCommand = new Command("Select", Command.OK, 1);
            backCommand = new Command("Back", Command.BACK, 1);
            addCommand(selectCommand);
            addCommand(backCommand);
            setCommandListener(this);
        }

        /**
         * Builds one entry per slot, in slot order, so the list index equals the slot number. An
         * entry is "(empty)" for type 0; otherwise it shows a mode label and the save time as
         * day/month/year hour:minute.
         */
        public void refresh() {
            while(size() > 0) {
                delete(0);
            }
            String s = "";
            
            for(int i = 0; i < 6; i++) {
                if(saveTypes[i] == 0) {
                    append("(empty)", null);
                }
                else {
                    Calendar c = Calendar.getInstance();
                    // Type 1 is labelled "K. O. ", and every other nonzero type is labelled
                    // "Tour".
                    s = (saveTypes[i] == 1 ? "K. O. " : "Tour");
                    c.setTime(new Date(saveTimes[i]));
                    // The month from Calendar counts from 0 and is padded to two digits, as are
                    // the minutes. For example, day 5 of month index 2 at 14:07 shows "5/03/"
                    // followed by the year and " 14:07".
                    s += c.get(Calendar.DAY_OF_MONTH) + "/";
                    if(c.get(Calendar.MONTH) + 1 >= 10) {
                        s += (c.get(Calendar.MONTH) + 1);
                    }
                    else {
                        s += "0" + (c.get(Calendar.MONTH) + 1);
                    }
                    s += "/" + c.get(Calendar.YEAR) + " " + c.get(Calendar.HOUR_OF_DAY) + ":";
                    if(c.get(Calendar.MINUTE) >= 10) {
                        s += c.get(Calendar.MINUTE);
                    }
                    else {
                        s += "0" + c.get(Calendar.MINUTE);
                    }
                    append(s, null);
                }
            }
        }

        /**
         * Any command other than Back restores the selected slot, but only if that slot is
         * non-empty. Selecting an empty slot does nothing.
         */
        public void commandAction(Command c, Displayable d) {
            if(c == backCommand) {
                showMainMenu();
            }
            else if(saveTypes[getSelectedIndex()] > 0) {
                restoreRace(getSelectedIndex());
            }
        }
    }

    /**
     * The pause menu for a running race: continue, end, or save.
     */
    public class ResumeMenu extends List implements CommandListener {

        public Command selectCommand;
        private int canSave;

        public ResumeMenu(String _title, int _listType) {
            super(_title, _listType);
            selectCommand = new Command("Select", Command.OK, 1);
            addCommand(selectCommand);
            setCommandListener(this);
        }

        /**
         * Rebuilds the entries and makes this list current. The list index is what commandAction
         * switches on, so the entries must stay in this order.
         */
        public void prepare(int mode, int saveable) {
            canSave = saveable;
            while(size() > 0) {
                delete(0);
            }
            append("Continue " + raceModeNames[mode], null);
            append("End " + raceModeNames[mode], null);
            // The Save entry appears only for knockout and tournament races, and only when
            // saveable is positive. Without it, index 2 cannot be selected.
            if(mode > 0 && saveable > 0) {
                append("Save " + raceModeNames[mode], null);
            }
            Display.getDisplay(instance).setCurrent(this);
        }

        public void commandAction(Command c, Displayable d) {
            // Only the selection decides the action. Save opens the slot list, which is built once
            // and refreshed on every visit.
            switch(getSelectedIndex()) {
                case 0: // Continue
                    raceCanvas.resumeRace();
                    Display.getDisplay(instance).setCurrent(raceCanvas);
                    break;
                case 1: // End
                    raceCanvas.stopRace();
                    showMainMenu();
                    break;
                case 2: // Save
                    if(saveScreen == null) {
                        saveScreen = new SaveScreen("Save Race", List.IMPLICIT);
                    }
                    saveScreen.refresh();
                    Display.getDisplay(instance).setCurrent(saveScreen);
                    break;
            }
        }
    }

    /**
     * Lists the six save slots to pick where the current race is saved. It also receives the
     * commands from the overwrite confirmation form.
     */
    public class SaveScreen extends List implements CommandListener {

        public Command selectCommand;
        public Command backCommand;

        public SaveScreen(String _title, int _listType) {
            super(_title, _listType);
            selectCommand = new Command("Select", Command.OK, 1);
            backCommand = new Command("Back", Command.BACK, 1);
            addCommand(selectCommand);
            addCommand(backCommand);
            setCommandListener(this);
        }

        /**
         * Builds the same six slot entries as LoadScreen.refresh, in the same format.
         */
        public void refresh() {
            while(size() > 0) {
                delete(0);
            }
            String s = "";
            
            for(int i = 0; i < 6; i++) {
                if(saveTypes[i] == 0) {
                    append("(empty)", null);
                }
                else {
                    Calendar c = Calendar.getInstance();
                    s = (saveTypes[i] == 1 ? "K. O. " : "Tour");
                    c.setTime(new Date(saveTimes[i]));
                    s += c.get(Calendar.DAY_OF_MONTH) + "/";
                    if(c.get(Calendar.MONTH) + 1 >= 10) {
                        s += (c.get(Calendar.MONTH) + 1);
                    }
                    else {
                        s += "0" + (c.get(Calendar.MONTH) + 1);
                    }
                    s += "/" + c.get(Calendar.YEAR) + " " + c.get(Calendar.HOUR_OF_DAY) + ":";
                    if(c.get(Calendar.MINUTE) >= 10) {
                        s += c.get(Calendar.MINUTE);
                    }
                    else {
                        s += "0" + c.get(Calendar.MINUTE);
                    }
                    append(s, null);
                }
            }
        }

        public void commandAction(Command c, Displayable d) {
            // Commands coming from the overwrite form use the slot still selected in this list. Ok
            // overwrites that slot; Back returns to the list without saving.
            if(d == overwriteForm) {
                if(c.getCommandType() == Command.OK) {
                    saveSlot(getSelectedIndex());
                    showResumeMenu();
                }
                else {
                    Display.getDisplay(instance).setCurrent(this);
                }
                return;
            }

            // An empty slot is written at once. An occupied slot first shows the overwrite form.
            if(c == backCommand) {
                showResumeMenu();
            }
            else if(saveTypes[getSelectedIndex()] == 0) {
                saveSlot(getSelectedIndex());
                showResumeMenu();
            }
            else {
                showOverwriteForm();
            }
        }

        /**
         * Memory is updated before the store, so the lists show the new save even when writing the
         * record fails. The id and point bytes come from the two columns of raceCanvas.results.
         * It must have at most 4 rows, and each value is cut to a byte. Record id num + 1 holds
         * slot num.
         */
        public void saveSlot(int num) {
            int[][] standings = raceCanvas.results;

            // Saves are only offered for race modes 1 and 2, so the stored type is nonzero and the
            // slot no longer counts as empty.
            saveTypes[num] = (byte)raceCanvas.raceMode;
            saveTimes[num] = System.currentTimeMillis();
            saveOrders[num] = raceCanvas.orderIndex;
            saveOpponentCounts[num] = raceCanvas.getOpponentCount();
            for(int i = 0; i < standings.length; i++) {
                saveRacerIds[num][i] = (byte)standings[i][0];
                savePoints[num][i] = (byte)standings[i][1];
            }
            saveTrackIndexes[num] = raceCanvas.trackIndex;
            
            try {
                recordStore = RecordStore.openRecordStore("fly_race_saves", true);
                ByteArrayOutputStream baos = null;
                DataOutputStream dos = null;
                byte[] rec = null;
                
                baos = new ByteArrayOutputStream();
                dos = new DataOutputStream(baos);
                rec = null;
                dos.writeByte(saveTypes[num]);
                dos.writeLong(saveTimes[num]);
                dos.writeInt(saveOrders[num]);
                dos.write(saveRacerIds[num]);
                dos.writeInt(saveTrackIndexes[num]);
                dos.writeInt(saveOpponentCounts[num]);
                dos.write(savePoints[num]);
                rec = baos.toByteArray();
                dos.close();
                baos.close();
                // setRecord expects record num + 1 to already exist. The constructor's init block
                // creates records 1 to 6.
                recordStore.setRecord(num + 1, rec, 0, rec.length);
                
                recordStore.closeRecordStore();
            }
            catch(Exception e) {
                System.out.println(e.toString());
            }
        }
    }

    /**
     * Shows either the best-times table for one level at a time, or the result of the last race.
     * showBestTimes and showRaceResult switch between the two views and their commands.
     */
    public class HighscoreCanvas extends Canvas {

        private boolean showHighscore;
        private Command okCommand;
        private Command backCommand;
        private Command clearCommand;
        private int level;
        private Image arrowImage;
        private Image arrowTurnImage;

        /**
         * The Ok command has type BACK, and Clear has type SCREEN. The outer commandAction acts on
         * those types.
         */
        HighscoreCanvas() {
            showHighscore = true;
            okCommand = new Command("Ok", Command.BACK, 1);
            backCommand = new Command("Back", Command.BACK, 1);
            clearCommand = new Command("Clear", Command.SCREEN, 1);
            try {
                arrowImage = Image.createImage("/images/arrow.png");
                arrowTurnImage = Image.createImage("/images/arrow_turn.png");
            }
            catch(Exception e) {
            }
        }

        /**
         * Left, right, or keys 4 and 6 move between levels, and level stays within 0 to 3.
         */
        public void keyPressed(int keyCode) {
            if((keyCode == getKeyCode(Canvas.LEFT) || keyCode == Canvas.KEY_NUM4) && level > 0) {
                level--;
            }
            if((keyCode == getKeyCode(Canvas.RIGHT) || keyCode == Canvas.KEY_NUM6) && level < 3) {
                level++;
            }
            repaint();
        }
        
        public void paint(Graphics g) {
            g.setColor(255, 255, 255);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(0, 0, 0);
            g.setClip(0, 0, getWidth(), getHeight());

            g.setColor(0xffffff);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(0x8f8f8f);
            g.fillRect(2, 2, getWidth() - 2, getHeight() - 2);
            g.setColor(0xcfcfcf);
            g.fillRect(0, 0, getWidth() - 2, getHeight() - 2);
            g.setColor(0x2f2f2f);
            g.drawRect(0, 0, getWidth() - 2, getHeight() - 2);
            g.setColor(0);
            
            // The table view draws the five entries of the current level at y = 44 + 16 * i. Rows
            // 0 to 3 hold the 1 to 4 lap totals, and row 4, at y = 108, holds the best lap.
            if(showHighscore) {
                g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
                g.drawString("Highscore", getWidth() / 2, 5, Graphics.HCENTER | Graphics.TOP);
                g.drawString(levelNames[level], getWidth() / 2, 25, Graphics.HCENTER | Graphics.TOP);
                g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
                g.drawString("1 Lap", 2, 44, Graphics.LEFT | Graphics.TOP);
                for(int i = 2; i <= 4; i++) {
                    g.drawString(i + " Laps", 2, 16 * (i - 1) + 44, Graphics.LEFT | Graphics.TOP);
                }
                g.drawString("Best", 2, 108, Graphics.LEFT | Graphics.TOP);
                for(int i = 0; i < 5; i++) {
                    g.drawString(scoreNames[level * 5 + i], 42, 16 * i + 44, Graphics.LEFT | Graphics.TOP);
                    // A stored value of 0 or below, including the -1 entry, is drawn as "-:--.-"
                    // instead of a formatted time.
                    if(highScores[level * 5 + i] > 0) {
                        g.drawString(formatTime(highScores[level * 5 + i]), getWidth() - 4, 16 * i + 44, Graphics.RIGHT | Graphics.TOP);
                    }
                    else {
                        g.drawString("-:--.-", getWidth() - 4, 16 * i + 44, Graphics.RIGHT | Graphics.TOP);
                    }
                }

                // A flag of 0 is set at either end of the level range, so the arrow on that side
                // is drawn differently.
                int leftArrowOn = 1;
                int rightArrowOn = 1;
                if(level == 0) {
                    leftArrowOn = 0;
                }
                if(level == 3) {
                    rightArrowOn = 0;
                }
                
                // Each clip shows half the image's height. The flag shifts the image up by that
                // half, so flag 1 shows the lower half and flag 0 shows the upper half. Both clips
                // take their size from arrowImage.
                g.setClip(5, 24, arrowImage.getWidth(), arrowImage.getHeight() / 2);
                g.drawImage(arrowImage, 5, 24 - (arrowImage.getHeight() / 2) * leftArrowOn, Graphics.LEFT | Graphics.TOP);
                g.setClip(getWidth() - 15, 24, arrowImage.getWidth(), arrowImage.getHeight() / 2);
                g.drawImage(arrowTurnImage, getWidth() - 15, 24 - (arrowImage.getHeight() / 2) * rightArrowOn, Graphics.LEFT | Graphics.TOP);
            }
            else {
                g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
                // raceLevel is the level passed to recordResult, an index into levelNames, so it
                // must be 0 to 3.
                g.drawString("Level   " + levelNames[raceLevel] + " ", getWidth() / 2, 7, Graphics.HCENTER | Graphics.TOP);
                g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
                g.drawString("Race Time", 10, 30, Graphics.LEFT | Graphics.TOP);
                g.drawString(formatTime(raceTime), getWidth() - 10, 30, Graphics.RIGHT | Graphics.TOP);
                g.drawString("Best Lap", 10, 46, Graphics.LEFT | Graphics.TOP);
                g.drawString(formatTime(bestLap), getWidth() - 10, 46, Graphics.RIGHT | Graphics.TOP);

                g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
                // recordResult stores a new time before it shows this view, so a time equal to the
                // stored entry means this race set or tied that entry.
                if(bestLap == highScores[raceLevel * 5 + 4] ||
                raceTime == highScores[raceLevel * 5 + (lapCount - 1)]) {
                    g.drawString("BEST RESULT!", getWidth() / 2, 66, Graphics.HCENTER | Graphics.TOP);
                }
            }
        }

        /**
         * Always opens at level 0. All three commands are removed before Back and Clear are added,
         * with any exceptions ignored, so reusing the canvas does not pile up commands.
         */
        public void showBestTimes() {
            showHighscore = true;
            level = 0;

            try {
                removeCommand(okCommand);
            }
            catch(Exception e) {
            }
            
            try {
                removeCommand(backCommand);
            }
            catch(Exception e) {
            }

            try {
                removeCommand(clearCommand);
            }
            catch(Exception e) {
            }

            addCommand(backCommand);
            addCommand(clearCommand);
        }

        /**
         * Shows the last race's result with Ok as its only command, removing the other commands
         * first in the same way.
         */
        public void showRaceResult() {
            showHighscore = false;
            
            try {
                removeCommand(okCommand);
            }
            catch(Exception e) {
            }

            try {
                removeCommand(backCommand);
            }
            catch(Exception e) {
            }

            try {
                removeCommand(clearCommand);
            }
            catch(Exception e) {
            }

            addCommand(okCommand);
        }
    }
}
