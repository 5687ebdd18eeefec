/*
 * Runs the MIDlet in the headless emulator and drives it as a user would, through main-screen
 * commands and key presses. Each test's picture comes from the file named by the camera.image
 * system property, which the capture player reads on every snapshot. All tests share one MIDlet
 * and its static state, so the helpers poll the display or the result form with bounded waits
 * instead of assuming an order.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.StringItem;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** The program as the emulator starts it, with the camera stand-in given one picture or another. */
public class ScannerTest {
   // The digits code.png was drawn from
   static final String CODE = "3A5C0F19E2B7D4860C1F5A3B9";
   static Main midlet;
   /**
    * Recorded once at start, because later tests change the current screen.
    */
   static boolean startedOnTheMainScreen;

   @BeforeClass
   public static void start() throws Exception {
      // Properties come from scanner.jad, which supplies the Lookup-URL. With the system class
      // loader the test and the MIDlet share the same AppState and VideoCanvas statics.
      Headless.main(new String[] {"--propertiesjad", "scanner.jad", "--appclassloader", "system", "Main"});
      midlet = (Main) MIDletBridge.getCurrentMIDlet();
      startedOnTheMainScreen = waitFor(midlet.mainScreen);
   }

   static boolean waitFor(Displayable expected) throws InterruptedException {
      // Polls for up to 1200 × 50 ms = 60 s and returns false on timeout rather than failing.
      for (int i = 0; i < 1200 && midlet.display.getCurrent() != expected; i++) {
         Thread.sleep(50);
      }
      return midlet.display.getCurrent() == expected;
   }

   static String textAt(int index) throws InterruptedException {
      // Waits up to 10 s for the item to exist. The cast works for appended strings but not for
      // index 1, which is the TextField.
      for (int i = 0; i < 200 && AppState.listener.size() <= index; i++) {
         Thread.sleep(50);
      }
      return ((StringItem) AppState.listener.get(index)).getText();
   }

   // Chooses a way to scan on the main screen with the camera taking the given picture
   static void scan(String picture, int mode) throws InterruptedException {
      if (picture == null) {
         // With no property, createPlayer throws, so the camera fails to open.
         System.clearProperty("camera.image");
      } else {
         System.setProperty("camera.image", picture);
      }
      // Starts each scan from the main screen whatever the last test left current.
      midlet.mainScreen.setScreen(2);
      waitFor(midlet.mainScreen);
      midlet.mainScreen.commandAction(mode == 1 ? MainCanvas.cmdLive : MainCanvas.cmdSnapshot, midlet.mainScreen);
   }

   static Player startedCamera() throws InterruptedException {
      // Polls for up to 2 s and may still return null or a player that has not started.
      for (int i = 0; i < 200 && (midlet.video.player == null || midlet.video.player.getState() != Player.STARTED); i++) {
         Thread.sleep(10);
      }
      return midlet.video.player;
   }

   @Test
   public void startShowsTheMainScreen() throws Exception {
      assertTrue(startedOnTheMainScreen);
   }

   @Test
   public void liveModeReadsTheCodeAndLooksItUp() throws Exception {
      scan("code.png", 1);
      assertTrue(waitFor(AppState.listener));
      assertEquals(CODE, textAt(0));
      // The blank request method ends every look-up without a connection
      assertEquals("No connection", textAt(2));
   }

   @Test
   public void sendSaysThatTheMessageWasNotSent() throws Exception {
      scan("code.png", 1);
      waitFor(AppState.listener);
      // Waits for the look-up's line at index 2, so the send's report lands at index 3.
      textAt(2);
      AppState.listener.number.setString("5550100");
      AppState.listener.commandAction(ResultForm.cmdSend, AppState.listener);
      assertEquals("Message not sent", textAt(3));
   }

   @Test
   public void liveModeWithoutACodeStopsAfterFrameLimit() throws Exception {
      // An all-white 320 × 240 picture holds no code, so live mode runs out of frames and ends.
      scan(picture(new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB), 0, 0, 320, 0xffffff), 1);
      Player camera = startedCamera();
      assertTrue(waitFor(midlet.mainScreen));
      assertEquals(Player.CLOSED, camera.getState());
   }

   @Test
   public void withoutACameraTheMainScreenComesBack() throws Exception {
      scan(null, 1);
      // A fixed wait, since scan has already made the main screen current and polling would pass
      // at once.
      Thread.sleep(1000);
      assertSame(midlet.mainScreen, midlet.display.getCurrent());
   }

   @Test
   public void snapshotModeTakesThePictureOnFire() throws Exception {
      scan("code.png", 0);
      Player camera = startedCamera();
      // Cleared first so a filled array afterwards can only come from this FIRE press.
      VideoCanvas.pixels = null;
      midlet.video.keyPressed(midlet.video.getKeyCode(Canvas.FIRE));
      for (int i = 0; i < 200 && camera.getState() != Player.CLOSED; i++) {
         Thread.sleep(50);
      }
      assertEquals(Player.CLOSED, camera.getState());
      assertEquals(320 * 240, VideoCanvas.pixels.length);
   }

   @Test
   public void snapshotModeGoesBackWhenTheCameraGivesNoPicture() throws Exception {
      // The file does not exist, so getSnapshot turns the read failure into a MediaException.
      scan("missing.png", 0);
      Player camera = startedCamera();
      // Waits for the viewfinder to be current so the FIRE key reaches it.
      waitFor(midlet.video);
      midlet.video.keyPressed(midlet.video.getKeyCode(Canvas.FIRE));
      assertTrue(waitFor(midlet.mainScreen));
      assertEquals(Player.CLOSED, camera.getState());
   }

   // A dark module in the ring, a blank picture and an all-dark picture hold no code
   @Test
   public void picturesWithoutAValidCodeReadNothing() throws Exception {
      // The first picture is code.png with a black 4 × 4 pixel square at (156, 96); the second is
      // all white, the third all black.
      String[] pictures = {
            picture(ImageIO.read(new File("code.png")), 132 + 6 * 4, 92 + 4, 4, 0),
            picture(new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB), 0, 0, 320, 0xffffff),
            picture(new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB), 0, 0, 320, 0)};
      for (int i = 0; i < pictures.length; i++) {
         BufferedImage image = ImageIO.read(new File(pictures[i]));
         // Loads the pixels directly and runs the segmentation on the test thread, skipping the
         // camera.
         VideoCanvas.pixels = image.getRGB(0, 0, 320, 240, null, 0, 320);
         VideoCanvas.snapWidth = 320;
         VideoCanvas.snapHeight = 240;
         MainCanvas.mode = 1;
         new SegmentTask(midlet.video).run();
         // A read leaves AppState.running set, so false means nothing was read.
         assertFalse(pictures[i], AppState.running);
      }
   }

   // Paints a square of the picture in one colour and saves it to a file
   static String picture(BufferedImage image, int left, int top, int size, int colour) throws Exception {
      // Rows are clamped to 240 so a 320 size fits a 240-high image; columns are not clamped.
      for (int y = top; y < Math.min(top + size, 240); y++) {
         for (int x = left; x < left + size; x++) {
            image.setRGB(x, y, colour);
         }
      }
      // The temporary file is removed when the JVM exits, and its path goes to camera.image.
      File file = File.createTempFile("picture", ".png");
      file.deleteOnExit();
      ImageIO.write(image, "png", file);
      return file.getPath();
   }
}
