package app.update;

import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * A {@link java.util.concurrent.RejectedExecutionHandler} that drops rejected tasks.
 */
public final class RejectionLogger implements RejectedExecutionHandler {

    /**
     * Shared stateless instance: rejected tasks are dropped silently and nothing is thrown to the
     * submitter.
     */
    public static final RejectionLogger INSTANCE = new RejectionLogger();

    @Override
    public final void rejectedExecution(Runnable runnable, ThreadPoolExecutor e) {
        // rejected tasks are ignored
    }
}
