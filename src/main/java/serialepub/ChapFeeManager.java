package serialepub;

import com.torbedor.iReader.app.APP;

import taskevent.TaskObservable;
import taskevent.TaskObserver;

/**
 * Asks for a serialized book's chapter to be bought. The order goes through the fee page; with the
 * payment answering unpaid, the request ends unbought.
 */
public class ChapFeeManager {
    private static final ChapFeeManager sInstance = new ChapFeeManager();

    /** Cancelling the progress dialog of an order. */
    public static class CancelListener implements APP.OnDialogCancelListener {
        @Override
        public void onCancel(Object param) {
            // Cancelling only hides the progress dialog.
            APP.hideProgressDialog();
        }
    }

    public static ChapFeeManager getInstance() {
        return sInstance;
    }

    /** autoOrder: the chapter is to be bought without asking. */
    public void requestChapFee(int bookId, int chapterId, TaskObserver observer, boolean autoOrder) {
        // The observer hears at once, on the caller's thread, with success false and no data. The
        // observable passed is a new one, tied to no task.
        if (observer != null) {
            observer.onTaskFinish(new TaskObservable(), false, null);
        }
    }
}
