package observer;

/** A background task with a key that its callback is told about when it ends. */
public class ObservableTask {
    private final String mKey;
    private boolean mCancelled;

    public ObservableTask(String key) {
        mKey = key;
    }

    public String getKey() {
        return mKey;
    }

    public void cancel() {
        mCancelled = true;
    }

    public boolean isCancelled() {
        return mCancelled;
    }
}
