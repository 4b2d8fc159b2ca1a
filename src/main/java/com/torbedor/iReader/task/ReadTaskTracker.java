/*
 * One shared registry gives back the same ReadTask for a type, so repeated create calls share one
 * clock.
 */
package com.torbedor.iReader.task;

import java.util.HashMap;

/** The reading tasks by kind: one task each ("read", "TTS"). */
public class ReadTaskTracker {
    private static final ReadTaskTracker sInstance = new ReadTaskTracker();

    private final HashMap<String, ReadTask> mTasks = new HashMap<>();

    public static ReadTaskTracker getInstance() {
        return sInstance;
    }

    /**
     * Synchronized so that two threads asking for the same type at once still get a single task.
     */
    public synchronized ReadTask create(String type) {
        ReadTask task = mTasks.get(type);
        if (task == null) {
            task = new ReadTask(type);
            mTasks.put(type, task);
        }
        return task;
    }
}
