package jeus.util.pool;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the host server's shared timer service: one process-wide scheduled executor with a
 * few daemon threads that runs delayed tasks once.
 */
public class ScheduledExecutor {
    private static final int THREAD_COUNT = 4;
    private static final ScheduledExecutor instance = new ScheduledExecutor();

    private final ScheduledThreadPoolExecutor executor;

    private ScheduledExecutor() {
        final AtomicInteger threadNumber = new AtomicInteger(1);
        ThreadFactory threadFactory = new ThreadFactory() {
            @Override
            public Thread newThread(Runnable task) {
                Thread thread = new Thread(task, "jeus-scheduled-" + threadNumber.getAndIncrement());
                thread.setDaemon(true);
                return thread;
            }
        };
        executor = new ScheduledThreadPoolExecutor(THREAD_COUNT, threadFactory);
        // A cancelled check leaves the queue at once instead of waiting for its delay.
        executor.setRemoveOnCancelPolicy(true);
    }

    public static ScheduledExecutor getInstance() {
        return instance;
    }

    public ScheduledFuture<?> schedule(Runnable task, long delay, TimeUnit unit) {
        return executor.schedule(task, delay, unit);
    }
}
