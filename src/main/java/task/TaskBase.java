package task;

/**
 * The base of the app's background tasks: a task is executed, may be paused, resumed or cancelled,
 * and ends in onFinish with its result. Subclasses do the work and extend the state changes.
 */
public abstract class TaskBase implements Cloneable {
    public static final int STATUS_WAIT = 0;
    public static final int STATUS_RUNNING = 1;
    public static final int STATUS_PAUSE = 2;
    public static final int STATUS_CANCEL = 3;
    public static final int STATUS_FAIL = 4;
    public static final int STATUS_FINISH = 5;

    /**
     * volatile, so a status set on one thread is seen on others.
     */
    protected volatile int mStatus = STATUS_WAIT;

    public int getStatus() {
        return mStatus;
    }

    public void execute() {
        // Only marks the task running, from any state; subclasses start the work.
        mStatus = STATUS_RUNNING;
    }

    public void pause() {
        // A waiting task may be paused too; resume then marks it running without execute.
        if (mStatus == STATUS_RUNNING || mStatus == STATUS_WAIT) {
            mStatus = STATUS_PAUSE;
        }
    }

    public void resume() {
        if (mStatus == STATUS_PAUSE) {
            mStatus = STATUS_RUNNING;
        }
    }

    public void cancel() {
        // Cancel overrides any state, a finished one included.
        mStatus = STATUS_CANCEL;
    }

    /** Called before a failure is reported: the task stops running. */
    protected void prepareFail() {
        mStatus = STATUS_FAIL;
    }

    public void onFinish(boolean success, Object data) {
        // The result decides the end state, whatever the status was before.
        mStatus = success ? STATUS_FINISH : STATUS_FAIL;
    }

    /** A copy starts over, waiting to be executed. */
    @Override
    public Object clone() throws CloneNotSupportedException {
        TaskBase task = (TaskBase) super.clone();
        // Object.clone copies fields shallowly: only the status is reset, and other references are
        // shared with the original.
        task.mStatus = STATUS_WAIT;
        return task;
    }
}
