/** Takes the snapshot when FIRE is pressed in snapshot mode. */
final class FrameTicker implements Runnable {
   private final VideoCanvas canvas;

   FrameTicker(VideoCanvas canvas) {
      this.canvas = canvas;
   }

   public final void run() {
      this.canvas.takeSnapshot();
   }
}
