package ct;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import com.torbedor.iReader.app.APP;

import java.util.ArrayList;
import java.util.List;

/** The runtime permissions the app asks for at the start. */
public class PermissionChecker {
    public static final String[] REQUIRED_PERMISSIONS = {
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /** Those of the permissions not granted; an empty array when all are. */
    public static String[] getLostPermissions(String[] permissions) {
        List<String> lost = new ArrayList<>();
        for (String p : permissions) {
            if (ContextCompat.checkSelfPermission(APP.getAppContext(), p) != PackageManager.PERMISSION_GRANTED) {
                lost.add(p);
            }
        }
        return lost.toArray(new String[0]);
    }
}
