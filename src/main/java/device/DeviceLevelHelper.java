package device;

import android.app.ActivityManager;
import android.content.Context;

/** The device's class: 1 low, 2 middle, 3 high, from the memory an app may use. */
public class DeviceLevelHelper {
    public static int getLevel(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Without the service the level is 1.
        int memoryClass = am == null ? 0 : am.getMemoryClass();
        // getMemoryClass is in megabytes: 256 gives 3, 128 gives 2 and 64 gives 1.
        if (memoryClass >= 192) {
            return 3;
        }
        return memoryClass >= 96 ? 2 : 1;
    }
}
