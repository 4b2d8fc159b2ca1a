package service;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The worker that the reader's background requests run on; the reader shuts it when it closes. */
public class ServiceBuilder {
    private static ExecutorService sExecutor;

    public static synchronized ExecutorService getExecutor() {
        // A shut executor is replaced, so a request after the reader closed still gets a worker.
        if (sExecutor == null || sExecutor.isShutdown()) {
            sExecutor = Executors.newSingleThreadExecutor();
        }
        return sExecutor;
    }

    public static synchronized void shutdown() {
        if (sExecutor != null) {
            sExecutor.shutdown();
            // Nulled so the next getExecutor builds a new one; tasks already queued still run.
            sExecutor = null;
        }
    }
}
