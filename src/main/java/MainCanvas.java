import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The main screen. It offers the two ways to scan, snapshot (mode 0) and live (mode 1), and shows
 * the last snapshot's preview when asked to.
 */
final class MainCanvas extends Canvas implements CommandListener {
   static int mode;
   static Image previewImage;
   // Which capture command the viewfinder offers: 0 cmdShoot, 1 cmdRetake, 2 cmdSave
   static int captureCommand;
   static int job;
   static int resolution;
   static final Command cmdSnapshot = new Command("Snapshot", Command.SCREEN, 1);
   static final Command cmdLive = new Command("Live", Command.SCREEN, 2);
   static final Command cmdExit = new Command("Exit", Command.EXIT, 3);
   private final Main midlet;
   private int screen;

   MainCanvas(Main midlet) {
      this.midlet = midlet;
      this.addCommand(cmdSnapshot);
      this.addCommand(cmdLive);
      this.addCommand(cmdExit);
      this.setCommandListener(this);
   }

   // 2 shows the main screen, 3 the same with the snapshot preview held in previewImage
   final void setScreen(int screen) {
      this.screen = screen;
      this.repaint();
      this.midlet.display.setCurrent(this);
   }

   // Drops the last result and comes back to the main screen
   final void cleanup() {
      AppState.listener.deleteAll();
      this.setScreen(2);
   }

   public final void paint(Graphics graphics) {
      graphics.setColor(16777215);
      graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
      if (this.screen == 3 && previewImage != null) {
         graphics.drawImage(previewImage, this.getWidth() / 2, this.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
      }
   }

   public final void commandAction(Command command, Displayable displayable) {
      if (command == cmdExit) {
         this.midlet.notifyDestroyed();
         return;
      }

      mode = command == cmdLive ? 1 : 0;
      this.midlet.video.startVideo();
   }
}
