/*
 * Keeps chapter-pack tasks and their callbacks in two insertion-ordered maps that share a key and
 * are guarded by this object's lock. A key-fetching task (ChapterTokenProvider) sends its request
 * the moment it is added and leaves the maps when its answer comes back. Every other task waits
 * until start takes it out of the maps and calls execute on each in turn. Cancelling removes a
 * task and its callback, so any answer that arrives afterwards is dropped.
 */
package epub.task;

import java.util.Iterator;
import java.util.LinkedHashMap;

import chappack.ChapPackTask;
import observer.ChapPackDownloadCallback;
import observer.ObservableTask;

/**
 * The chapter-pack tasks by key: added, looked up, run in order (execute, then onFinish or fail) and cancelled; a
 * chapter's key is asked for as soon as it is added.
 */
public class ChapPackTaskManager {
    private static final ChapPackTaskManager sInstance = new ChapPackTaskManager();
    private final LinkedHashMap<String, ObservableTask> mTasks = new LinkedHashMap<>();
    private final LinkedHashMap<String, ChapPackDownloadCallback> mCallbacks = new LinkedHashMap<>();

    public static ChapPackTaskManager getInstance() {
        return sInstance;
    }

    public void addTask(final ObservableTask task, final ChapPackDownloadCallback callback) {
        synchronized (this) {
            // A second task with the same key replaces the first in both maps, and the identity
            // check in the first task's callback then ignores its late answer.
            mTasks.put(task.getKey(), task);
            mCallbacks.put(task.getKey(), callback);
        }
        // Key requests start at once rather than waiting for start.
        if (task instanceof ChapterTokenProvider) {
            task.execute();
            ((ChapterTokenProvider) task).fetch(new ChapPackDownloadCallback() {
                @Override
                public void onTaskFinish(ObservableTask observable, boolean success, Object data) {
                    synchronized (ChapPackTaskManager.this) {
                        // Only the task still stored under its key may finish. A cancelled or
                        // replaced task returns here, so neither finish nor its callback runs.
                        if (mTasks.get(task.getKey()) != task) {
                            return;
                        }
                        mTasks.remove(task.getKey());
                        mCallbacks.remove(task.getKey());
                    }
                    // This runs after the lock is released, and it marks the task done or failed
                    // before the caller's callback hears the same outcome.
                    finish(task, success, data);
                    if (callback != null) {
                        callback.onTaskFinish(task, success, data);
                    }
                }
            });
        }
    }

    public synchronized ChapPackTask getTask(String key) {
        ObservableTask task = mTasks.get(key);
        return task instanceof ChapPackTask ? (ChapPackTask) task : null;
    }

    public synchronized boolean hasTask(String key) {
        return mTasks.containsKey(key);
    }

    /** Runs the waiting tasks; each tells its callback, and this one hears of the last. */
    public void start(ChapPackDownloadCallback callback) {
        LinkedHashMap<String, ObservableTask> tasks;
        LinkedHashMap<String, ChapPackDownloadCallback> callbacks;
        synchronized (this) {
            tasks = new LinkedHashMap<>();
            callbacks = new LinkedHashMap<>();
            for (Iterator<ObservableTask> it = mTasks.values().iterator(); it.hasNext(); ) {
                ObservableTask pending = it.next();
                // Key tasks stay in the maps because their own answers remove them.
                if (pending instanceof ChapterTokenProvider) {
                    continue;
                }
                tasks.put(pending.getKey(), pending);
                // Each callback moves out together with its task, which keeps both maps keyed
                // alike.
                callbacks.put(pending.getKey(), mCallbacks.remove(pending.getKey()));
                it.remove();
            }
        }
        ObservableTask last = null;
        boolean ok = true;
        for (ObservableTask task : tasks.values()) {
            task.execute();
            // Success means only that the task was not cancelled by the time execute returned, and
            // null is passed as the result.
            boolean success = !task.isCancelled();
            finish(task, success, null);
            ChapPackDownloadCallback cb = callbacks.get(task.getKey());
            if (cb != null) {
                cb.onTaskFinish(task, success, null);
            }
            ok &= success;
            last = task;
        }
        // This callback gets the last task run and whether every task succeeded. With no waiting
        // tasks it receives (null, true).
        if (callback != null) {
            callback.onTaskFinish(last, ok, null);
        }
    }

    /**
     * A success reaches onFinish with the result, and a failure reaches fail with the same result.
     */
    private static void finish(ObservableTask task, boolean success, Object result) {
        if (success) {
            task.onFinish(true, result);
        } else {
            task.fail(result);
        }
    }

    public synchronized void cancelTask(String key) {
        // The task is removed before it is cancelled, so a key answer that arrives later finds no
        // entry and is ignored.
        ObservableTask task = mTasks.remove(key);
        mCallbacks.remove(key);
        if (task != null) {
            task.cancel();
        }
    }

    public synchronized void cancelAll() {
        for (ObservableTask task : mTasks.values()) {
            task.cancel();
        }
        mTasks.clear();
        mCallbacks.clear();
    }
}
