/*
 * Stand-in for the phone's camera: takes the place of the host's Manager, which has no camera and
 * returns no player for any locator.
 */
package javax.microedition.media;

import java.io.IOException;

public final class Manager {
   private Manager() {
   }

   // A capture:// locator gives the camera, which takes its pictures from the file named by the
   // system property camera.image
   public static Player createPlayer(String locator) throws IOException, MediaException {
      String picture = System.getProperty("camera.image");
      if (!locator.startsWith("capture://") || picture == null) {
         throw new MediaException("No camera for " + locator);
      }
      return new CameraPlayer(picture);
   }
}
