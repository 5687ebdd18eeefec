/*
 * Drives the camera preview through a Player and VideoControl, captures a snapshot, normalizes it
 * to 320x240 or 240x320 and leaves its ARGB pixels in static fields. MainCanvas.mode picks the
 * flow. In mode 0 a PlaybackSetup thread starts playback, playerUpdate shows the video and a
 * capture command, FIRE starts a FrameTicker, and takeSnapshot keeps a small preview. In mode 1 a
 * FrameLoop thread runs and takeSnapshot starts a SegmentTask worker at once. Snapshot data lives
 * in statics, so each capture replaces the last.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;

final class VideoCanvas extends Canvas implements CommandListener, PlayerListener {
   private Font font;
   /**
    * ARGB pixels of the normalized snapshot in rows of snapWidth, rebuilt by each takeSnapshot.
    */
   static int[] pixels;
   /**
    * Set by takeSnapshot and cleared by startVideo in mode 0; playerUpdate reads it to choose
    * screen 3 or screen 2.
    */
   private static boolean capturing;
   static int frameLimit;
   static Command cmdStop;
   static Command cmdShoot;
   static Command cmdRetake;
   static Command cmdSave;
   static long startTime;
   static int snapWidth;
   /**
    * Selects what paint draws: 2 and 3 each show a centred message, any other value only clears to
    * black.
    */
   private int state;
   int width;
   int height;
   private static final String[] strings;
   /**
    * False until a VideoCanvas has been constructed.
    */
   static boolean ready;
   static int snapHeight;
   private static Image snapshotImage;
   final Main midlet;
   Player player;
   VideoControl videoControl;
   static boolean scanning;
   PlayerListener listener;

   private void startWorker() {
      (new Thread(new SegmentTask(this))).start();
   }

   VideoCanvas(Main midlet) {
      this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      this.player = null;
      this.videoControl = null;
      this.midlet = midlet;
      // Width and height are read once here; paint and preview sizing use these saved values.
      this.width = this.getWidth();
      this.height = this.getHeight();
      this.setCommandListener(this);
      this.listener = this;
      ready = true;
   }

   /**
    * player is set to null only when close succeeds, but videoControl is always dropped.
    */
   private void stopPlayer() {
      if (this.player != null) {
         try {
            this.player.close();
            this.player = null;
         } catch (Exception e) {
         }
      }

      this.videoControl = null;
   }

   public final void paint(Graphics graphics) {
      if (this.state == 2) {
         graphics.setColor(0);
         graphics.fillRect(0, 0, this.width, this.height);
         graphics.setColor(16777215);
         graphics.setFont(this.font);
         graphics.drawString(strings[1], this.width / 2, this.height / 2, Graphics.HCENTER | Graphics.BASELINE);
         return;
      }

      if (this.state == 3) {
         graphics.setColor(0);
         graphics.fillRect(0, 0, this.width, this.height);
         graphics.setColor(16777215);
         graphics.setFont(this.font);
         graphics.drawString(strings[0], this.width / 2, this.height / 2, Graphics.HCENTER | Graphics.BASELINE);
         return;
      }

      graphics.setColor(0);
      graphics.fillRect(0, 0, this.width, this.height);
   }

   public final void commandAction(Command command, Displayable displayable) {
      if (command == cmdStop) {
         scanning = false;
         this.stopPlayer();
      } else if (command == cmdShoot || command == cmdRetake || command == cmdSave) {
         this.keyPressed(this.getKeyCode(FIRE));
      }
   }

   public final void keyPressed(int keyCode) {
      // Only mode 0 reacts; all four commands are removed so the capture cannot be triggered again
      // while state 2 shows its message.
      if (this.getGameAction(keyCode) == FIRE && MainCanvas.mode == 0) {
         this.removeCommand(cmdShoot);
         this.removeCommand(cmdRetake);
         this.removeCommand(cmdSave);
         this.removeCommand(cmdStop);
         this.state = 2;
         (new Thread(new FrameTicker(this))).start();
      }
   }

   public final void takeSnapshot() {
      capturing = true;
      MainCanvas.previewImage = null;
      // In mode 0 the video overlay is hidden and serviceRepaints forces the canvas to paint
      // before the snapshot call.
      if (MainCanvas.mode == 0) {
         if (this.videoControl != null) {
            try {
               this.videoControl.setVisible(false);
            } catch (Exception e) {
            }
         }

         this.repaint();
         this.serviceRepaints();
      }

      try {
         byte[] data = null;

         try {
            // The encoding in strings[2] is tried first, then null, which asks for the platform
            // default format.
            data = this.videoControl.getSnapshot(strings[2]);
         } catch (Exception e) {
         }

         if (data == null) {
            try {
               data = this.videoControl.getSnapshot(null);
            } catch (Exception e) {
            }
         }

         // If both attempts fail, the player is released and screen 2 is shown.
         if (data == null) {
            scanning = false;
            this.stopPlayer();
            this.midlet.mainScreen.setScreen(2);
            return;
         }

         snapshotImage = Image.createImage(data, 0, data.length);
         snapWidth = snapshotImage.getWidth();
         snapHeight = snapshotImage.getHeight();
         int longestSide = snapWidth > snapHeight ? snapWidth : snapHeight;
         // Normalize the snapshot to 320x240 (landscape) or 240x320 (portrait)
         if (snapWidth > snapHeight) {
            if (longestSide != 320) {
               snapshotImage = scaleImage(320, 240);
            }
         } else if (longestSide != 320) {
            snapshotImage = scaleImage(240, 320);
         }

         snapWidth = snapshotImage.getWidth();
         snapHeight = snapshotImage.getHeight();
         // The old array is released before the new one is allocated, so both need not be live at
         // once.
         pixels = null;
         pixels = new int[snapWidth * snapHeight];
         snapshotImage.getRGB(pixels, 0, snapWidth, 0, 0, snapWidth, snapHeight);
         switch (MainCanvas.mode) {
         case 0:
            boolean landscape = snapWidth > snapHeight;
            // Shrink to a preview size that fits the screen
            if (this.height < 160 || this.width < 160) {
               if (landscape) {
                  snapshotImage = scaleImage(100, 83);
               } else {
                  snapshotImage = scaleImage(83, 100);
               }
            } else if (landscape) {
               snapshotImage = scaleImage(160, 120);
            } else {
               snapshotImage = scaleImage(120, 160);
            }

            this.stopPlayer();
            return;
         case 1:
            // Mode 1 drops the image and keeps only pixels before starting the worker.
            break;
         default:
            return;
         }

         snapshotImage = null;
         this.startWorker();
      } catch (OutOfMemoryError e) {
         // Running out of memory while decoding or scaling is reported as AppState.showError(2).
         AppState.showError(2);
      }
   }

   public final void startVideo() {
      scanning = true;
      pixels = null;
      snapshotImage = null;
      System.gc();
      switch (MainCanvas.mode) {
      case 0:
         // Mode 0 shows the state 3 message and no commands until playerUpdate reports that video
         // is running.
         this.state = 3;
         this.removeCommand(cmdShoot);
         this.removeCommand(cmdRetake);
         this.removeCommand(cmdSave);
         this.removeCommand(cmdStop);
         capturing = false;
         this.midlet.display.setCurrent(this);
         (new Thread(new PlaybackSetup(this))).start();
         break;
      case 1:
         // Mode 1 goes straight to state 1 with only the stop command.
         this.state = 1;
         this.addCommand(cmdStop);
         this.midlet.display.setCurrent(this);
         (new Thread(new FrameLoop(this))).start();
         return;
      default:
      }
   }

   public final void stopVideo() {
      scanning = false;
      this.videoControl.setVisible(false);

      try {
         this.player.close();
      } catch (Exception e) {
      }
   }

   // Nearest-neighbour scaling of the snapshot: first horizontally, then vertically
   private static Image scaleImage(int targetWidth, int targetHeight) {
      // Reads the static snapshotImage, so it must be set first; steps are 16.16 fixed point. For
      // 640 to 320 the step is 131072 and the start 65536: x=0 takes source column 0, x=1 takes
      // column 3, drawn at offset -2 so the one-pixel clip shows it.
      int sourceWidth = snapshotImage.getWidth();
      int sourceHeight = snapshotImage.getHeight();
      Image stretched = Image.createImage(targetWidth, sourceHeight);
      Graphics graphics = stretched.getGraphics();
      int step = (sourceWidth << 16) / targetWidth;
      int position = step / 2;

      for (int x = 0; x < targetWidth; x++) {
         graphics.setClip(x, 0, 1, sourceHeight);
         graphics.drawImage(snapshotImage, x - (position >> 16), 0, 0);
         position += step;
      }

      // The source is dropped before the result is allocated; the stretched image still holds the
      // needed data.
      snapshotImage = null;
      Image result = Image.createImage(targetWidth, targetHeight);
      Graphics resultGraphics = result.getGraphics();
      int rowStep = (sourceHeight << 16) / targetHeight;
      int rowPosition = rowStep / 2;

      for (int y = 0; y < targetHeight; y++) {
         resultGraphics.setClip(0, y, targetWidth, 1);
         resultGraphics.drawImage(stretched, 0, y - (rowPosition >> 16), 0);
         rowPosition += rowStep;
      }

      return result;
   }

   public final void playerUpdate(Player source, String event, Object eventData) {
      // Events matching strings[4] are ignored, and an event matching none of the three strings
      // does nothing.
      if (!event.equals(strings[4])) {
         if (event.equals(strings[5])) {
            // On the strings[5] event, video becomes visible with stop plus one capture command
            // chosen by MainCanvas.captureCommand 0, 1 or 2.
            this.state = 1;

            try {
               this.videoControl.setVisible(true);
            } catch (Exception e) {
            }

            this.addCommand(cmdStop);
            switch (MainCanvas.captureCommand) {
            case 0:
               this.addCommand(cmdShoot);
               return;
            case 1:
               this.addCommand(cmdRetake);
               return;
            case 2:
               this.addCommand(cmdSave);
               return;
            default:
               return;
            }
         }

         if (event.equals(strings[3])) {
            // With a capture in progress the worker is started, the preview goes to
            // MainCanvas.previewImage and screen 3 is shown; a failure to start the worker is
            // ignored. Otherwise screen 2 is shown.
            if (capturing) {
               try {
                  this.startWorker();
               } catch (Exception e) {
               }

               MainCanvas.previewImage = snapshotImage;
               this.midlet.mainScreen.setScreen(3);
               snapshotImage = null;
               return;
            }

            this.midlet.mainScreen.setScreen(2);
         }
      }
   }

   // XOR-decodes an obfuscated string literal
   private static String decode(String encoded) {
      // The key cycle here is 41, 88, 59, 55, 126, repeating every five chars.
      char[] chars = encoded.toCharArray();
      for (int index = 0; index < chars.length; index++) {
         int key;
         switch (index % 5) {
         case 0:
            key = 41;
            break;
         case 1:
            key = 88;
            break;
         case 2:
            key = 59;
            break;
         case 3:
            key = 55;
            break;
         default:
            key = 126;
            break;
         }
         chars[index] = (char) (chars[index] ^ key);
      }
      return new String(chars).intern();
   }

   static {
      String[] decoded = new String[6];
      decoded[0] = decode("");
      decoded[1] = decode("");
      decoded[2] = decode("");
      decoded[3] = decode("");
      decoded[4] = decode("");
      decoded[5] = decode("");
      strings = decoded;
      // Stop is a BACK command with priority 2; the three capture commands are OK commands with
      // priority 1, and playerUpdate adds only one of them.
      cmdStop = new Command("", Command.BACK, 2);
      cmdShoot = new Command("", Command.OK, 1);
      cmdRetake = new Command("", Command.OK, 1);
      cmdSave = new Command("", Command.OK, 1);
      snapshotImage = null;
      pixels = null;
      snapWidth = 0;
      snapHeight = 0;
      frameLimit = 150;
      ready = false;
   }
}
