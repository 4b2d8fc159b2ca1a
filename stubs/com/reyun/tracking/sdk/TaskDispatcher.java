// Stand-in for the tracking SDK's task queue (com.reyun.tracking.sdk.TaskDispatcher), which no registry serves:
// one worker thread per business type runs that type's requests in order.
package com.reyun.tracking.sdk;

import com.reyun.tracking.common.ReYunConst;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TaskDispatcher {
    private static final Map<ReYunConst.BusinessType, TaskDispatcher> sDispatchers =
            new EnumMap<>(ReYunConst.BusinessType.class);

    private final ExecutorService mExecutor;

    private TaskDispatcher(final ReYunConst.BusinessType type) {
        mExecutor = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "tracking-" + type);
            t.setDaemon(true);
            return t;
        });
    }

    public static synchronized TaskDispatcher getInstance(ReYunConst.BusinessType type) {
        TaskDispatcher dispatcher = sDispatchers.get(type);
        if (dispatcher == null) {
            dispatcher = new TaskDispatcher(type);
            sDispatchers.put(type, dispatcher);
        }
        return dispatcher;
    }

    public void execute(Runnable task) {
        mExecutor.execute(task);
    }
}
