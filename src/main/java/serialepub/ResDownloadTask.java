/*
 * Downloads the URL into the given path on whatever thread runs it. The end is reported through
 * the inherited finish, with the path as data.
 */
package serialepub;

import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpClientHandle;
import com.torbedor.net.HttpEventListener;

import taskevent.TaskObservable;

/** Downloads a serialized book's shared resource to its file. */
public class ResDownloadTask extends TaskObservable implements Runnable {
    private final int mResourceId;
    private final String mUrl;
    private final String mPath;

    public ResDownloadTask(int resourceId, String url, String path) {
        mResourceId = resourceId;
        mUrl = url;
        mPath = path;
    }

    @Override
    public void run() {
        HttpChannel channel = new HttpChannel();
        channel.setOnHttpEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpClientHandle handle, int eventType, Object data) {
                // Only a saved file, an error or a bad status ends the task, and only the file
                // event counts as success; other events are passed over.
                if (eventType == HttpChannel.EVENT_FILE || eventType == HttpChannel.EVENT_ERROR || eventType == HttpChannel.EVENT_ERR_STATUS) {
                    finish(eventType == HttpChannel.EVENT_FILE, mPath);
                }
            }
        });
        // The listener is already in place when the download starts.
        channel.downloadFile(mUrl, mPath);
    }
}
