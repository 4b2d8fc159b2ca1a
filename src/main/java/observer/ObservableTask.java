package observer;

import epub.task.EpubTask;

/** A chapter-pack task whose key (its task key) its callback is told about when it ends. */
public class ObservableTask extends EpubTask {
    private final String mKey;

    public ObservableTask(String key) {
        mKey = key;
    }

    public String getKey() {
        return mKey;
    }

    @Override
    protected String getTaskKey() {
        return mKey;
    }

    @Override
    protected int getTaskType() {
        return 0;
    }

    public boolean isCancelled() {
        // Only the STATUS_CANCEL status counts as cancelled.
        return getStatus() == STATUS_CANCEL;
    }
}
