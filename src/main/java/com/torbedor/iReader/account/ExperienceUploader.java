/*
 * Synchronises the user's experience data with a server, choosing between uploading local data and
 * downloading the server copy. startSync publishes the cached data to the listener, then uploads
 * when more than the stored interval has passed since Exp_Syn_Date, and otherwise downloads. An
 * upload runs on a background thread: the ExperienceRequest payload is UTF-8 encoded, compressed,
 * DES-encrypted and posted. Its reply goes through httpListener to handleDownloadData, which
 * stores the next order id and the sync interval, and then either retries one upload or clears the
 * cache and downloads. A download replaces the cache file and publishes it again, and stop ends
 * the chain through the stopped flag and the single channel field.
 */
package com.torbedor.iReader.account;

import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.CompressUtil;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpClientHandle;
import com.torbedor.net.HttpEventListener;

import org.json.JSONObject;

/**
 * 用于上传体验任务完成情况
 */
public final class ExperienceUploader extends AccountExperienceBase {

    /**
     * Lazily created singleton shared by all callers.
     */
    private static ExperienceUploader instance;

    private ExperienceUploader() {
    }

    public static ExperienceUploader getInstance() {
        if (instance == null) {
            synchronized (ExperienceUploader.class) {
                instance = new ExperienceUploader();
            }
        }
        return instance;
    }

    private ExperienceListener listener;

    public synchronized void setListener(ExperienceListener listener) {
        this.listener = listener;
    }

    public synchronized ExperienceListener getListener() {
        return listener;
    }

    private Thread uploadThread;
    private HttpChannel channel;
    /**
     * Set by stop and cleared by startSync; uploadExperience and downloadExperience both return
     * early while it is set.
     */
    private boolean stopped = false;
    /**
     * Counts consecutive status 0 or 3 replies, so an upload is retried at most once until
     * startSync or another status resets it.
     */
    private int retryCount = 0;

    public synchronized void startSync(String userName) {
        retryCount = 0;
        stopped = false;

        setUserName(userName);

        // Cached data is published before the network check, so the listener gets local data even
        // when offline.
        publishExperience();

        // no network
        if (Device.getNetworkState() == -1) {
            return;
        }

        // Defaults to 0 when no sync has happened, so the first sync always takes the upload path.
        long reqOld = SPHelperTemp.getInstance().getLong("Exp_Syn_Date", 0);
        // With the default interval of 10000 ms, a last sync 15 s ago leads to an upload and one 5
        // s ago leads to a download.
        if (System.currentTimeMillis() - reqOld >
                SPHelperTemp.getInstance().getLong("Exp_Syn_Date_Length", 1000 * 10)) {
            uploadExperience();
        } else {

            downloadExperience();
        }
    }

    /**
     * Cancels the current channel and sets stopped, so later uploadExperience and
     * downloadExperience calls return at once.
     */
    public synchronized void stop() {
        if (channel != null) {
            channel.cancel();
            channel = null;
        }
        stopped = true;
    }

    /**
     * 自动上传当天体验数据
     */
    public synchronized void setAutoUpload(int time) {
        // Stores a date value under AutoUpload; uploadExperience writes 0 here, and
        // isUploadedToday compares the stored value with Util.getCurrDate.
        SPHelperTemp.getInstance().setInt("AutoUpload", time);
    }

    /**
     * Starts an upload only when isUploadedToday returns false and no upload thread is alive.
     */
    public synchronized void syncIfNeeded(String userName) {
        setUserName(userName);
        if (!isUploadedToday()) {
            if (uploadThread == null || !uploadThread.isAlive()) {
                uploadExperience();
            }
        }
    }

    /**
     * The request itself runs on a new thread, so this method returns before anything is sent.
     */
    public synchronized void uploadExperience() {
        if (!TextUtils.isEmpty(userName)) {
            if (channel != null) {
                channel.cancel();
                channel = null;
            }
            // no network
            if (Device.getNetworkState() == -1) {
                return;
            }
            if (stopped) {
                return;
            }

            // The sync time is stamped and AutoUpload is cleared before the thread starts, so both
            // are written even if the request then fails.
            SPHelperTemp.getInstance().setLong("Exp_Syn_Date", System.currentTimeMillis());
            setAutoUpload(0);
            uploadThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    ExperienceRequest request = new ExperienceRequest(userName);
                    String raw = request.execute();
                    // With an empty payload no upload is made, and the server copy is downloaded
                    // instead.
                    if (TextUtils.isEmpty(raw)) {
                        downloadExperience();
                    } else {
                        try {
                            byte[] source = raw.getBytes("UTF-8");
                            byte[] compressed = CompressUtil.compress(source);
                            // handleDownloadData reverses these steps on the reply: it decrypts
                            // with the same key and then decompresses.
                            byte[] upBuffer = Util.desEncrypt(compressed, "XXXXXXXX");

                            // Replaces the channel field, so stop or a later request can cancel
                            // this upload.
                            channel = new HttpChannel();
                            channel.setOnHttpEventListener(httpListener);
                            channel.getUrlByteArray(URL.appendURLParam(URL.URL_EXP_UPLOAD), upBuffer);
                        } catch (Exception ex) {
                        }
                    }
                }
            }, "Upload Exp");
            uploadThread.start();
        }
    }

    private void publishExperience() {
        AccountExperienceResp aer = new AccountExperienceResp();
        aer.init();
        dispatchExperience(aer);
    }

    private void dispatchExperience(AccountExperienceResp aer) {
        if (listener != null) {
            listener.onExperience(aer);
        }
    }

    private boolean isUploadedToday() {
        // Defaults to today's date when nothing is stored. The result is true when the stored
        // value is 0 or differs from today, so it is false only when AutoUpload holds today's
        // date.
        int time = SPHelperTemp.getInstance().getInt("AutoUpload", Util.getCurrDate());
        return time == 0 || time != Util.getCurrDate();
    }

    /**
     * With no user name the listener gets status 1 and nothing is requested; otherwise any current
     * channel is cancelled first.
     */
    private void downloadExperience() {
        if (TextUtils.isEmpty(userName)) {
            if (listener != null) {
                listener.onStatus(1);
            }
        } else {

            if (channel != null) {
                channel.cancel();
                channel = null;
            }
            if (stopped) {
                return;
            }
            channel = new HttpChannel();
            channel.setOnHttpEventListener(new HttpEventListener() {

                @Override
                public void onHttpEvent(HttpClientHandle httpHandle,
                                        int evType, Object arg) {
                    switch (evType) {
                        // file download finished
                        case HttpChannel.EVENT_FILE:
                            // The file is downloaded to a .cache path and swapped in only on the
                            // file event, so an error leaves the previous cache file in place.
                            FILE.delete(ExperienceCache.CACHE_PATH);
                            FILE.rename(ExperienceCache.CACHE_PATH + ".cache", ExperienceCache.CACHE_PATH);
                            publishExperience();
                            break;
                        // network error
                        case HttpChannel.EVENT_ERROR:
                            if (listener != null) {
                                // Status 2 is reported both for download errors and for failures
                                // to decode an upload reply.
                                listener.onStatus(2);
                            }
                            break;
                    }
                }
            });

            channel.downloadFile(URL.appendURLParam(URL.URL_EXP_DOWN), ExperienceCache.CACHE_PATH + ".cache");
        }
    }

    private HttpEventListener httpListener = new HttpEventListener() {

        @Override
        public void onHttpEvent(HttpClientHandle httpHandle,
                                int evType, Object arg) {
            switch (evType) {
                // network error
                case HttpChannel.EVENT_ERROR:
                    // A failed upload falls back to downloading the server copy.
                    downloadExperience();
                    break;
                // response data received
                case HttpChannel.EVENT_BYTES:
                    handleDownloadData((byte[]) arg);
                    break;
            }
        }
    };

    private void handleDownloadData(byte[] data) {
        try {
            // Decoding mirrors the upload in reverse: DES decrypt, then decompress, then read as
            // UTF-8 text.
            byte[] buffer = data;
            buffer = Util.desDecrypt(buffer, "XXXXXXXX");

            buffer = CompressUtil.decompress(buffer);

            String raw = new String(buffer, "UTF-8");

            // The order id and interval are reset before parsing, so a reply that fails to parse
            // leaves these defaults rather than the old values.
            SPHelperTemp.getInstance().setString("Exp_Syn_Date_OrderId", "");
            SPHelperTemp.getInstance().setLong("Exp_Syn_Date_Length", 1000 * 10);

            JSONObject json = new JSONObject(raw);
            String orderId = json.optString("nextOrderId", "");
            ExperienceOpenBookManager.getInstance().setNextOrderId(orderId);
            // intervalSecond is converted from seconds to milliseconds; for example, 30 gives
            // 30000 ms, and the fallback 10000 gives 10000000 ms. The product is computed in int,
            // so values above 2147483 seconds overflow before being stored as a long.
            int intervalSecond = json.optInt("intervalSecond", 10000);
            SPHelperTemp.getInstance().setLong("Exp_Syn_Date_Length", intervalSecond * 1000);
            // A missing status counts as 1 and takes the default branch.
            switch (json.optInt("status", 1)) {
                // Status 0 or 3 triggers one re-upload. For example, a first reply of 0 sets
                // retryCount to 1 and uploads again, while a second 0 in a row makes it 2 and
                // stops.
                case 0:
                case 3:
                    retryCount++;
                    if (retryCount <= 1) {
                        uploadExperience();
                    }
                    break;
                default:
                    // Any other status resets the retry count, clears the local cache, hands the
                    // user name to the order manager, sleeps 3 s on the callback thread, and then
                    // downloads the server copy.
                    retryCount = 0;
                    ExperienceCache.clear();
                    ExperienceOpenBookManager.getInstance().setUserName(userName);
                    Thread.sleep(1000 * 3);
                    downloadExperience();
                    break;
            }
        } catch (Exception ex) {
            // Any decrypt, decompress, JSON or sleep failure ends here and reports status 2.
            LOG.I("LOG", "ERROR..paserUploadForResult");
            if (listener != null) {
                listener.onStatus(2);
            }
        }
    }
}
