package cloudtask;

import android.os.Handler;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.cloud3.ui.CloudFragment;
import com.torbedor.iReader.cloud3.vo.CloudAlbumItem;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpClientHandle;
import com.torbedor.net.HttpEventListener;

import org.json.JSONObject;

import java.util.List;

import cloudbook.CloudBookRepository;

/**
 * Deletes books from the user's cloud shelf; once the server has them gone, the screen gets message 70000 with
 * their files, and what of them was downloaded but isn't on the shelf is deleted from the device.
 */
public class BookDeleteHelper {
    /**
     * The screen's handler gets this message, carrying the comma-joined file paths of the deleted
     * books.
     */
    public static final int MSG_CLOUD_DELETED = 70000;
    private static final BookDeleteHelper sInstance = new BookDeleteHelper();

    public static BookDeleteHelper getInstance() {
        return sInstance;
    }

    /**
     * Asks the server to delete the items ("book", "album" or "reserve"); on success the callback hears 1 and the
     * handler gets 70000, else the callback hears 0.
     */
    public void deleteFromCloud(String type, List<? extends CloudAlbumItem> items, final Handler handler,
                                final CloudFragment.StatusCallback callback) {
        // Ids and paths are joined with commas in the items' order. An empty list sends an empty
        // ids value.
        StringBuilder ids = new StringBuilder();
        final StringBuilder paths = new StringBuilder();
        for (CloudAlbumItem item : items) {
            ids.append(ids.length() > 0 ? "," : "").append(item.mBookId);
            paths.append(paths.length() > 0 ? "," : "").append(item.getFilePath());
        }
        HttpChannel channel = new HttpChannel();
        channel.setOnHttpEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpClientHandle handle, int eventType, Object data) {
                if (eventType == HttpChannel.EVENT_STRING) {
                    try {
                        // Only a JSON reply whose code is 0 counts as success. A reply without a
                        // code reads as -1.
                        if (new JSONObject((String) data).optInt("code", -1) == 0) {
                            callback.onStatus(1);
                            // The paths go out in the comma-joined form that deleteBooks splits.
                            handler.obtainMessage(MSG_CLOUD_DELETED, paths.toString()).sendToTarget();
                            return;
                        }
                    } catch (Exception e) {
                        // a reply that isn't JSON is a failure
                    }
                    // Reached on a non-zero code and on a reply that isn't JSON.
                    callback.onStatus(0);
                } else if (eventType == HttpChannel.EVENT_ERROR || eventType == HttpChannel.EVENT_ERR_STATUS) {
                    callback.onStatus(0);
                }
            }
        });
        channel.getUrlString(CloudBookRepository.url("/cloud/delete") + "&type=" + type + "&ids=" + ids);
    }

    /** The comma-separated files of books deleted from the cloud: those not on the shelf leave the device. */
    public void deleteBooks(String filePathList) {
        for (String path : filePathList.split(",")) {
            // Empty pieces are skipped. A file still stored as a book stays, because the shelf
            // uses it.
            if (path.length() > 0 && DBAdapter.getInstance().queryBook(path) == null) {
                FILE.delete(path);
            }
        }
    }
}
