import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The flood fill that labels the dark regions of a picture. */
public class AppStateTest {
   @Test
   public void floodFillLabelsOnlyTheFourConnectedRegion() {
      short[][] labels = {
            {-1, -1, -1, -1, -1},
            {-1, 0, 0, -1, -1},
            {-1, -1, -1, 0, -1},
            {-1, -1, -1, -1, -1}};
      AppState.fillDepth = 0;
      AppState.floodFill(labels, 1, 1, 2);
      assertEquals(2, labels[1][2]);
      // Touching only at a corner is another region
      assertEquals(0, labels[2][3]);
   }

   @Test
   public void floodFillOfALargeDarkAreaEndsWithoutOverflowingTheStack() {
      short[][] labels = new short[1002][1002];
      for (int i = 0; i < 1002; i++) {
         labels[0][i] = labels[1001][i] = labels[i][0] = labels[i][1001] = -1;
      }
      AppState.fillDepth = 0;
      AppState.floodFill(labels, 1, 1, 2);
      assertEquals(2, labels[1][1]);
      assertEquals(0, AppState.fillDepth);
   }
}
