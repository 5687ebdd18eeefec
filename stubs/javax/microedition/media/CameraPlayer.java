/*
 * Stand-in for the phone's camera: a player and its video control. Every snapshot is the picture
 * file it was made with, read again each time. It draws nothing.
 */
package javax.microedition.media;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

import javax.microedition.media.control.VideoControl;

import org.microemu.midp.media.BasicPlayer;

final class CameraPlayer extends BasicPlayer implements VideoControl {
   private final String picture;

   CameraPlayer(String picture) {
      this.picture = picture;
   }

   public void start() throws MediaException {
      super.start();
      this.send(PlayerListener.STARTED);
   }

   public void close() {
      this.setState(CLOSED);
      this.send(PlayerListener.CLOSED);
   }

   private void send(String event) {
      for (Enumeration listeners = this.getListenersVector().elements(); listeners.hasMoreElements();) {
         ((PlayerListener) listeners.nextElement()).playerUpdate(this, event, null);
      }
   }

   public String getContentType() {
      return "video";
   }

   public Control[] getControls() {
      return new Control[] {this};
   }

   public Control getControl(String type) {
      return type.endsWith("VideoControl") ? this : null;
   }

   // The stand-in draws no picture, so there is nothing to place or to show
   public void initDisplayMode(int mode, Object canvas) {
   }

   public void setVisible(boolean visible) {
   }

   // Gives the picture's bytes for the device's own type or for PNG, and refuses any other type
   public byte[] getSnapshot(String imageType) throws MediaException {
      if (imageType != null && !imageType.equals("image/png")) {
         throw new MediaException("Unsupported image type " + imageType);
      }
      try {
         InputStream in = new FileInputStream(this.picture);
         try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int read; (read = in.read(buffer)) > 0;) {
               out.write(buffer, 0, read);
            }
            return out.toByteArray();
         } finally {
            in.close();
         }
      } catch (IOException e) {
         throw new MediaException(e.toString());
      }
   }
}
