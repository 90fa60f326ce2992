package unnamed;

/**
 * Integer trigonometry for the track view. Angles are whole degrees and results are thousandths.
 * Headings are measured on the track map: 0 points along +x and 90 along -y (map y grows
 * downwards), so a left turn makes the heading grow.
 */
public class TrackMath {

   /** sin of 0..90 degrees in thousandths. */
   private static final int[] SIN = {
      0, 17, 35, 52, 70, 87, 105, 122, 139, 156, 174, 191, 208, 225, 242, 259, 276, 292, 309,
      326, 342, 358, 375, 391, 407, 423, 438, 454, 469, 485, 500, 515, 530, 545, 559, 574, 588,
      602, 616, 629, 643, 656, 669, 682, 695, 707, 719, 731, 743, 755, 766, 777, 788, 799, 809,
      819, 829, 839, 848, 857, 866, 875, 883, 891, 899, 906, 914, 921, 927, 934, 940, 946, 951,
      956, 961, 966, 970, 974, 978, 982, 985, 988, 990, 993, 995, 996, 998, 999, 999, 1000, 1000};

   public static int sin(int degrees) {
      int a = degrees % 360;
      if (a <= 90) {
         return SIN[a];
      }
      if (a <= 180) {
         return SIN[180 - a];
      }
      if (a <= 270) {
         return -SIN[a - 180];
      }
      return -SIN[360 - a];
   }

   public static int cos(int degrees) {
      return sin(degrees + 90);
   }

   /**
    * Heading of the vector (dx, dy), 0..359.
    */
   public static int curveIndex(int dx, int dy) {
      int x = Math.abs(dx);
      int y = Math.abs(dy);
      // The first angle whose tangent reaches y / x.
      int angle = 0;
      while (angle < 90 && x * SIN[angle] < y * SIN[90 - angle]) {
         angle++;
      }
      if (dx < 0) {
         angle = 180 - angle;
      }
      if (dy > 0) {
         angle = 360 - angle;
      }
      return angle % 360;
   }

   /**
    * Offset of the point (x, y) to the left of heading curve, in the point's units.
    */
   public static int rotateX(int x, int y, int curve) {
      return -(x * sin(curve) + y * cos(curve)) / 1000;
   }
}
