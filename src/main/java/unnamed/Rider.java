package unnamed;

import javax.microedition.lcdui.Image;

/**
 * The player's bike. The key names are the ones RaceCanvas uses: the pedal moves the bike across
 * the road (4 left, 6 right) and the steer sets the pace (2 faster, 8 slower).
 */
public class Rider {

   public static final int PEDAL_NONE = 0;
   public static final int PEDAL_UP = 1;
   public static final int PEDAL_DOWN = 2;
   public static final int STEER_CENTER = 0;
   public static final int STEER_LEFT = 1;
   public static final int STEER_RIGHT = 2;

   /** Speeds are in sixteenths of a track unit per tick. */
   private static final int MAX_DRIFT = 48;
   /** Grid slots lie 15 units apart, 20 px left and right of the centre by turns. */
   static final int GRID_GAP = 15;
   static final int GRID_SIDE = 20;
   /** Half the road width at the nearest row. */
   private static final int ROAD_EDGE = 75;

   public int position;
   public int ticks;
   public int trackLength;
   public int lateral;
   public int drift;
   public int stripePhase;
   public int curve;
   public int steer;
   public Image sprite;
   private int pedal;
   private int travel;

   public Rider(RaceCanvas canvas) {
      try {
         sprite = Image.createImage("/images/rider.png");
      } catch (Exception e) {
         System.out.println(e);
      }
   }

   public void setPedal(int pedal) {
      this.pedal = pedal;
   }

   public void update() {
      if (steer == STEER_LEFT && drift < MAX_DRIFT) {
         drift++;
      } else if (steer == STEER_RIGHT) {
         drift = Math.max(0, drift - 2);
      }
      travel += drift;
      int step = travel / 16;
      travel %= 16;
      position = (position + step) % trackLength;
      ticks += step;
      stripePhase += step;
      if (pedal == PEDAL_UP) {
         setLateral(lateral - 3);
      } else if (pedal == PEDAL_DOWN) {
         setLateral(lateral + 3);
      }
   }

   /**
    * -1 leaning left, 0 upright, 1 leaning right.
    */
   public int getTilt() {
      if (pedal == PEDAL_UP) {
         return -1;
      }
      if (pedal == PEDAL_DOWN) {
         return 1;
      }
      return 0;
   }

   /**
    * The speedometer frame, 0 standing to 5 at top speed.
    */
   public int getSpeedLevel() {
      return drift * 5 / MAX_DRIFT;
   }

   public void reset() {
      position = 0;
      ticks = 0;
      drift = 0;
      travel = 0;
      stripePhase = 0;
      lateral = 0;
      steer = STEER_CENTER;
      pedal = PEDAL_NONE;
   }

   /**
    * Places the bike behind the line; ticks start below 0 so that they reach trackLength at the
    * line.
    */
   public void setStart(int slot) {
      position = trackLength - GRID_GAP * (slot + 1);
      ticks = position - trackLength;
      lateral = slot % 2 == 0 ? -GRID_SIDE : GRID_SIDE;
   }

   public void bounce(int speed) {
      drift = speed;
   }

   public void setLateral(int px) {
      lateral = Math.max(-ROAD_EDGE, Math.min(ROAD_EDGE, px));
   }

   /**
    * A change of heading pushes the bike to the outside of the turn, one px a degree.
    */
   public void followCurve(int curve) {
      int turn = curve - this.curve;
      if (turn > 180) {
         turn -= 360;
      }
      if (turn < -180) {
         turn += 360;
      }
      setLateral(lateral + turn);
      this.curve = curve;
   }
}
