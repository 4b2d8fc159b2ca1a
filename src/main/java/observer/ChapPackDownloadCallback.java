package observer;

/** A chapter-pack task ended: whether it succeeded, and what it brought. */
public interface ChapPackDownloadCallback {
    /**
     * data is null for tasks run by start(). For key tasks it is the key bytes or a DrmResultInfo.
     */
    void onTaskFinish(ObservableTask observable, boolean success, Object data);
}
