package serialepub;

import taskevent.TaskObservable;
import taskevent.TaskObserver;

/** Runs the serialized books' tasks, telling their observers when they end. */
public class TaskExecutor {
    private static final TaskExecutor sInstance = new TaskExecutor();

    public static TaskExecutor getInstance() {
        return sInstance;
    }

    public <T extends TaskObservable & Runnable> void execute(T task, TaskObserver observer) {
        // The observer is set before the task is queued, so a task that ends at once still reports
        // to it.
        task.setObserver(observer);
        com.torbedor.iReader.threadpool.TaskExecutor.execute(task);
    }
}
