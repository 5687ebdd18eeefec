import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;

/** The scanner's shared state and the rules that SegmentTask leaves to it. */
final class AppState {
   static boolean running;
   static int currentJob;
   static int minDist;
   // The threshold percentages tried on one picture: those of snapshot mode, or the fewer of live mode
   static int[] thresholds;
   static final int[] snapshotThresholds = {85, 75, 95};
   static final int[] liveThresholds = {85};
   // Above every pixel coordinate; a tenth of it bounds the regions of one threshold
   static final int limit = 10000;
   static int fillDepth;
   // The code's size in data modules
   static final int minSize = 10;
   static final int maxSize = 10;
   static ResultForm listener;

   private AppState() {
   }

   // Gives the 4-connected region of 0s around (y, x) the label. The recursion stops at a depth of
   // 2000, so a large dark area ends partly labelled instead of overflowing the stack.
   static void floodFill(short[][] labels, int y, int x, int label) {
      if (labels[y][x] != 0 || fillDepth >= 2000) {
         return;
      }

      labels[y][x] = (short) label;
      fillDepth++;
      floodFill(labels, y - 1, x, label);
      floodFill(labels, y + 1, x, label);
      floodFill(labels, y, x - 1, label);
      floodFill(labels, y, x + 1, label);
      fillDepth--;
   }

   static int isqrt(int value) {
      int root = 0;
      for (int bit = 1 << 15; bit > 0; bit >>= 1) {
         int next = root | bit;
         if ((long) next * next <= value) {
            root = next;
         }
      }
      return root;
   }

   /**
    * Reads the code inside the frame of strokes in quad. The bounding box of the eight stroke ends
    * is the code's outer edge: minSize + 4 modules each way, the strokes, then a light ring, then
    * minSize by minSize data modules. Each module is read at its centre in bitmap (true = light).
    * The data, dark = 1, goes to the result screen row by row as hexadecimal digits, four modules
    * to a digit. A dark module in the ring means no code.
    */
   static boolean readCode(boolean[][] bitmap, int[][] quad, int[] candidates, int[] leftX, int[] leftY,
         int[] rightX, int[] rightY, int[] picked, int tolerance) {
      int left = Integer.MAX_VALUE;
      int top = Integer.MAX_VALUE;
      int right = 0;
      int bottom = 0;
      for (int side = 0; side < 4; side++) {
         for (int end = 0; end < 4; end += 2) {
            left = Math.min(left, quad[side][end]);
            right = Math.max(right, quad[side][end]);
            top = Math.min(top, quad[side][end + 1]);
            bottom = Math.max(bottom, quad[side][end + 1]);
         }
      }

      int modules = minSize + 4;
      int width = right - left + 1;
      int height = bottom - top + 1;
      StringBuffer digits = new StringBuffer();
      int nibble = 0;
      int count = 0;
      for (int row = 1; row < modules - 1; row++) {
         int y = top + (2 * row + 1) * height / (2 * modules);
         for (int column = 1; column < modules - 1; column++) {
            boolean light = bitmap[y][left + (2 * column + 1) * width / (2 * modules)];
            if (row == 1 || row == modules - 2 || column == 1 || column == modules - 2) {
               if (!light) {
                  return false;
               }
            } else {
               nibble = nibble << 1 | (light ? 0 : 1);
               if (++count % 4 == 0) {
                  digits.append("0123456789ABCDEF".charAt(nibble));
                  nibble = 0;
               }
            }
         }
      }

      listener.showCode(digits.toString());
      return true;
   }

   // Shows the error (2: out of memory) and brings the main screen back
   static void showError(int error) {
      Main midlet = listener.midlet;
      midlet.display.setCurrent(new Alert(null, error == 2 ? "Out of memory" : "Error " + error, null, AlertType.ERROR),
            midlet.mainScreen);
   }
}
