/*
 * Runs the submitted tasks on a fixed pool of two threads; tasks beyond two wait their turn in the
 * pool's queue.
 */
package com.torbedor.iReader.threadpool;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The app's background workers. */
public class TaskExecutor {
    private static final ExecutorService sPool = Executors.newFixedThreadPool(2);

    public static void execute(Runnable task) {
        sPool.execute(task);
    }
}
