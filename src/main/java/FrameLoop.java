/**
 * Live mode: takes one snapshot after another, at most VideoCanvas.frameLimit, until a code is read
 * or the Stop command clears VideoCanvas.scanning.
 */
final class FrameLoop implements Runnable {
   private final VideoCanvas canvas;

   FrameLoop(VideoCanvas canvas) {
      this.canvas = canvas;
   }

   public final void run() {
      if (!new PlaybackSetup(this.canvas).open()) {
         return;
      }

      try {
         for (int frame = 0; frame < VideoCanvas.frameLimit && VideoCanvas.scanning; frame++) {
            this.canvas.takeSnapshot();
            // The worker clears the pixels when it ends and leaves AppState.running set after a read
            while (VideoCanvas.pixels != null) {
               Thread.sleep(10);
            }

            if (AppState.running) {
               return;
            }
         }
      } catch (Exception e) {
      } finally {
         if (this.canvas.player != null) {
            this.canvas.stopVideo();
         }
      }

      this.canvas.midlet.mainScreen.setScreen(2);
   }
}
