/*
 * Holds one process-wide cached thread pool, created when the class loads, which starts threads on
 * demand and reuses idle ones.
 */
package unnamed;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shared background executor for database and file work.
 */
public class ExecutorProvider {
    private static final ExecutorProvider instance = new ExecutorProvider();
    /**
     * A cached pool ends threads that stay idle for sixty seconds.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();

    public static ExecutorProvider getInstance() {
        return instance;
    }

    public ExecutorService getExecutor() {
        return executor;
    }
}
