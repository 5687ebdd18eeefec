/* Stand-in for the camera's video control, which the host does not have: the members this program calls. */
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

public interface VideoControl extends Control {
   int USE_DIRECT_VIDEO = 1;

   void initDisplayMode(int mode, Object canvas);

   void setVisible(boolean visible);

   byte[] getSnapshot(String imageType) throws MediaException;
}
