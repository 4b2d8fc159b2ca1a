// Stand-in for the QQ and Weibo sign-in SDKs, which no registry serves and these machines can't run: the
// platform's sign-in answers as a user who approves, with the user's uid on that platform (the same for
// this device each time) and a new access token.
package thirdsdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.ta.utdid2.device.UTDevice;
import com.torbedor.iReader.tools.MD5;

import java.security.SecureRandom;

public class PlatformSignIn {

    public interface Listener {
        void onComplete(String uid, String token, String expiresIn);

        void onCancel();
    }

    public static void authorize(Activity activity, final String platform, final Listener listener) {
        final String uid = MD5.getMD5(platform + UTDevice.getUtdid(activity)).substring(0, 16);
        final String token = Long.toHexString(new SecureRandom().nextLong());
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The listener always gets onComplete and never onCancel, unlike the QQ and Weibo
                // SDKs, where the user can cancel the sign-in.
                listener.onComplete(uid, token, "7776000");
            }
        });
    }
}
