import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

/** Opens the camera for the canvas and shows its picture there. */
final class PlaybackSetup implements Runnable {
   private final VideoCanvas canvas;

   PlaybackSetup(VideoCanvas canvas) {
      this.canvas = canvas;
   }

   public final void run() {
      this.open();
   }

   // Without a camera the main screen comes back and false is returned
   final boolean open() {
      try {
         Player player = Manager.createPlayer("capture://video");
         player.addPlayerListener(this.canvas.listener);
         player.realize();
         this.canvas.player = player;
         this.canvas.videoControl = (VideoControl) player.getControl("VideoControl");
         this.canvas.videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, this.canvas);
         player.start();
         return true;
      } catch (Exception e) {
         this.canvas.midlet.mainScreen.setScreen(2);
         return false;
      }
   }
}
