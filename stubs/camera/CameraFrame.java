// Stand-in for the phone's camera, which these machines don't have: the frame it sees is the image file
// named by the system property "camera.frame" (a test or the start command puts a QR code there), null when
// it sees nothing.
package camera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

public class CameraFrame {
    public static final String FRAME_PROPERTY = "camera.frame";

    /** The frame that the camera sees now. */
    public static Bitmap capture() {
        String path = System.getProperty(FRAME_PROPERTY);
        return path == null || !new File(path).isFile() ? null : BitmapFactory.decodeFile(path);
    }
}
