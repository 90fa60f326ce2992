package unnamed;

/**
 * A rival bike. It rides on its own at a pace set by the difficulty, and moves on like the player's
 * bike (see Rider).
 */
public class Opponent {

   /** Top speeds on Easy and Hard, in sixteenths of a unit per tick; the player's is 48. */
   private static final int[] TOP_SPEEDS = {36, 44};

   public boolean active;
   public boolean finished;
   public int position;
   public int distance;
   public int trackLength;
   public int offset;
   public int speed;
   public int shade;
   public int lapsDone;
   private RaceCanvas canvas;
   private int target;
   private int travel;

   public Opponent(RaceCanvas canvas, int index) {
      this.canvas = canvas;
      shade = index;
   }

   public void reset() {
      active = false;
      finished = false;
      position = 0;
      distance = 0;
      offset = 0;
      speed = 0;
      travel = 0;
   }

   public void start(int slot) {
      position = trackLength - Rider.GRID_GAP * (slot + 1);
      distance = position - trackLength;
      offset = slot % 2 == 0 ? -Rider.GRID_SIDE : Rider.GRID_SIDE;
      target = TOP_SPEEDS[canvas.difficulty];
   }

   public void advance() {
      // Now and then the rival takes up another pace a little under the top speed, so the rivals
      // overtake each other and fall behind.
      if (RaceCanvas.random.nextInt(64) == 0) {
         target = TOP_SPEEDS[canvas.difficulty] - RaceCanvas.random.nextInt(6);
      }
      if (speed < target) {
         speed++;
      } else if (speed > target) {
         speed--;
      }
      travel += speed;
      int step = travel / 16;
      travel %= 16;
      position = (position + step) % trackLength;
      distance += step;
   }

   public void finish() {
      finished = true;
   }

   public void push(int speed) {
      this.speed = speed;
   }
}
