package unnamed;

import javax.microedition.lcdui.Image;

/**
 * The player's bike. Steering moves the bike across the road (4 left, 6 right) and the throttle
 * sets the pace (2 faster, 8 slower).
 */
public class Rider {

   public static final int STEER_NONE = 0;
   public static final int STEER_LEFT = 1;
   public static final int STEER_RIGHT = 2;
   public static final int THROTTLE_NONE = 0;
   public static final int THROTTLE_UP = 1;
   public static final int THROTTLE_DOWN = 2;

   /** Speeds are in sixteenths of a track unit per tick. */
   private static final int MAX_SPEED = 48;
   /** Grid slots lie 15 units apart, 20 px left and right of the centre by turns. */
   static final int GRID_GAP = 15;
   static final int GRID_SIDE = 20;
   /** Half the road width at the nearest row. */
   private static final int ROAD_EDGE = 75;

   public int position;
   public int distance;
   public int trackLength;
   public int lateral;
   public int speed;
   public int stripePhase;
   public int curve;
   public int throttle;
   public Image sprite;
   private int steer;
   private int travel;

   public Rider(RaceCanvas canvas) {
      try {
         sprite = Image.createImage("/images/rider.png");
      } catch (Exception e) {
         System.out.println(e);
      }
   }

   public void setSteer(int steer) {
      this.steer = steer;
   }

   public void update() {
      if (throttle == THROTTLE_UP && speed < MAX_SPEED) {
         speed++;
      } else if (throttle == THROTTLE_DOWN) {
         speed = Math.max(0, speed - 2);
      }
      travel += speed;
      int step = travel / 16;
      travel %= 16;
      position = (position + step) % trackLength;
      distance += step;
      stripePhase += step;
      if (steer == STEER_LEFT) {
         setLateral(lateral - 3);
      } else if (steer == STEER_RIGHT) {
         setLateral(lateral + 3);
      }
   }

   /**
    * -1 leaning left, 0 upright, 1 leaning right.
    */
   public int getTilt() {
      if (steer == STEER_LEFT) {
         return -1;
      }
      if (steer == STEER_RIGHT) {
         return 1;
      }
      return 0;
   }

   /**
    * The speedometer frame, 0 standing to 5 at top speed.
    */
   public int getSpeedLevel() {
      return speed * 5 / MAX_SPEED;
   }

   public void reset() {
      position = 0;
      distance = 0;
      speed = 0;
      travel = 0;
      stripePhase = 0;
      lateral = 0;
      throttle = THROTTLE_NONE;
      steer = STEER_NONE;
   }

   /**
    * Places the bike behind the line; distance starts below 0 so that it reaches trackLength at the
    * line.
    */
   public void setStart(int slot) {
      position = trackLength - GRID_GAP * (slot + 1);
      distance = position - trackLength;
      lateral = slot % 2 == 0 ? -GRID_SIDE : GRID_SIDE;
   }

   public void bounce(int speed) {
      this.speed = speed;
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
