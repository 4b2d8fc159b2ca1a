/*
 * Joins a relative uri to the configured base URLs, builds an HttpClient task and submits it to
 * the TaskDispatcher chosen by business type, so the request runs away from the caller's thread.
 * sendPost enriches its single payload with context and app fields first. sendBatch enriches each
 * object in the payload's "data" array. sendGet sends no body.
 */
package util;

import android.content.Context;

import com.reyun.tracking.common.PayloadEnricher;
import com.reyun.tracking.common.ReYunConst;

import config.SdkConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * http请求发送器
 */
public class RequestSender {

    public static void sendGet(Context context, String uri, HttpClient.ResponseHandler handler, ReYunConst.BusinessType type) {
        // The uri is appended as given, so it must already include any query string.
        String _url = SdkConfig.eventsUrl + uri;
        Runnable task = HttpClient.createGetRequest(_url, handler);
        com.reyun.tracking.sdk.TaskDispatcher.getInstance(type).execute(task);
    }

    public static void sendPost(Context context, String uri, JSONObject json, HttpClient.ResponseHandler respHandler, ReYunConst.BusinessType type) {
        // Enrichment changes the caller's JSONObject in place, so the added fields also stay in
        // the caller's object after sending.
        PayloadEnricher.addContextFields(json, context);
        PayloadEnricher.addAppFields(json, context);
        Runnable task = HttpClient.createPostRequest(context, buildUrl(uri, type), json.toString(), respHandler);
        com.reyun.tracking.sdk.TaskDispatcher.getInstance(type).execute(task);
    }

    public static void sendBatch(Context context, String uri, JSONObject json, HttpClient.ResponseHandler respHandler, ReYunConst.BusinessType type) {
        // With no "data" array the payload is sent unchanged, without enrichment.
        JSONArray dataArr = json.optJSONArray("data");
        if (dataArr != null) {
            try {
                // The loop stops at the first JSONException, so items after a failure are left
                // unenriched.
                for (int i = 0; i < dataArr.length(); i++) {
                    JSONObject item = (JSONObject) dataArr.get(i);
                    PayloadEnricher.addContextFields(item, context);
                    PayloadEnricher.addAppFields(item, context);
                }
            } catch (JSONException e) {
                // ignore
            }
        }

        // Batches always go to the events URL; pkgInfo routing applies only to sendPost.
        String fullUri = SdkConfig.eventsUrl + uri;
        Runnable task = HttpClient.createPostRequest(context, fullUri, json.toString(), respHandler);
        com.reyun.tracking.sdk.TaskDispatcher.getInstance(type).execute(task);
    }

    /**
     * The bt parameter is unused. Any uri starting with "pkgInfo" is routed to the stats
     * endpoint, and the rest of that uri is dropped.
     */
    private static String buildUrl(String uri, ReYunConst.BusinessType bt) {
        String result;
        // "pkgInfo/upload" yields statsUrl as it stands, while "event/track" yields eventsUrl
        // followed by "event/track".
        if (uri.startsWith("pkgInfo")) {
            result = SdkConfig.statsUrl;
        } else {
            result = SdkConfig.eventsUrl + uri;
        }
        return result;
    }
}
