/*
 * Sends a startup event with the device IMEI to the tracking service on the first init call in the
 * process; the synchronized sInited flag makes later calls return at once. report posts any JSON
 * event through RequestSender under the tracking business type and only logs failures, together
 * with the uri.
 */
package com.torbedor.iReader.adThird;

import com.reyun.tracking.common.ReYunConst;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.tools.LOG;

import org.json.JSONException;
import org.json.JSONObject;

import util.HttpClient;
import util.RequestSender;

/** Reports the app's start to the tracking service, once per process. */
public class ReYunTracker {

    private static boolean sInited;

    public static synchronized void init() {
        if (sInited) {
            return;
        }
        // The flag is set before the event is built, so a JSON failure still counts as done and
        // init never tries again.
        sInited = true;
        JSONObject event = new JSONObject();
        try {
            event.put("what", "startup");
            event.put("deviceid", DeviceInfor.getIMEI());
        } catch (JSONException e) {
            return;
        }
        report("startup", event);
    }

    /** Sends one event to the tracking service under uri; a failure is only logged. */
    public static void report(final String uri, JSONObject event) {
        RequestSender.sendPost(APP.getAppContext(), uri, event, new HttpClient.ResponseHandler() {
            @Override
            public void onSuccess(int status, JSONObject response) {
            }

            @Override
            public void onFailure(Throwable e, String errorResponse) {
                // A failure is logged with its uri and exception; nothing is retried or reported
                // back to the caller.
                LOG.E("ReYunTracker", uri + " not reported: " + e);
            }
        }, ReYunConst.BusinessType.Tracking);
    }
}
