/*
 * Names each new thread RequestManager#N, with N taken from a per-factory counter starting at 1,
 * so names are unique within one factory.
 */
package app.update;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class RequestThreadFactory implements ThreadFactory {

    public final AtomicInteger threadCount = new AtomicInteger(1);

    @Override
    public Thread newThread(Runnable runnable) {
        return new Thread(runnable, "RequestManager#" + threadCount.getAndIncrement());
    }
}
