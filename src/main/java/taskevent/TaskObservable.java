package taskevent;

/** A task whose end is told to its observer. */
public class TaskObservable {
    private TaskObserver mObserver;

    public void setObserver(TaskObserver observer) {
        mObserver = observer;
    }

    protected void finish(boolean success, Object data) {
        // With no observer set, the end goes unreported.
        if (mObserver != null) {
            mObserver.onTaskFinish(this, success, data);
        }
    }
}
