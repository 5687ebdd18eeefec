import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the main screen, the camera view and the result screen, and shows the main
 * screen.
 */
public final class Main extends MIDlet {
   final Display display;
   final MainCanvas mainScreen;
   final VideoCanvas video;

   public Main() {
      this.display = Display.getDisplay(this);
      this.mainScreen = new MainCanvas(this);
      this.video = new VideoCanvas(this);
      AppState.listener = new ResultForm(this);
   }

   protected final void startApp() {
      this.mainScreen.setScreen(2);
   }

   protected final void pauseApp() {
   }

   protected final void destroyApp(boolean unconditional) {
   }
}
