package jeus.util.pool;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the host server's managed thread pool: an unbounded cached pool of daemon threads,
 * so a submitted task always starts at once and runs alongside its submitter.
 */
public class ManagedThreadPool {
    private final ExecutorService executor;

    ManagedThreadPool(final String name) {
        final AtomicInteger threadNumber = new AtomicInteger(1);
        ThreadFactory threadFactory = new ThreadFactory() {
            @Override
            public Thread newThread(Runnable task) {
                Thread thread = new Thread(task, name + "-" + threadNumber.getAndIncrement());
                thread.setDaemon(true);
                return thread;
            }
        };
        this.executor = Executors.newCachedThreadPool(threadFactory);
    }

    public Future<?> submit(Runnable task) {
        return executor.submit(task);
    }
}
