package ct;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.torbedor.iReader.app.APP;
import com.vellelor.iReader.shiguang.R;

import java.util.ArrayList;

/**
 * The run-time permissions the app needs. Requests go through a fragment without a view added to
 * the current activity, which gets the system's answer.
 */
public class PermissionChecker {

    public static final String[] REQUIRED_PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    public interface Callback {
        void onPermissionResult(boolean success);
    }

    /** The permissions of the list not granted yet (an empty array when all are). */
    public static String[] getLostPermissions(String[] permissions) {
        ArrayList<String> lost = new ArrayList<>();
        // Below API 23, permissions are granted at install, so the result there is always an empty
        // array.
        if (Build.VERSION.SDK_INT >= 23) {
            for (String p : permissions) {
                if (APP.getAppContext().checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) {
                    lost.add(p);
                }
            }
        }
        // The result is never null, only empty.
        return lost.toArray(new String[0]);
    }

    /** Whether the system would explain any of the permissions before asking (asked and refused once). */
    public static boolean shouldShowRationale(Activity activity, String[] permissions) {
        if (Build.VERSION.SDK_INT < 23 || activity == null) {
            return false;
        }
        for (String p : permissions) {
            if (activity.shouldShowRequestPermissionRationale(p)) {
                return true;
            }
        }
        return false;
    }

    /** Asks for the permissions; then runs next (when given), whatever the answer. */
    public static void requestPermissions(String[] permissions, final Runnable next) {
        // next runs whether or not the permissions were granted.
        request(permissions, new Callback() {
            @Override
            public void onPermissionResult(boolean success) {
                if (next != null) {
                    next.run();
                }
            }
        });
    }

    /** Asks for the permissions and reports whether all of them were granted. */
    public static void requestPermissions(String[] permissions, int requestCode, Callback callback) {
        // requestCode is not passed on, and the fragment always asks with code 1.
        request(permissions, callback);
    }

    /** Tells the user which permissions the app still lacks. */
    public static void handleDenied(String[] permissions) {
        if (permissions == null || permissions.length == 0) {
            return;
        }
        ArrayList<String> names = new ArrayList<>();
        for (String p : permissions) {
            // Only the last part of each name is shown: "android.permission.READ_EXTERNAL_STORAGE"
            // becomes "READ_EXTERNAL_STORAGE".
            names.add(p.substring(p.lastIndexOf('.') + 1));
        }
        APP.showToast(APP.getAppContext().getString(R.string.permission_denied_tip, TextUtils.join(", ", names)));
    }

    private static void request(String[] permissions, Callback callback) {
        Activity activity = APP.getCurrActivity();
        // The answer comes at once, without asking, when nothing is missing or no live activity
        // can host the fragment. success is then whether nothing is missing.
        if (getLostPermissions(permissions).length == 0 || activity == null || activity.isFinishing()) {
            if (callback != null) {
                callback.onPermissionResult(getLostPermissions(permissions).length == 0);
            }
            return;
        }
        RequestFragment fragment = new RequestFragment();
        fragment.mPermissions = permissions;
        fragment.mCallback = callback;
        FragmentManager fm = activity.getFragmentManager();
        // State loss is allowed so that the request can be added even after the activity saved its
        // state.
        fm.beginTransaction().add(fragment, "permission_request").commitAllowingStateLoss();
    }

    /** Asks once it is attached and removes itself with the answer. */
    public static class RequestFragment extends Fragment {
        String[] mPermissions;
        Callback mCallback;

        @Override
        public void onCreate(android.os.Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // A fragment the system recreates after a restart has no fields set. It removes
            // itself, and no callback hears anything.
            if (mPermissions == null) {
                getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
                return;
            }
            // This is reached only on API 23 and above, because request returns early when no
            // permission is missing.
            requestPermissions(mPermissions, 1);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            // An empty result, given when the request is interrupted, counts as refused.
            boolean all = grantResults.length > 0;
            for (int r : grantResults) {
                all &= r == PackageManager.PERMISSION_GRANTED;
            }
            // getFragmentManager is null once the fragment is detached.
            if (getFragmentManager() != null) {
                getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            }
            if (mCallback != null) {
                mCallback.onPermissionResult(all);
            }
        }
    }
}
