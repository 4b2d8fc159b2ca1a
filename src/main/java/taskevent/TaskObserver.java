package taskevent;

/** Told when a task ended. */
public interface TaskObserver {
    /**
     * observable is the task that ended; data is whatever it finished with, and may be null.
     */
    void onTaskFinish(TaskObservable observable, boolean success, Object data);
}
