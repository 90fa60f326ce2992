/*
 * Runs one motorbike race screen on a MIDP Canvas. loadTrack reads a track's point file into
 * straight and arc segments. A Ticker thread then counts down and, every few milliseconds, moves
 * the player and opponents, checks collisions, laps and the finish, and calls updateView, which
 * projects the next 60 track units into nearbySegments and lanePattern for paint. keyPressed
 * steers the player during a race and, once it ends, steps through the finish, points and win
 * panels by mode. results carries series points from track to track, with racer id 3 for the
 * player and ids 0 to 2 for opponent slots, which racerOrders maps to names, colours and bike
 * images. startRace or restoreRace must run before the first paint, since loadTrack creates the
 * images, segments and Ticker that paint and resumeRace use.
 */
package unnamed;

import com.dralelio.mobile.Fly_MotoRaceT720.Fly_MotoRaceT720;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Also acts as its own CommandListener, so the Menu command added in loadImages reaches
 * commandAction and pauses the race.
 */
public class RaceCanvas extends Canvas implements CommandListener {

   /**
    * Shared by every instance; startRace draws orderIndex from it.
    */
   public static Random random = new Random();

   /**
    * Owner that supplies the player name and difficulty, plays sounds, stores race results and
    * switches between screens.
    */
   private Fly_MotoRaceT720 game;
   private Image carMapIcon;

   /**
    * Top-left of the minimap. loadTrack sets it to (35, 0), and paint offsets every map icon from
    * it.
    */
   public int mapX;
   public int mapY;
   private Rider player;
   private static final String backImageNames[] = {"back1", "back2", "back3",
                                                   "back4"};
   private static final String groundImageNames[] = {"ground1", "ground2",
                                                     "ground3", "ground4"};
   /**
    * Byte size of each track's .dat file, indexed by trackIndex; loadTrack allocates exactly this
    * many bytes before readFully.
    */
   private static final int trackDataSizes[] = {855, 849, 1308, 1032};
   /**
    * Track length in units, ten per data point: 855 bytes give 285 points and 2850 units.
    * Positions past it wrap by a single subtraction.
    */
   private int trackLength;
   /**
    * Raw {x, y, curve type} byte triples. The minimap reads a racer's x and y at index (position /
    * 10) * 3 and halves them to map pixels.
    */
   private byte trackData[];

   /**
    * One entry per run of points with equal curve type. Row 0 is {type, length in units}, row 1
    * the inclusive unit range and row 2 the start point × 100. Straight runs (type 0) add row 3
    * for the end point and row 4 for the per-unit step. Arcs store points from row 3 on, with the
    * end point in the last row, and unit k of the run is read from row k + 2.
    */
   private int[][][] trackSegments;

   /**
    * Minimap icons per colour, chosen like bikeImages through racerOrders[orderIndex][slot].
    */
   private Image carIcons[] = new Image[bikeColorNames.length];

   /**
    * One horizontal strip of five bike frames per colour; spriteSizes locates each frame in it.
    */
   private Image bikeImages[] = new Image[bikeColorNames.length];

   public int raceMode;                   // 0-1-2
   public int trackIndex;                 // 0-1-2-3

   /**
    * Horizontal offset of the backdrop: curve reduced below 90. paint draws three copies 90 px
    * apart so the shifted image still spans the horizon.
    */
   private int backdropX;
   public static final int soundTable[][] = {{0x0370, 0x03A4, 0x03DC},
                                             {0x00C8, 0x00C8, 0x00FA}};
   public int difficulty = 0;
   private int frameTick;
   private int trackPhase;
   /**
    * Filled at the finish with rows of {racer id, distance}, sorted farthest first, and read by
    * the FINISH! panel.
    */
   private int[][] ranking;
   /**
    * Fastest single lap in tenths of a second, passed to game.recordResult together with
    * totalTime.
    */
   private long bestLapTime;
   /**
    * Standings rows of {racer id, points}, with id 3 for the player. They are sorted by points
    * after each race in modes 1 and 2, give the next track's starting grid, and restoreRace
    * reloads them from saved ids and points.
    */
   public int[][] results = new int[4][2];
   private long totalTime;
   /**
    * Holds the cumulative tenths at each lap crossing during the race, then single-lap durations
    * once the Ticker converts them at the finish.
    */
   private long lapTimes[];
   private String timeText = "0:00.0";

   /**
    * Which third of the light image shows during the start countdown; -1 hides the lights once the
    * race clock runs.
    */
   private int countdownStep = 0;
   private int currentLap;

   /**
    * Static, so it is set before the instance arrays above read its length; it fixes the count of
    * bike colours at three.
    */
   private static final String bikeColorNames[] = {"blue", "yellow", "green"};
   /**
    * Three opponent slots, always created; only those marked active move, collide and appear on
    * the road and map.
    */
   private Opponent opponents[] = new Opponent[3];

   /**
    * Row of racerOrders in use: opponent slot j takes the colour, name and image index
    * racerOrders[orderIndex][j].
    */
   public int orderIndex = 0;

   /**
    * All six orders of the three colour indexes, so each race can shuffle which name and bike each
    * slot gets.
    */
   private static final int[][] racerOrders =
         {{0, 1, 2}, {0, 2, 1}, {1, 0, 2}, {1, 2, 0}, {2, 0, 1}, {2, 1, 0}};

   private static final int[][] trackPalette =
         {{73, 185, 73}, {250, 200, 0}, {85, 85, 102}, {223, 244, 250}};
   /**
    * Two ground shades per track, picked by the 0 or 1 stored in lanePattern[1] for each ground
    * band.
    */
   private static final int[][] trackShades =
         {{0x55AA55, 0x559955},
          {0xFFDD00, 0xFFBB00},
          {0x555566, 0x556666},
          {0xDDEEFF, 0xDDDDFF}};

   /**
    * Road edge colours, picked per row by lanePattern[0], so the edge alternates in bands that
    * move with the player.
    */
   private static final int[] shadeColors = {0xFFFFFF, 0xFF0000};
   /**
    * Row 0 holds the edge colour of each road row and row 1 its inverse for the ground band.
    * updateView rebuilds both from player.stripePhase.
    */
   private byte lanePattern[][] = new byte[2][60];
   private static final int stripeOffsets[] = {39, 59, 79};

   private Image banner;
   private Image signImage;
   private Image turnSignImage;

   /**
    * Indexed by tree image number, then depth 0 to 4, where a larger depth is a nearer, larger
    * frame: {width, height, top of the frame in the image}. The third column is the running sum of
    * the heights (0, 6, 14, 28, 48), so each tree image stacks its five frames vertically.
    */
   private static final int[][][] treeSizes = {
      {{0x04, 0x06, 0x00}, {0x06, 0x08, 0x06}, {0x0a, 0x0e, 0x0e},
       {0x0c, 0x14, 0x1c}, {0x10, 0x18, 0x30}},
      {{0x04, 0x06, 0x00}, {0x06, 0x08, 0x06}, {0x0a, 0x0e, 0x0e},
       {0x0c, 0x14, 0x1c}, {0x10, 0x18, 0x30}},
      {{0x04, 0x06, 0x00}, {0x06, 0x08, 0x06}, {0x0a, 0x0e, 0x0e},
       {0x0c, 0x14, 0x1c}, {0x10, 0x18, 0x30}},
      {{0x04, 0x06, 0x00}, {0x06, 0x08, 0x06}, {0x0a, 0x0e, 0x0e},
       {0x0c, 0x14, 0x1c}, {0x10, 0x18, 0x30}},
      {{0x04, 0x06, 0x00}, {0x06, 0x08, 0x06}, {0x0a, 0x0e, 0x0e},
       {0x0c, 0x14, 0x1c}, {0x10, 0x18, 0x30}}};

   /**
    * Sign frames per depth, laid out like treeSizes: the tops 0, 4, 13, 26 and 44 are the running
    * sums of the heights.
    */
   private static final int[][] turnSignSizes = {{0x02, 0x04, 0x00},
                                                 {0x04, 0x09, 0x04},
                                                 {0x06, 0x0D, 0x0D},
                                                 {0x08, 0x12, 0x1A},
                                                 {0x0A, 0x16, 0x2C}};
   /**
    * Banner frames per depth, with the same heights and frame tops as the signs and widths from 8
    * to 40 px.
    */
   private static final int[][] bannerSizes = {{0x08, 0x04, 0x00},
                                               {0x10, 0x09, 0x04},
                                               {0x18, 0x0D, 0x0D},
                                               {0x20, 0x12, 0x1A},
                                               {0x28, 0x16, 0x2C}};
   // per size: {offset in the bike strip, frame width}
   private static final int[][] spriteSizes =
         {{0, 9}, {9, 8}, {17, 6}, {23, 5}, {28, 3}};
   private long tickCount;
   private long lastTick;
   /**
    * Left and right tree images for the current track, loaded by loadTrack from treeIndex; the
    * same treeIndex entry picks the matching treeSizes row.
    */
   private Image treeImages[] = new Image[2];

   private static final int[][] treeIndex =
         {{1, 2}, {0, 4}, {1, 3}, {0, 0}}; // per track: {left, right} tree image number
   /**
    * Once set, paint covers the whole screen with white; only startRace and restoreRace clear it
    * again.
    */
   private boolean flashWhite;
   /**
    * Moment the Menu command was chosen; resumeRace adds the paused span to the Ticker's start so
    * the clock skips it.
    */
   private long menuStartMillis;

   private Command menuCommand;
   /**
    * True while keys are accepted. loadTrack clears it during loading, and the Ticker clears it
    * for one second at the finish before setting it again.
    */
   private boolean running;
   /**
    * End-of-race panels. Each is cleared by the next key in keyPressed; showWin and showKnockout
    * lead back to the main menu.
    */
   private boolean showResults;
   private boolean showWin;
   private boolean showKnockout;
   /**
    * Current race thread; loadTrack halts any previous one before starting a new one.
    */
   private Ticker ticker = null;
   /**
    * Three countdown frames stacked vertically; paint shows one third of the height at a time.
    */
   private Image lightImage;
   private Image panel;
   /**
    * Vertical strip of 8 px tall frames for the six clock cells.
    */
   private Image timeIcons;
   private byte frameCounter;
   /**
    * Frame indexes for the clock cells: minutes, separator, tens of seconds, seconds, separator,
    * tenths.
    */
   private int clockDigits[] = new int[6];
   private static final byte clockDigitX[] = {2, 8, 11, 17, 23, 26};
   private int opponentCount;
   private int livePlace;
   /**
    * Lap number that ends the race: the player finishes once distance / trackLength + 1 exceeds
    * it.
    */
   private int lapCount;
   private static final int racerColors[] =
         {0x0000FF, 0xFFBF00, 0x00FF00, 0xFF0000};
   /**
    * Index 3 is the player's name, set from game.playerName on every start; indexes 0 to 2 are
    * reached through racerOrders.
    */
   private String[] racerNames = new String[4];
   /**
    * The 60 track units ahead of the player, row 0 nearest: {x relative to the player, rotated by
    * curve; y relative to the player; scenery kind}.
    */
   private int[][] nearbySegments = new int[60][3];
   /**
    * Keeps a code for the last number key pressed; the actual movement is set on player directly
    * in keyPressed.
    */
   private int steerInput = 0;

   /**
    * Vertical strip of 14 px tall speed frames.
    */
   private Image speedometer;
   /**
    * Horizontal strip of 6 px wide digit frames, digit n starting at x 6n.
    */
   private Image numberImage;
   private boolean raceStarted;
   /**
    * Current view heading from TrackMath.curveIndex; updateView changes it only by steps larger
    * than 1.
    */
   private int curve;
   private boolean paused;

   /**
    * Per-track images that releaseTrack drops and loadTrack reloads.
    */
   private Image backdrop;
   private Image trackImage;
   private boolean raceEnded;
   /**
    * Set by the Ticker when the player completes the last lap. While it is true the FINISH! panel
    * shows, and the next accepted key moves on according to the mode.
    */
   private boolean finishPending;

   /**
    * Image load failures are caught inside loadImages, so this catch only sees errors from the
    * setup after them.
    */
   public RaceCanvas(Fly_MotoRaceT720 game) {
      this.game = game;
      try {
         loadImages();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Loads the images shared by all tracks, then sets up the riders, the clock separators and the
    * Menu command. The inner catch covers only the image loads, so a missing image is printed and
    * the rest of the setup still runs.
    */
   private void loadImages() throws Exception {
      try {
         carMapIcon = Image.createImage("/images/car_on_map.png");
         banner = Image.createImage("/images/banner.png");
         signImage = Image.createImage("/images/sign.png");
         turnSignImage = Image.createImage("/images/sign_turn.png");
         panel = Image.createImage("/images/panel.png");

         lightImage = Image.createImage("/images/light.png");
         timeIcons = Image.createImage("/images/time.png");
         // bikeImages and carIcons both have bikeColorNames.length entries, so one loop fills both
         // for each colour.
         for (int i = 0; i < bikeImages.length; i++) {
            bikeImages[i] = Image
                  .createImage("/images/bike_" + bikeColorNames[i] + ".png");
            carIcons[i] =
                  Image.createImage("/images/car_" + bikeColorNames[i] + "_on_map.png");
         }
         speedometer = Image.createImage("/images/sp.png");
         numberImage = Image.createImage("/images/number.png");
      } catch (Exception e) {
         System.out.println(e);
      }
      racerNames[0] = "Johan";
      racerNames[1] = "Yves";
      racerNames[2] = "Marina";
      racerNames[3] = "YOU";
      // The riders receive this canvas once and are reused on every track; loadTrack only resets
      // and places them.
      player = new Rider(this);
      for (int i = 0; i < opponents.length; i++) {
         opponents[i] = new Opponent(this, i);
      }
      // Cells 1 and 4 hold the fixed separator frames; loadTrack sets them again after clearing
      // the clock.
      clockDigits[1] = 10;
      clockDigits[4] = 11;
      menuCommand = new Command("Menu", Command.SCREEN, 1);
      addCommand(menuCommand);
      setCommandListener(this);
      System.gc();
   }

   /**
    * Choosing Menu stops the Ticker loop from advancing and hands control to the game's resume
    * menu with the current mode and track.
    */
   public void commandAction(Command c, Displayable d) {
      if (c == menuCommand) {
         paused = true;
         menuStartMillis = System.currentTimeMillis();
         game.prepareResumeMenu(raceMode, trackIndex);
      }
   }

   /**
    * Draws back to front in one pass: top fill and backdrop, ground bands, road rows, scenery and
    * opponents, minimap, dashboard, player bike, clock, counters and start lights, then any end
    * panel and finally the white flash. Synchronized like updateView, so it never reads
    * nearbySegments or lanePattern while they are being rebuilt.
    */
   public synchronized void paint(Graphics g) {
      g.setClip(0, 0, getWidth(), getHeight());

      // Fills the 44 px above the horizon; the backdrop is bottom-aligned to y 44.
      g.setColor(0x12E3FC);
      g.fillRect(0, 0, getWidth(), 44);
      // Three copies 90 px apart keep the horizon covered for any backdropX from 0 to 89.
      g.drawImage(this.backdrop, this.backdropX, 44, Graphics.BOTTOM | Graphics.LEFT);
      g.drawImage(this.backdrop, this.backdropX - 90, 44, Graphics.BOTTOM | Graphics.LEFT);
      g.drawImage(this.backdrop, this.backdropX + 90, 44, Graphics.BOTTOM | Graphics.LEFT);

      // Depth in units of the checkered start-line band for the current row; 0 means the next row
      // computes it afresh.
      int lastX = 0;

      // Ground bands are run-length merged: consecutive rows of lanePattern[1] with the same shade
      // become one fillRect. Row index i lies at y = 103 - i, so index 0 is at the bottom of the
      // road area and the final run is drawn from y 44.
      int shade = this.lanePattern[1][0];
      int repeatCount = 1;

      for (int i = 1; i < lanePattern[1].length; i++) {
         if (lanePattern[1][i] != shade) {
            g.setColor(trackShades[this.trackIndex][shade]);
            g.fillRect(0, 44 + lanePattern[1].length - i - 1, this.getWidth(), repeatCount);
            repeatCount = 1;
            shade = lanePattern[1][i];
         } else {
            repeatCount++;
         }
      }
      g.setColor(trackShades[this.trackIndex][shade]);
      g.fillRect(0, 44, this.getWidth(), repeatCount);


      // Every second road row is drawn 2 px tall, from the nearest (m = 0 at y 103) to the
      // farthest (m = 58 at y 45).
      for (int i = 0; i < nearbySegments.length / 2; i++) {
         int multipliedIndex = i * 2;
         // Road width shrinks linearly with depth: m = 0 gives 150 px, m = 30 gives 75 px and m =
         // 58 gives 5 px.
         int startWidth = 150 - (multipliedIndex * 150) / 60;
         // A quarter of the rotated x offset plus the player's lateral position shifts each row
         // sideways; as xOffset grows the row moves left, which bends the road on curves.
         int xOffset = (nearbySegments[multipliedIndex][0] / 4) + player.lateral;
         int leftX = ((getWidth() - startWidth) - (2 * xOffset)) / 2;
         int middleX = (getWidth() / 2) - xOffset;
         int yOffset = (104 - multipliedIndex) - 1;

         g.setColor(shadeColors[lanePattern[0][multipliedIndex]]);
         // Edge band width in px: 8 at m = 0 down to 1 at m = 56; the grey road is inset by it on
         // both sides.
         int widthOffset = ((60 - multipliedIndex) / 8) + 1;
         g.fillRect(leftX, yOffset, startWidth, 2);
         g.setColor(0x808080);

         g.fillRect(leftX + widthOffset, yOffset, startWidth - (2 * widthOffset), 2);

         // Near the start line each row shows two-tone halves: units 0 to lastX black on the left,
         // then up to 2 × lastX the colours swapped. lastX is (60 - m) / 5, e.g. 12 for the
         // nearest row, so the band thins with depth.
         int linePosition = player.position + multipliedIndex;
         if (linePosition >= this.trackLength) {
            linePosition -= this.trackLength;
         }
         if (lastX == 0) {
            lastX = (nearbySegments.length - multipliedIndex) / 5;
         }
         if (linePosition <= lastX) {
            g.setColor(0x000000);
            g.fillRect(leftX + widthOffset, yOffset, (startWidth / 2) - widthOffset, 2);
            g.setColor(0xFFFFFF);
            g.fillRect(middleX, yOffset, (startWidth / 2) - widthOffset, 2);
         } else if (linePosition < lastX * 2 && linePosition > lastX) {
            g.setColor(0xFFFFFF);
            g.fillRect(leftX + widthOffset, yOffset, (startWidth / 2) - widthOffset, 2);
            g.setColor(0x000000);
            g.fillRect(middleX, yOffset, (startWidth / 2) - widthOffset, 2);
         } else {
            // Past the line the band ends, so the next row recomputes lastX.
            lastX = 0;
         }
      }
      // Second pass runs from far (i = 59) to near so nearer scenery and bikes paint over farther
      // ones; here rows are 1 px apart at y = 103 - i.
      for (int i = nearbySegments.length - 1; i >= 0; i--) {
         int startWidth = 150 - (i * 150) / 60;
         int xOffset = (nearbySegments[i][0] / 4) + this.player.lateral;
         int leftX = ((this.getWidth() - startWidth) / 2) - xOffset;
         int rightX = ((this.getWidth() + startWidth) / 2) - xOffset;
         int middleX = (this.getWidth() / 2) - xOffset;
         int yOffset = 104 - (i + 1);
         int linePosition = this.player.position + i;
         if (linePosition >= this.trackLength) {
            linePosition -= this.trackLength;
         }
         for (int j = 0; j < this.opponents.length; j++) {
            if (this.opponents[j].active) {
               // An opponent is drawn on the row 10 units ahead of its position, wrapped at
               // trackLength.
               int oppLinePos = (this.opponents[j].position) + 10;
               if (oppLinePos >= this.trackLength) {
                  oppLinePos -= this.trackLength;
               }
               if (linePosition == oppLinePos) {
                  // Opponent lateral offset scaled to this row's road width: a 150 px row uses it
                  // unchanged, a 75 px row halves it.
                  int xOff = (this.opponents[j].offset * startWidth) / 150;
                  // Bike frame by depth, where index 0 is the largest frame: i = 0 to 23 gives 0,
                  // 24 to 35 gives 1, 36 to 47 gives 2 and 48 to 59 gives 3.
                  int spriteSizeIdx = 5 - (i / 12);
                  if (spriteSizeIdx >= 5) {
                     spriteSizeIdx = 4;
                  }
                  spriteSizeIdx = 4 - spriteSizeIdx;
                  // Finished opponents stay on the minimap but are no longer drawn on the road.
                  if (!opponents[j].finished) {
                     drawBike(g, bikeImages[racerOrders[orderIndex][j]], spriteSizeIdx,
                              (middleX + xOff), yOffset, this.opponents[j].shade);
                  }
               }
            }
         }
         // Scenery is placed by track unit. Straight rows (kind 0) get a left tree at unit % 80 =
         // 15, a right tree at 55, a left banner at unit % 400 = 120 and a right banner at 280.
         // Curve rows (kind 4 or 5) get a sign every 20 units, at 5. Rows of kind 1 match none of
         // these. For ints the abs test with < 1 equals a plain equality test.
         if (this.nearbySegments[i][2] == 0 && Math.abs((linePosition % 80) - 15) < 1) {
            // Here a larger index is a larger frame: i = 0 to 35 gives 4, 36 to 47 gives 3 and 48
            // to 59 gives 2.
            int treeSizeIdx = 5 - (i / 12) + 1;
            if (treeSizeIdx >= 5) {
               treeSizeIdx = 4;
            }
            drawTree(g, 0, 6, treeSizeIdx, leftX, rightX, yOffset);
         } else if (this.nearbySegments[i][2] == 0 && (linePosition % 80) == 55) {
            int treeSizeIdx = 5 - (i / 12) + 1;
            if (treeSizeIdx >= 5) {
               treeSizeIdx = 4;
            }
            drawTree(g, 1, 7, treeSizeIdx, leftX, rightX, yOffset);
         } else if (nearbySegments[i][2] == 0 && linePosition % 400 == 120) {
            int treeSizeIdx = 5 - (i / 12) + 1;
            if (treeSizeIdx >= 5) {
               treeSizeIdx = 4;
            }
            drawBanner(g, 2, treeSizeIdx, leftX, rightX, yOffset);
         } else if (nearbySegments[i][2] == 0 && linePosition % 400 == 280) {
            int treeSizeIdx = 5 - (i / 12) + 1;
            if (treeSizeIdx >= 5) {
               treeSizeIdx = 4;
            }
            drawBanner(g, 3, treeSizeIdx, leftX, rightX, yOffset);
         } else if ((nearbySegments[i][2] == 4 || nearbySegments[i][2] == 5) &&
                    linePosition % 20 == 5) {
            int signSizeIdx = 5 - (i / 12) + 1;
            if (signSizeIdx >= 5) {
               signSizeIdx = 4;
            }
            drawSign(g, nearbySegments[i][2], signSizeIdx, leftX, rightX, yOffset);
         }
      }
      // Track points are stored at twice map scale, so each coordinate is halved; position 137
      // reads point 13, bytes 39 and 40.
      g.drawImage(this.trackImage, this.mapX, this.mapY,
                  Graphics.TOP | Graphics.LEFT);
      g.drawImage(this.carMapIcon,
                  (this.mapX + (this.trackData[this.player.position / 10 * 3] / 2)) - 2,
                  (mapY + (this.trackData[(this.player.position / 10 * 3) + 1] / 2)) - 2,
                  Graphics.TOP | Graphics.LEFT);
      for (int i = 0; i < this.opponents.length; i++) {
         if (opponents[i].active) {
            if (opponents[i].finished) {
               // A finished opponent is pinned to the first track point on the map.
               g.drawImage(carIcons[racerOrders[orderIndex][i]], (this.mapX + (this.trackData[0] / 2)) - 1,
                           (mapY + (this.trackData[1] / 2)) - 1, Graphics.TOP | Graphics.LEFT);
            } else {
               g.drawImage(carIcons[racerOrders[orderIndex][i]],
                           (this.mapX + (this.trackData[(this.opponents[i].position / 10) * 3] / 2)) - 1,
                           (mapY + (this.trackData[((this.opponents[i].position / 10) * 3) + 1] / 2)) - 1,
                           Graphics.TOP | Graphics.LEFT);
            }
         }
      }
      g.drawImage(panel, 0, 144, Graphics.BOTTOM | Graphics.LEFT);
      // The player sprite is a vertical strip of 20 px frames shown through a 29 × 20 clip. Frame
      // getTilt() + 1 is shifted into it, so a tilt of -1 shows the top frame.
      g.setClip(((this.getWidth() - 29) / 2), 73, 29, 20);
      g.drawImage(player.sprite, (this.getWidth() - 29) / 2,
                  73 - ((this.player.getTilt() + 1) * 20), Graphics.TOP | Graphics.LEFT);
      g.setClip(0, 0, this.getWidth(), this.getHeight());
      g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
                             Font.SIZE_SMALL));
      g.setColor(0xFF0000);
      g.setClip(44, 99, 31, 14);
      // Speed level n shifts the 14 px frame strip up by 14n px inside the 31 × 14 clip.
      g.drawImage(this.speedometer, 44, 99 - (14 * this.player.getSpeedLevel()), Graphics.TOP | Graphics.LEFT);
      for (int i = 0; i < clockDigits.length; i++) {
         // Each clock cell shows one 8 px tall frame of the time strip. clockDigits values select
         // the frame, so 10 and 11 pick the two fixed separator frames.
         g.setClip(clockDigitX[i], 2, 6, 8);
         g.drawImage(this.timeIcons, clockDigitX[i], (2 - (clockDigits[i] * 8)), Graphics.TOP | Graphics.LEFT);
      }
      g.setClip(0, 0, this.getWidth(), this.getHeight());
      g.setColor(0x50);
      g.setClip(7, 116, 6, 11);
      // Each counter shows digit n by shifting the 6 px frame strip left by 6n, e.g. lapCount 3
      // moves it 18 px. The four counters are current lap, finishing lap, live place and number of
      // racers.
      g.drawImage(this.numberImage, 7 - (currentLap * 6), 116, Graphics.TOP | Graphics.LEFT);
      g.setClip(17, 116, 6, 11);
      g.drawImage(this.numberImage, 17 - (lapCount * 6), 116, Graphics.TOP | Graphics.LEFT);
      g.setClip(97, 116, 6, 11);
      g.drawImage(this.numberImage, 97 - (livePlace * 6), 116, Graphics.TOP | Graphics.LEFT);
      g.setClip(107, 116, 6, 11);
      g.drawImage(this.numberImage, 107 - ((opponentCount + 1) * 6), 116, Graphics.TOP | Graphics.LEFT);
      g.setClip(0, 0, this.getWidth(), this.getHeight());
      // countdownStep 0 to 3 picks one third of the light image by shifting it up; -1 skips the
      // lights.
      if (countdownStep >= 0) {
         g.setClip(((getWidth() - lightImage.getWidth()) / 2), 4,
                   this.lightImage.getWidth(), this.lightImage.getHeight() / 3);
         g.drawImage(this.lightImage, this.getWidth() / 2, 4 - (this.lightImage.getHeight() / 3) * countdownStep,
                     Graphics.TOP | Graphics.HCENTER);
         g.setClip(0, 0, this.getWidth(), this.getHeight());
      }
      g.setClip(0, 0, this.getWidth(), this.getHeight());
      if (showWin) {
         g.setClip(0, 0, this.getWidth(), this.getHeight());
         g.setColor(0x5F5F5F);
         // Each panel draws a shadow offset by 3 px, then the face and its border.
         g.fillRect(8, 39, this.getWidth() - 10, 60);
         g.setColor(0x8F8F8F);
         g.fillRect(5, 36, this.getWidth() - 10, 60);
         g.setColor(0x2F2F2F);
         g.drawRect(5, 36, this.getWidth() - 10, 60);
         g.setColor(0xFF0000);
         g.drawString("CONGRATULATIONS!", this.getWidth() / 2, 43, Graphics.TOP | Graphics.HCENTER);
         g.setColor(0x000000);
         g.drawString("YOU WON", this.getWidth() / 2, 63, Graphics.TOP | Graphics.HCENTER);
         g.drawString("THE TOURNAMENT!", this.getWidth() / 2, 83, Graphics.TOP | Graphics.HCENTER);
      }
      if (showKnockout) {
         g.setClip(0, 0, this.getWidth(), this.getHeight());
         g.setColor(0x5F5F5F);
         g.fillRect(8, 39, this.getWidth() - 10, 60);
         g.setColor(0x8F8F8F);
         g.fillRect(5, 36, this.getWidth() - 10, 60);
         g.setColor(0x2F2F2F);
         g.drawRect(5, 36, this.getWidth() - 10, 60);
         g.setColor(0xFF0000);
         g.drawString("CONGRATULATIONS!", this.getWidth() / 2, 43, Graphics.TOP | Graphics.HCENTER);
         g.setColor(0x000000);
         g.drawString("YOU WON", this.getWidth() / 2, 63, Graphics.TOP | Graphics.HCENTER);
         g.drawString("THE KNOCKOUT!", this.getWidth() / 2, 83, Graphics.TOP | Graphics.HCENTER);
      }
      if (showResults) {
         g.setClip(0, 0, this.getWidth(), this.getHeight());
         g.setColor(0x5F5F5F);
         // The panel grows 12 px per listed racer. For example, opponentCount 3 gives 66 px and 0
         // gives 30 px.
         g.fillRect(8, 39, this.getWidth() - 10, 60 - ((3 - opponentCount) * 12) + 6);
         g.setColor(0x8F8F8F);
         g.fillRect(5, 36, this.getWidth() - 10, 60 - ((3 - opponentCount) * 12) + 6);
         g.setColor(0x2F2F2F);
         g.drawRect(5, 36, this.getWidth() - 10, 60 - ((3 - opponentCount) * 12) + 6);
         // The second rectangle frames the 13 px title row.
         g.drawRect(5, 36, this.getWidth() - 10, 13);
         g.setColor(0xFF0000);
         g.drawString("SCORE", this.getWidth() / 2, 38, Graphics.TOP | Graphics.HCENTER);
         g.setColor(0x000000);
         // results is sorted by points, so rows run from the leader down. Id 3 is the player;
         // other ids go through racerOrders for name and colour.
         for (int i = 0; i < results.length; i++) {
            if (results[i][0] >= 3) {
               g.setColor(racerColors[3]);
               g.drawString(racerNames[3], 16, 53 + (i * 12), Graphics.TOP | Graphics.LEFT);
            } else {
               g.setColor(racerColors[racerOrders[orderIndex][results[i][0]]]);
               g.drawString(racerNames[racerOrders[orderIndex][results[i][0]]], 16,
                            53 + (i * 12), Graphics.TOP | Graphics.LEFT);
            }
            g.drawString(results[i][1] + " Points",
                         110, 53 + (i * 12), Graphics.TOP | Graphics.RIGHT);
         }
      }
      if (finishPending) {
         g.setClip(0, 0, this.getWidth(), this.getHeight());
         g.setColor(0x5F5F5F);
         g.fillRect(8, 39, this.getWidth() - 10, 60 - ((3 - opponentCount) * 12) + 6);
         g.setColor(0x8F8F8F);
         g.fillRect(5, 36, this.getWidth() - 10, 60 - ((3 - opponentCount) * 12) + 6);
         g.setColor(0x2F2F2F);
         g.drawRect(5, 36, this.getWidth() - 10, 60 - ((3 - opponentCount) * 12) + 6);
         g.drawRect(5, 36, this.getWidth() - 10, 13);
         g.setColor(0xFF0000);
         g.drawString("FINISH!", this.getWidth() / 2, 38, Graphics.TOP | Graphics.HCENTER);
         g.setColor(0x000000);
         // Lists opponentCount + 1 places; in mode 1 ranking has four rows but only these places
         // are shown.
         for (int i = 0; i <= opponentCount; i++) {
            g.setColor(0x000000);
            g.drawString((i + 1) + " Place", 16,
                         53 + (i * 12), Graphics.TOP | Graphics.LEFT);
            if (ranking[i][0] >= 3) {
               g.setColor(racerColors[3]);
               g.drawString(racerNames[3], 90, 53 + (i * 12),
                            Graphics.TOP | Graphics.HCENTER);
            } else {
               g.setColor(racerColors[racerOrders[orderIndex][ranking[i][0]]]);
               g.drawString(racerNames[racerOrders[orderIndex][ranking[i][0]]], 90,
                            53 + (i * 12), Graphics.TOP | Graphics.HCENTER);
            }
         }
      }
      // Drawn last so it covers everything, end panels included.
      if (flashWhite) {
         g.setColor(255, 255, 255);
         g.fillRect(0, 0, getWidth(), getHeight());
         g.setColor(0, 0, 0);
      }
   }

   /**
    * Draws frame size of a horizontal bike strip, centred on centerX with its bottom at startY.
    * The clip covers only that frame, and the image is shifted left by the frame's offset so only
    * it shows through. For size 2 at centerX 60 the clip starts at 57 and is 6 px wide, and the
    * image is drawn at x 40. When the frame would start left of 0, the clip loses its left part
    * and starts at 0.
    */
   public void drawBike(Graphics g, Image image, int size, int centerX,
                        int startY, int shadeIndex) {
      int imageX = centerX - spriteSizes[size][1] / 2;
      int cropOffset = 0;
      if (imageX < 0) {
         cropOffset = -imageX;
         imageX = 0;
      }
      g.setClip(imageX, startY - image.getHeight(), spriteSizes[size][1] - cropOffset,
                image.getHeight());
      g.drawImage(image, centerX - spriteSizes[size][1] / 2 -
                         spriteSizes[size][0], startY - image.getHeight(),
                  Graphics.TOP | Graphics.LEFT);
      g.setClip(0, 0, this.getWidth(), this.getHeight());
   }

   /**
    * Draws one depth frame of a tree beside the road: side 6 places it left of leftX, side 7 right
    * of rightX. The clip is the frame's width plus 2 by its height, ending at startY, and the
    * image is raised by the frame's top as well, so only that frame shows. For a left tree with
    * treeIndex 1 at depth 4, the clip starts at leftX - 17 and the image top is at startY - 72.
    * Only the left clip is clamped at x 0.
    */
   public void drawTree(Graphics g, int imgIndex, int side, int depth,
                        int leftX, int rightX, int startY) {
      if (side == 6) {
         int treeX = leftX - treeSizes[treeIndex[this.trackIndex][0]][depth][0] - 1;
         if (treeX < 0) {
            treeX = 0;
         }
         g.setClip(treeX, startY - treeSizes[treeIndex[this.trackIndex][0]][depth][1],
                   treeSizes[treeIndex[this.trackIndex][0]][depth][0] + 2,
                   treeSizes[treeIndex[this.trackIndex][0]][depth][1]);
         g.drawImage(treeImages[imgIndex], leftX - treeSizes[treeIndex[this.trackIndex][0]][depth][0] /
                                                   2, (startY - treeSizes[treeIndex[this.trackIndex][0]][depth][1] - treeSizes[treeIndex[this.trackIndex][0]][depth][2]),
                     Graphics.TOP | Graphics.HCENTER);
      }
      if (side == 7) {
         g.setClip(rightX - 1, startY - treeSizes[treeIndex[this.trackIndex][1]][depth][1],
                   treeSizes[treeIndex[this.trackIndex][1]][depth][0] + 2,
                   treeSizes[treeIndex[this.trackIndex][1]][depth][1]);
         g.drawImage(treeImages[imgIndex], rightX + treeSizes[treeIndex[this.trackIndex][1]][depth][0] /
                                                    2, (startY - treeSizes[treeIndex[this.trackIndex][1]][depth][1] - treeSizes[treeIndex[this.trackIndex][1]][depth][2]),
                     Graphics.TOP | Graphics.HCENTER);
      }
      g.setClip(0, 0, this.getWidth(), this.getHeight());
   }

   /**
    * Same frame-strip method as drawTree, using bannerSizes and no 2 px widening: 2 places the
    * banner left of leftX, 3 right of rightX. At depth 3 the clip is 32 × 18 and the image is
    * raised 18 + 26 = 44 px above startY.
    */
   public void drawBanner(Graphics g, int rightOrLeft, int depth, int leftX,
                          int rightX, int startY) {
      if (rightOrLeft == 2) {
         int bannerX = leftX - bannerSizes[depth][0];
         if (bannerX < 0) {
            bannerX = 0;
         }
         g.setClip(bannerX, startY - bannerSizes[depth][1], bannerSizes[depth][0],
                   bannerSizes[depth][1]);
         g.drawImage(banner, leftX - bannerSizes[depth][0] /
                                     2, (startY - bannerSizes[depth][1] - bannerSizes[depth][2]),
                     Graphics.TOP | Graphics.HCENTER);
      }
      if (rightOrLeft == 3) {
         g.setClip(rightX, startY - bannerSizes[depth][1], bannerSizes[depth][0],
                   bannerSizes[depth][1]);
         g.drawImage(banner, rightX + bannerSizes[depth][0] /
                                      2, (startY - bannerSizes[depth][1] - bannerSizes[depth][2]),
                     Graphics.TOP | Graphics.HCENTER);
      }
      g.setClip(0, 0, getWidth(), getHeight());
   }

   /**
    * Rows marked 4 get turnSignImage left of the road and rows marked 5 get signImage right of it;
    * both use turnSignSizes, cut out like the banner.
    */
   public void drawSign(Graphics g, int signType, int depth, int leftX,
                        int rightX, int y) {
      if (signType == 4) {
         int signX = leftX - turnSignSizes[depth][0];
         if (signX < 0) {
            signX = 0;
         }
         g.setClip(signX, y - turnSignSizes[depth][1], turnSignSizes[depth][0],
                   turnSignSizes[depth][1]);
         g.drawImage(turnSignImage, leftX - turnSignSizes[depth][0] /
                                            2, (y - turnSignSizes[depth][1] - turnSignSizes[depth][2]),
                     Graphics.TOP | Graphics.HCENTER);
      }
      if (signType == 5) {
         g.setClip(rightX, y - turnSignSizes[depth][1], turnSignSizes[depth][0],
                   turnSignSizes[depth][1]);
         g.drawImage(signImage, rightX + turnSignSizes[depth][0] /
                                         2, (y - turnSignSizes[depth][1] - turnSignSizes[depth][2]),
                     Graphics.TOP | Graphics.HCENTER);
      }
      g.setClip(0, 0, getWidth(), getHeight());
   }

   /**
    * In mode 1 the result is one more than opponentCount, as loadTrack takes one off again when the
    * race is restored.
    */
   public int getOpponentCount() {
      if (this.raceMode == 1) {
         return this.opponentCount + 1;
      }
      return this.opponentCount;
   }

   /**
    * Returns the curve type of the segment holding pointOnTrack, or 0 when none matches. It wraps
    * only once, so the input should be below twice trackLength: with trackLength 2850, 2900
    * becomes 50. All segments are scanned and the last match wins.
    */
   public int getCurveAt(int pointOnTrack) {
      int currentPos = pointOnTrack;
      if (currentPos >= trackLength) {
         currentPos -= trackLength;
      }
      int curve = 0;
      for (int i = 0; i < trackSegments.length; i++) {
         if (currentPos >= trackSegments[i][1][0] &&
             currentPos <= trackSegments[i][1][1]) {
            curve = trackSegments[i][0][0];
         }
      }
      return curve;
   }

   public void flashWhite() {
      flashWhite = true;
      repaint();
   }

   /**
    * Needs a Ticker, so it must follow loadTrack. Moving startMillis forward by the time spent in
    * the menu keeps the clock from counting it: 4000 ms in the menu shift the start by 4 s.
    */
   public void resumeRace() {
      paused = false;
      ticker.addPause(System.currentTimeMillis() - menuStartMillis);
   }

   /**
    * halt only sets a flag the Ticker checks once per step. releaseTrack then drops the track
    * images and segments and blocks about one second before the main menu shows.
    */
   public void stopRace() {
      ticker.halt();
      flashWhite();
      System.gc();
      releaseTrack();
      game.returnToMainMenu();
   }

   /**
    * Keys are ignored while no race is running. While a finish or result panel is up, any key
    * advances the flow by mode; otherwise keys throttle and steer.
    */
   public synchronized void keyPressed(int keyCode) {
      if (!running) {
         return;
      }
      // finishPending comes first. Mode 2 opens the points panel, mode 1 records the track and
      // moves on or ends the series, and mode 0 records the single race.
      if (finishPending) {
         if (raceMode == 2) {
            showResults = true;
            finishPending = false;
            repaint();
         }
         if (raceMode == 1) {
            finishPending = false;
            game.recordResult(trackIndex, lapCount, (int) totalTime, (int) bestLapTime, false);
            showResults = false;
            trackIndex++;
            // After the increment, results[4 - trackIndex] is the lowest standing still in play:
            // row 3 after the first track, row 2 after the second. If that row is the player (id
            // 3), the series ends at the main menu.
            if (results[results.length - trackIndex][0] == 3) {
               game.returnToMainMenu();
               System.gc();
            } else {
               // After the third track (index 2) the player has survived every cut, so the
               // knockout win panel shows and trackIndex steps back to the last track played.
               if (trackIndex > 2) {
                  showKnockout = true;
                  trackIndex--;
                  repaint();
                  return;
               }
               loadTrack();
            }
         }
         // Mode 0 records the race with the last argument true and leaves finishPending set.
         if (raceMode == 0) {
            game.recordResult(trackIndex, lapCount, (int) totalTime, (int) bestLapTime, true);
            System.gc();
         }
         return;
      }
      if (showWin) {
         showWin = false;
         game.returnToMainMenu();
         System.gc();
         return;
      }
      if (showKnockout) {
         showKnockout = false;
         game.returnToMainMenu();
         System.gc();
         return;
      }
      // Points panel in mode 2: the next key records this track and moves on.
      if (showResults) {
         game.recordResult(trackIndex, lapCount, (int) totalTime, (int) bestLapTime, false);
         trackIndex++;
         // Index 3 is a fourth track, loaded only when game.getBestLap(3) is not -1. Otherwise the
         // series ends here, and a leading player gets a stored track-3 result of one lap with
         // zero times, plus the win panel.
         if (trackIndex == 3) {
            if (game.getBestLap(3) == -1) {
               if (results[0][0] == 3) {
                  game.recordResult(trackIndex, 1, 0, 0, false);
                  trackIndex--;
                  showWin = true;
                  showResults = false;
                  repaint();
               } else {
                  game.returnToMainMenu();
               }
            } else {
               loadTrack();
            }
         } else if (trackIndex == 4) {
            if (results[0][0] == 3) {
               trackIndex--;
               showWin = true;
               showResults = false;
               repaint();
            } else {
               game.returnToMainMenu();
            }
         } else {
            loadTrack();
         }
         System.gc();
         return;
      }
      // steerInput only keeps a code for the number key; the movement is set on player below.
      switch (keyCode) {
         case Canvas.KEY_NUM2:
            steerInput = 1;
            break;
         case Canvas.KEY_NUM4:
            steerInput = 2;
            break;
         case Canvas.KEY_NUM5:
            steerInput = 8;
            break;
         case Canvas.KEY_NUM6:
            steerInput = 5;
            break;
         case Canvas.KEY_NUM8:
            steerInput = 6;
            break;
         default:
            break;
      }
      // Left/4 and right/6 steer, up/2 and down/8 set the throttle, and 1, 3, 7 and 9 combine both.
      if (keyCode == getKeyCode(Canvas.LEFT) || keyCode == Canvas.KEY_NUM4) {
         player.setSteer(Rider.STEER_LEFT);
      } else if (keyCode == getKeyCode(Canvas.RIGHT) ||
                 keyCode == Canvas.KEY_NUM6) {
         player.setSteer(Rider.STEER_RIGHT);
      } else if (keyCode == getKeyCode(Canvas.UP) ||
                 keyCode == Canvas.KEY_NUM2) {
         player.throttle = Rider.THROTTLE_UP;
      } else if (keyCode == getKeyCode(Canvas.DOWN) ||
                 keyCode == Canvas.KEY_NUM8) {
         player.throttle = Rider.THROTTLE_DOWN;
      } else if (keyCode == Canvas.KEY_NUM1) {
         player.setSteer(Rider.STEER_LEFT);
         player.throttle = Rider.THROTTLE_UP;
      } else if (keyCode == Canvas.KEY_NUM3) {
         player.setSteer(Rider.STEER_RIGHT);
         player.throttle = Rider.THROTTLE_UP;
      } else if (keyCode == Canvas.KEY_NUM7) {
         player.setSteer(Rider.STEER_LEFT);
         player.throttle = Rider.THROTTLE_DOWN;
      } else if (keyCode == Canvas.KEY_NUM9) {
         player.setSteer(Rider.STEER_RIGHT);
         player.throttle = Rider.THROTTLE_DOWN;
      }
   }

   /**
    * Any key release clears both throttle and steering, even while another key is still held.
    */
   public synchronized void keyReleased(int keyCode) {
      player.setSteer(Rider.STEER_NONE);
      player.throttle = Rider.THROTTLE_NONE;
   }

   /**
    * Starts a new race or series from scratch. Standings reset so row i is racer i with 0 points.
    * lapCount is laps + 1, so with laps 2 the player must cover three track lengths. orderIndex is
    * Math.abs(nextInt % 6), always 0 to 5, because the remainder lies between -5 and 5.
    */
   public void startRace(int mode, int track, int opponentCount, int laps) {
      System.gc();
      raceMode = mode;
      trackIndex = track;
      this.opponentCount = opponentCount;
      racerNames[3] = game.playerName;
      difficulty = game.userDifficulty;
      paused = false;
      results = new int[4][2];
      frameTick = 0;
      finishPending = false;
      raceStarted = false;
      flashWhite = false;
      showWin = false;
      showKnockout = false;
      showResults = false;
      this.currentLap = 1;
      lapCount = laps + 1;
      orderIndex = Math.abs(random.nextInt() % racerOrders.length);
      for (int i = 0; i < opponents.length; i++) {
         opponents[i].lapsDone = 0;
      }
      for (int i = 0; i < results.length; i++) {
         results[i][0] = i;
         results[i][1] = 0;
      }
      loadTrack();
      System.gc();
      frameCounter = 0;
   }

   /**
    * Resumes a saved series on track. Standings come from racerIds and points, and the colour
    * order from racerOrder. lapCount is fixed per mode: 3 for mode 1 and 4 for mode 2; for mode 0
    * the previous value stays.
    */
   public void restoreRace(byte mode, int track, byte racerIds[], int racerOrder,
                           int opponentCount, byte points[]) {
      System.gc();
      raceMode = mode;
      trackIndex = track;
      orderIndex = racerOrder;
      this.opponentCount = opponentCount;
      if (raceMode == 1) {
         lapCount = 3;
      }
      if (raceMode == 2) {
         lapCount = 4;
      }
      results = new int[4][2];
      racerNames[3] = game.playerName;
      difficulty = game.userDifficulty;
      paused = false;
      frameTick = 0;
      finishPending = false;
      raceStarted = false;
      flashWhite = false;
      showWin = false;
      showKnockout = false;
      showResults = false;
      currentLap = 1;
      for (int i = 0; i < opponents.length; i++) {
         opponents[i].lapsDone = 0;
      }
      for (int i = 0; i < results.length; i++) {
         results[i][0] = racerIds[i];
         results[i][1] = points[i];
      }
      loadTrack();
      System.gc();
      frameCounter = 0;
   }

   /**
    * Drops the per-track images and segments and sleeps one second between collections, so every
    * loadTrack and stopRace pays that delay. trackData and the riders are kept.
    */
   public void releaseTrack() {
      System.gc();
      backdrop = null;
      for (int i = 0; i < treeImages.length; i++) {
         treeImages[i] = null;
      }
      trackImage = null;
      trackSegments = null;
      System.gc();
      try {
         Thread.sleep(1000);
      } catch (Exception x) {
      }
      System.gc();
   }

   /**
    * Builds everything for trackIndex: images, point data, segments, rider placement and a fresh
    * Ticker. running is false during the load so keys are ignored. It turns true just before the
    * new Ticker starts its countdown, so keys already steer during the lights.
    */
   public void loadTrack() {
      releaseTrack();
      running = false;
      showResults = false;
      timeText = "0:00.0";
      countdownStep = 0;
      trackPhase = 0;
      try {
         backdrop = Image.createImage("/images/" + backImageNames[trackIndex] + ".png");
         for (int i = 0; i < treeImages.length; i++) {
            treeImages[i] =
                  Image.createImage("/images/tree" + treeIndex[trackIndex][i] + ".png");
         }
         trackImage = Image.createImage("/tracks/track" + trackIndex + ".png");
         mapX = 35;
         mapY = 0;
         InputStream stream =
               getClass().getResourceAsStream("/tracks/track" + trackIndex + ".dat");
         // A missing resource leaves trackData as it was, so the previous track's points would be
         // used.
         if (stream != null) {
            trackData = new byte[trackDataSizes[trackIndex]];
            // readFully fills the buffer; each entry of trackDataSizes is a multiple of 3, e.g. 855
            // = 285 points.
            new DataInputStream(stream).readFully(trackData);
            stream.close();
            stream = null;
         }
      } catch (Exception x) {
         System.out.println("No track data");
      }
      int segmentIdx = 0;
      int curveCode = 0;
      int prevCurveCode = 0;
      int startMarker = 0;
      int endMarker = 0;
      byte lastCurveValue = -1;
      // track data holds {x, y, curve type} triples
      trackLength = (trackData.length / 3) * 10;
      // First pass counts runs of equal curve type. Starting from -1 makes point 0 open the first
      // run: types 0, 0, 1, 1, 1 give 2 runs.
      for (int i = 0; i < trackData.length / 3; i++) {
         if (lastCurveValue != trackData[i * 3 + 2]) {
            lastCurveValue = trackData[i * 3 + 2];
            segmentIdx++;
         }
      }
      trackSegments = new int[segmentIdx][][];
      System.gc();
      segmentIdx = 0;
      curveCode = 0;
      lastCurveValue = 0;
      // Second pass closes a run when the type changes or at the last point. A change at point i
      // ends the run at i - 1, the last point ends it at i itself, and the next run starts at i.
      // Each point covers 10 units, so types 0, 0, 1, 1, 1 give units 0 to 19 and 20 to 49.
      for (int i = 0; i < trackData.length / 3; i++) {
         if (lastCurveValue != trackData[i * 3 + 2] ||
             i == trackData.length / 3 - 1) {
            if (i < (trackData.length / 3) - 1) {
               endMarker = i - 1;
            } else {
               endMarker = i;
            }
            if (lastCurveValue != 0) {
               trackSegments[segmentIdx] =
                     new int[3 + ((endMarker - startMarker) + 1) * 10][2];
               trackSegments[segmentIdx][0][0] = lastCurveValue;
               trackSegments[segmentIdx][0][1] =
                     ((endMarker - startMarker) + 1) * 10;
               trackSegments[segmentIdx][1][0] = startMarker * 10;
               trackSegments[segmentIdx][1][1] = (endMarker * 10) + 10 - 1;
               // Track bytes are multiplied by 100 so that the interpolation and arc points keep
               // fractions in integer maths.
               trackSegments[segmentIdx][2][0] = trackData[startMarker * 3 + 0] * 100;
               trackSegments[segmentIdx][2][1] = trackData[startMarker * 3 + 1] * 100;
               int startX = trackData[startMarker * 3 + 0] * 100;
               int startY = trackData[startMarker * 3 + 1] * 100;
               int endX = trackData[i * 3 + 0] * 100;
               int endY = trackData[i * 3 + 1] * 100;
               // Radius is |dx| for odd types up to 7, |dy| for even types up to 8, and half of
               // |dy| for types 9 to 16, whose sweep crosses a full diameter.
               int radius = Math.abs(startX - endX);
               int segments = 90;
               if (lastCurveValue % 2 == 0) {
                  radius = Math.abs(startY - endY);
               }
               if (lastCurveValue > 8) {
                  radius = Math.abs(startY - endY) / 2;
               }
               // t runs from 1 to 89 as degrees (the sine of an angle plus 90 serves as its
               // cosine). Types 1 to 8 trace a quarter circle around a centre that mixes start and
               // end coordinates. Types 9 to 16 use 2t and trace a half circle. Each product is
               // divided by 1000, the scale of the TrackMath results here.
               for (int t = 1; t < segments; t++) {
                  if (lastCurveValue == 1) {
                     trackSegments[segmentIdx][t + 2][0] =
                           startX - ((radius * TrackMath.sin(t)) / 1000);
                     trackSegments[segmentIdx][t + 2][1] =
                           endY + ((radius * TrackMath.cos(t)) / 1000);
                  }
                  if (lastCurveValue == 2) {
                     trackSegments[segmentIdx][t + 2][0] =
                           endX - ((radius * TrackMath.cos(t)) / 1000);
                     trackSegments[segmentIdx][t + 2][1] =
                           startY - ((radius * TrackMath.sin(t)) / 1000);
                  }
                  if (lastCurveValue == 3) {
                     trackSegments[segmentIdx][t + 2][0] =
                           startX + ((radius * TrackMath.sin(t)) / 1000);
                     trackSegments[segmentIdx][t + 2][1] =
                           endY - ((radius * TrackMath.cos(t)) / 1000);
                  }
                  if (lastCurveValue == 4) {
                     trackSegments[segmentIdx][t + 2][0] =
                           endX + ((radius * TrackMath.cos(t)) / 1000);
                     trackSegments[segmentIdx][t + 2][1] =
                           startY + ((radius * TrackMath.sin(t)) / 1000);
                  }
                  if (lastCurveValue == 5) {
                     trackSegments[segmentIdx][t + 2][0] =
                           startX + ((radius * TrackMath.sin(t)) / 1000);
                     trackSegments[segmentIdx][t + 2][1] =
                           endY + ((radius * TrackMath.cos(t)) / 1000);
                  }
                  if (lastCurveValue == 6) {
                     trackSegments[segmentIdx][t + 2][0] =
                           endX + ((radius * TrackMath.cos(t)) / 1000);
                     trackSegments[segmentIdx][t + 2][1] =
                           startY - ((radius * TrackMath.sin(t)) / 1000);
                  }
                  if (lastCurveValue == 7) {
                     trackSegments[segmentIdx][t + 2][0] =
                           startX - ((radius * TrackMath.sin(t)) / 1000);
                     trackSegments[segmentIdx][t + 2][1] =
                           endY - ((radius * TrackMath.cos(t)) / 1000);
                  }
                  if (lastCurveValue == 8) {
                     trackSegments[segmentIdx][t + 2][0] =
                           endX - ((radius * TrackMath.cos(t)) / 1000);
                     trackSegments[segmentIdx][t + 2][1] =
                           startY + ((radius * TrackMath.sin(t)) / 1000);
                  }
                  if (lastCurveValue == 9) {
                     trackSegments[segmentIdx][t + 2][0] =
                           startX - ((radius * TrackMath.sin(t * 2)) / 1000);
                     trackSegments[segmentIdx][t + 2][1] =
                           startY - ((radius * TrackMath.sin((t * 2) + 90)) / 1000) +
                           radius;
                  }
                  if (lastCurveValue == 10) {
                     trackSegments[segmentIdx][t + 2][0] =
                           startX - ((radius * TrackMath.sin((t * 2) + 90)) / 1000) +
                           radius;
                     trackSegments[segmentIdx][t + 2][1] =
                           startY + ((radius * TrackMath.sin(t * 2)) / 1000);
                  }
                  if (lastCurveValue == 11) {
                     trackSegments[segmentIdx][t + 2][0] =
                           startX + ((radius * TrackMath.sin(t * 2)) / 1000);
                     trackSegments[segmentIdx][t + 2][1] =
                           startY - ((radius * TrackMath.cos((t * 2) + 180)) / 1000) -
                           radius;
                  }
                  if (lastCurveValue == 12) {
                     trackSegments[segmentIdx][t + 2][0] =
                           startX - radius +
                           ((radius * TrackMath.sin((t * 2) + 90)) / 1000);
                     trackSegments[segmentIdx][t + 2][1] =
                           startY - ((radius * TrackMath.sin(t * 2)) / 1000);
                  }
                  if (lastCurveValue == 13) {
                     trackSegments[segmentIdx][t + 2][0] =
                           startX - ((radius * TrackMath.sin(t * 2)) / 1000);
                     trackSegments[segmentIdx][t + 2][1] =
                           startY - ((radius * TrackMath.cos((t * 2) + 180)) / 1000) -
                           radius;
                  }
                  if (lastCurveValue == 14) {
                     trackSegments[segmentIdx][t + 2][0] =
                           startX - ((radius * TrackMath.sin((t * 2) + 90)) / 1000) +
                           radius;
                     trackSegments[segmentIdx][t + 2][1] =
                           startY - ((radius * TrackMath.sin(t * 2)) / 1000);
                  }
                  if (lastCurveValue == 15) {
                     trackSegments[segmentIdx][t + 2][0] =
                           startX + ((radius * TrackMath.sin(t * 2)) / 1000);
                     trackSegments[segmentIdx][t + 2][1] =
                           startY - ((radius * TrackMath.sin((t * 2) + 90)) / 1000) +
                           radius;
                  }
                  if (lastCurveValue == 16) {
                     trackSegments[segmentIdx][t + 2][0] =
                           startX - radius +
                           ((radius * TrackMath.sin((t * 2) + 90)) / 1000);
                     trackSegments[segmentIdx][t + 2][1] =
                           startY + ((radius * TrackMath.sin(t * 2)) / 1000);
                  }
               } // end for
               // The last row pins the arc to the exact end point.
               trackSegments[segmentIdx][trackSegments[segmentIdx].length - 1][0] =
                     trackData[i * 3 + 0] * 100;
               trackSegments[segmentIdx][trackSegments[segmentIdx].length - 1][1] =
                     trackData[i * 3 + 1] * 100;
            } else {
               // Straight runs keep only 5 rows and interpolate instead of storing points.
               trackSegments[segmentIdx] = new int[5][2];
               trackSegments[segmentIdx][0][0] = lastCurveValue;
               trackSegments[segmentIdx][0][1] =
                     ((endMarker - startMarker) + 1) * 10;
               trackSegments[segmentIdx][1][0] = startMarker * 10;
               trackSegments[segmentIdx][1][1] = (endMarker * 10) + 10 - 1;
               trackSegments[segmentIdx][2][0] = trackData[startMarker * 3 + 0] * 100;
               trackSegments[segmentIdx][2][1] = trackData[startMarker * 3 + 1] * 100;
               trackSegments[segmentIdx][3][0] = trackData[i * 3 + 0] * 100;
               trackSegments[segmentIdx][3][1] = trackData[i * 3 + 1] * 100;
               // Per-unit step is the coordinate change divided by the unit span minus one: from x
               // 1000 to 2000 over units 20 to 49 it is 1000 / 29 = 34, so unit k of the run sits
               // at 1000 + 34k.
               trackSegments[segmentIdx][4][0] =
                     (trackSegments[segmentIdx][3][0] -
                      trackSegments[segmentIdx][2][0]) /
                     (trackSegments[segmentIdx][1][1] -
                      trackSegments[segmentIdx][1][0]);
               trackSegments[segmentIdx][4][1] =
                     (trackSegments[segmentIdx][3][1] -
                      trackSegments[segmentIdx][2][1]) /
                     (trackSegments[segmentIdx][1][1] -
                      trackSegments[segmentIdx][1][0]);
            }
            // The closed run keeps the old type; the new run starts at point i with that point's
            // type.
            lastCurveValue = trackData[i * 3 + 2];
            segmentIdx++;
            startMarker = i;
         }
      } // end for
      for (int i = 0; i < clockDigits.length; i++) {
         clockDigits[i] = 0;
      }
      clockDigits[1] = 10;
      clockDigits[4] = 11;
      // The last run always ends on the last point, so this gives points × 10 again, e.g. 2850 for
      // 285 points.
      trackLength = trackSegments[segmentIdx - 1][1][1] + 1;
      player.trackLength = trackLength;
      player.reset();
      for (int i = 0; i < opponents.length; i++) {
         opponents[i].trackLength = trackLength;
         opponents[i].reset();
      }
      // A single race or the first track of a series activates the first opponentCount opponents,
      // and the player starts behind them.
      if (raceMode != 1 || trackIndex == 0) {
         if (opponentCount > 0) {
            for (int i = 0; i < opponentCount; i++) {
               opponents[i].active = true;
               opponents[i].start(i);
            }
         }
      }
      // Places the player behind the activated opponents: 3 opponents give grid slot 3 and live
      // place 4.
      player.setStart(opponentCount);
      livePlace = opponentCount + 1;
      // Later tracks of a series start from the standings: row i of results takes grid slot i, the
      // player included. This loop covers the top three rows only.
      if (raceMode > 0 && trackIndex > 0) {
         for (int i = 0; i < results.length - 1; i++) {
            if (results[i][0] != 3) {
               opponents[results[i][0]].active = true;
               opponents[results[i][0]].start(i);
            } else {
               player.setStart(i);
               livePlace = i + 1;
            }
         }
         // Mode 1 drops the last-placed racer after each track, then the second-last too from the
         // third track on. opponentCount shrinks by one per track.
         if (raceMode == 1) {
            if (trackIndex > 0) {
               opponents[results[results.length - 1][0]].active = false;
            }
            if (trackIndex > 1) {
               opponents[results[results.length - 2][0]].active = false;
            }
            opponentCount--;
         }
      }
      // Mode 2 places all four standings rows again, including the fourth, which the loop above
      // leaves out.
      if (raceMode == 2 && trackIndex > 0) {
         for (int i = 0; i < results.length; i++) {
            if (results[i][0] != 3) {
               opponents[results[i][0]].active = true;
               opponents[results[i][0]].start(i);
            } else {
               player.setStart(i);
               livePlace = i + 1;
            }
         }
      }
      this.currentLap = 1;
      // One cumulative mark per lap, filled by the Ticker as the lap number rises.
      lapTimes = new long[lapCount];
      running  = true;
      System.gc();
      // Builds nearbySegments and the heading before the first paint, then passes the heading to
      // the player.
      updateView();
      player.curve = this.curve;
      repaint();
      // The old Ticker stops at its next flag check; the new one then runs the countdown again.
      if (ticker != null) {
         ticker.halt();
         ticker = null;
      }
      ticker = new Ticker();
      raceEnded = false;
      ticker.start();
   }

   /** Runs the start countdown, then the race clock and the race logic. */
   private class Ticker extends Thread {
      /**
       * Checked once per loop step, so halt ends the loop after the current step.
       */
      private boolean stopped = false;
      /**
       * Start of the race clock in milliseconds, moved forward by addPause.
       */
      private long startMillis;

      public void addPause(long millis) {
         startMillis += millis;
      }

      public void halt() {
         stopped = true;
      }

      /**
       * Countdown: 2 s on the first light frame, then steps 1 to 3 one second apart with a sound
       * each, then -1 hides the lights. An interrupted sleep skips the rest of the countdown and
       * the race starts at once.
       */
      public void run() {
         stopped = false;
         try {
            repaint();
            Thread.sleep(2000);
            countdownStep = 1;
            repaint();
            game.playInfo();
            Thread.sleep(1000);
            countdownStep = 2;
            repaint();
            game.playInfo();
            Thread.sleep(1000);
            countdownStep = 3;
            repaint();
            game.playInfo();
            Thread.sleep(1000);
            countdownStep = -1;
         } catch (Exception x) {
         }
         running = true;
         // The clock starts only after the countdown, so the lights take no race time.
         startMillis = System.currentTimeMillis();
         tickCount = 0;
         // Each unpaused step updates the clock, moves the riders, finishes opponents, checks
         // collisions, laps and the finish, recounts the live place, then updates the view and
         // repaints; every step ends with a yield and a 5 ms sleep.
         while (!stopped) {
            if (!paused) {
               lastTick = System.currentTimeMillis() - startMillis;
               tickCount++;
               // Clock example: 754 tenths give 75 s, so the cells read 1, 1, 5 and 4, shown as
               // 1:15.4. Minutes are taken modulo 10 to fit one cell.
               long tenths = (System.currentTimeMillis() - startMillis) / 100;
               long seconds = tenths / 10;
               long minutes = seconds / 60 % 10;
               clockDigits[0] = (int) minutes;
               clockDigits[2] = (int) (seconds % 60) / 10;
               clockDigits[3] = (int) (seconds % 60) % 10;
               clockDigits[5] = (int) (tenths - (seconds * 10));
               player.update();
               for (int i = 0; i < opponents.length; i++) {
                  if (opponents[i].active) {
                     opponents[i].advance();
                     // A racer is on lap distance / trackLength + 1, the same rule used for the
                     // player's lap.
                     if (opponents[i].distance / trackLength + 1 > lapCount) {
                        opponents[i].finish();
                     }
                  }
               }
               for (int i = 0; i < opponents.length; i++) {
                  if (!opponents[i].finished) {
                     if (opponents[i].active) {
                        // A collision needs the two under 10 units apart along the track and under
                        // 15 apart sideways. The player is then moved 20 away from the opponent's
                        // side, and bounce and push receive half of each rider's speed.
                        if (Math.abs(player.position -
                                     opponents[i].position) < 10) {
                           if (Math.abs(player.lateral -
                                        opponents[i].offset) < 15) {
                              player.bounce(player.speed / 2);
                              opponents[i].push(opponents[i].speed / 2);
                              if (player.lateral < opponents[i].offset) {
                                 player.setLateral(player.lateral - 20);
                              } else {
                                 player.setLateral(player.lateral + 20);
                              }
                              game.playAlarm();
                           }
                        }
                     }
                  }
               }
               // On entering a new lap the elapsed tenths go to lapTimes[currentLap - 2]: entering
               // lap 2 at 300 tenths stores lapTimes[0] = 300, and entering lap lapCount + 1 fills
               // the last slot.
               int lastLap = currentLap;
               currentLap = player.distance / trackLength + 1;
               if (currentLap > lastLap) {
                  if (currentLap > 1) {
                     lapTimes[currentLap - 2] = tenths;
                  }
               }
               // The lap number is clamped for display, and keys stay off until the delay below
               // has passed.
               if (currentLap > lapCount) {
                  currentLap = lapCount;
                  running = false;
                  game.playConfirm();
                  // Ranking rows are {racer id, distance}. Opponent slots come first and the player
                  // (id 3) is last; inactive opponents keep 0 and sort to the end.
                  ranking = new int[opponentCount + 1][2];
                  // Mode 1 ranks all four ids, so opponents dropped from the series keep distance
                  // 0 and rank at the bottom.
                  if (raceMode == 1) {
                     ranking = new int[4][2];
                  }
                  for (int i = 0; i < ranking.length; i++) {
                     ranking[i][0] = i;
                     if (i < ranking.length - 1) {
                        if (opponents[i].active) {
                           ranking[i][1] = opponents[i].distance;
                        }
                     } else {
                        ranking[i][0] = 3;
                        ranking[i][1] = player.distance;
                     }
                  }
                  // Sorted by distance descending, so the racer farthest along ranks first.
                  for (int i = 0; i < ranking.length - 1; i++) {
                     for (int j = i + 1; j < ranking.length; j++) {
                        // Only a strictly larger distance swaps, so a tie never moves the player,
                        // who starts in the last row, ahead of the tied opponent.
                        if (ranking[i][1] < ranking[j][1]) {
                           int temp = ranking[i][0];
                           int time = ranking[i][1];
                           ranking[i][0] = ranking[j][0];
                           ranking[i][1] = ranking[j][1];
                           ranking[j][0] = temp;
                           ranking[j][1] = time;
                        }
                     }
                  }
                  if (raceMode > 0) {
                     if (raceMode == 1) {
                        // Mode 1 rebuilds the standings from this race alone; mode 2 adds to the
                        // points carried over from earlier tracks.
                        results = new int[4][2];
                        for (int i = 0; i < results.length; i++) {
                           results[i][0] = i;
                           results[i][1] = 0;
                        }
                     }
                     for (int i = 0; i < ranking.length; i++) {
                        for (int j = 0; j < results.length; j++) {
                           if (ranking[i][0] == results[j][0]) {
                              // Place i earns 3 - i points: 3, 2, 1 and 0 from first to fourth.
                              results[j][1] += (3 - i);
                           }
                        }
                     }
                     // Standings are then sorted by points, highest first, which is the order the
                     // SCORE panel shows and the next track's grid uses.
                     for (int i = 0; i < results.length - 1; i++) {
                        for (int j = i + 1; j < results.length; j++) {
                           if (results[i][1] < results[j][1]) {
                              int temp = results[i][0];
                              int count = results[i][1];
                              results[i][0] = results[j][0];
                              results[i][1] = results[j][1];
                              results[j][0] = temp;
                              results[j][1] = count;
                           }
                        }
                     }
                  }
                  // Shown only once the places are in; keys wait while running is false.
                  finishPending = true;
               }
               // The live place is 1 plus the active opponents farther along than the player.
               livePlace = 1;
               for (int i = 0; i < opponents.length; i++) {
                  if (opponents[i].active) {
                     if (opponents[i].distance > player.distance) {
                        livePlace++;
                     }
                  }
               }
               updateView();
               repaint();
               if (finishPending) {
                  running = false;
                  // turn cumulative lap marks into single lap times
                  if (lapTimes.length > 1) {
                     // Walking backwards subtracts each earlier mark before it is changed: marks
                     // 300, 590 and 900 become laps 300, 290 and 310.
                     for (int i = lapTimes.length - 1; i > 0; i--) {
                        lapTimes[i] = lapTimes[i] - lapTimes[i - 1];
                     }
                  }
                  // totalTime takes the total race time in tenths and bestLapTime the fastest lap,
                  // 290 in the example.
                  totalTime = tenths;
                  bestLapTime = lapTimes[0];
                  for (int i = 0; i < lapTimes.length; i++) {
                     if (bestLapTime > lapTimes[i]) {
                        bestLapTime = lapTimes[i];
                     }
                  }
                  // For one second keys stay off while the FINISH! panel shows; then running is
                  // set again and the loop ends, leaving the panels to keyPressed.
                  try {
                     Thread.sleep(1000);
                  } catch (Exception x) {
                     return;
                  }
                  running = true;
                  halt();
               }
            }
            // yield and a 5 ms sleep let the paint and key threads in between steps; an interrupt
            // ends the thread.
            Thread.yield();
            try {
               Thread.sleep(5);
            } catch (Exception x) {
               return;
            }
         }
      }
   }


   /**
    * Rebuilds the view data paint reads: the player's world point, the 60 units ahead relative to
    * it, the heading, the rotated x offsets, the edge and ground stripes, and backdropX. loadTrack
    * and every Ticker step call it.
    */
   public synchronized void updateView() {
      int currentX = 0;
      int currentY = 0;
      int curveIndex = -1;
      backdropX = 0;
      // The first segment whose unit range holds player.position is taken.
      for (int i = 0; i < trackSegments.length; i++) {
         if (curveIndex == -1 && player.position >= trackSegments[i][1][0] &&
             player.position <= trackSegments[i][1][1]) {
            curveIndex = i;
         }
      }
      // World point of the player: straight runs add step × offset to the start point, arcs read
      // row offset + 2.
      if (trackSegments[curveIndex][0][0] == 0) {
         int tempIdx = player.position - trackSegments[curveIndex][1][0];
         currentX =
               trackSegments[curveIndex][2][0] + trackSegments[curveIndex][4][0] *
                                                 tempIdx;
         currentY =
               trackSegments[curveIndex][2][1] + trackSegments[curveIndex][4][1] *
                                                 tempIdx;
      } else {
         currentX =
               trackSegments[curveIndex][player.position - trackSegments[curveIndex][1][0] +
                                         2][0];
         currentY =
               trackSegments[curveIndex][player.position - trackSegments[curveIndex][1][0] +
                                         2][1];
      }
      // The search resumes from the last segment found and restarts from 0 only on a miss, as
      // happens once the look-ahead wraps past the end of the track.
      for (int i = 0; i < nearbySegments.length; i++) {
         int idx = player.position + i;
         if (idx >= trackLength) {
            idx -= trackLength;
         }
         boolean found = false;
         for (int j = curveIndex; j < trackSegments.length && !found; j++) {
            if (idx >= trackSegments[j][1][0] &&
                idx <= trackSegments[j][1][1]) {
               found = true;
               curveIndex = j;
            }
         }
         if (!found) {
            for (int j = 0; j < trackSegments.length && !found; j++) {
               if (idx >= trackSegments[j][1][0] &&
                   idx <= trackSegments[j][1][1]) {
                  found = true;
                  curveIndex = j;
               }
            }
         }
         if (trackSegments[curveIndex][0][0] == 0) {
            int tempIdx = idx - trackSegments[curveIndex][1][0];
            nearbySegments[i][0] =
                  trackSegments[curveIndex][2][0] + trackSegments[curveIndex][4][0] *
                                                    tempIdx - currentX;
            nearbySegments[i][1] =
                  trackSegments[curveIndex][2][1] + trackSegments[curveIndex][4][1] *
                                                    tempIdx - currentY;
         } else {
            nearbySegments[i][0] =
                  trackSegments[curveIndex][idx - trackSegments[curveIndex][1][0] +
                                            2][0] - currentX;
            nearbySegments[i][1] =
                  trackSegments[curveIndex][idx - trackSegments[curveIndex][1][0] +
                                            2][1] - currentY;
         }
         // Scenery kind: 0 for straight, 4 for curve types 1 to 4 and 13 to 16, 5 for other
         // curves; paint puts turnSignImage left on 4 and signImage right on 5.
         nearbySegments[i][2] = trackSegments[curveIndex][0][0];
         if (nearbySegments[i][2] != 0) {
            if (nearbySegments[i][2] >= 1 && nearbySegments[i][2] <= 4 ||
                nearbySegments[i][2] >= 13 && nearbySegments[i][2] <= 16) {
               nearbySegments[i][2] = 4;
            } else {
               nearbySegments[i][2] = 5;
            }
         }
         // Units 9 to 16 after the start get kind 1, which no scenery test in paint matches.
         if (idx > 8 && idx <= 16) {
            nearbySegments[i][2] = 1;
         }
      }
      // The heading comes from row 10 (60 / 2 - 20), ten units ahead. Changes of 1 are ignored:
      // from 40, a new value of 41 keeps 40 while 43 switches to 43.
      int newCurve = TrackMath.curveIndex(nearbySegments[nearbySegments.length / 2 -
                                               20][0], nearbySegments[nearbySegments.length /
                                                                      2 -
                                                                      20][1]);
      if (Math.abs(newCurve - curve) > 1) {
         curve = newCurve;
      }
      // Only x is rotated and stored; the y offsets stay unrotated, and paint reads only x and the
      // kind.
      for (int i = 0; i < nearbySegments.length; i++) {
         nearbySegments[i][0] =
               TrackMath.rotateX(nearbySegments[i][0], nearbySegments[i][1],
                                 curve);
      }
      // The first band is what remains of a 40-unit band at stripePhase; later bands are (60 - i)
      // * 4 / 10 rows, shorter with depth. stripePhase 95 gives 25 rows of colour 0, then 14 rows
      // of colour 1 from row 25, then 8 rows from row 39.
      byte stripeColor = 0;
      int nextStripe = 40;
      nextStripe = nextStripe - (player.stripePhase % 40);
      stripeColor = (byte) ((player.stripePhase / 40) % 2);
      int stripeCount = 0;
      if (nextStripe == 0) {
         stripeCount = -1;
      }
      for (int i = 0; i < lanePattern[0].length; i++) {
         if (nextStripe == 0) {
            stripeColor = stripeColor == 1 ? (byte) 0 : (byte) 1;
            nextStripe = ((60 - i) * 4) / 10;
            stripeCount++;
         }
         lanePattern[0][i] = stripeColor;
         lanePattern[1][i] = stripeColor == 1 ? (byte) 0 : (byte) 1;
         nextStripe--;
      }
      // The player is turned with the heading only while moving.
      if (player.speed > 0) {
         player.followCurve(curve);
      }
      // Reduced below 90 by repeated subtraction: curve 200 gives backdropX 20.
      this.backdropX = this.curve;
      while (this.backdropX >= 90) {
         this.backdropX -= 90;
      }
      System.gc();
   }
}
