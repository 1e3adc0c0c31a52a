package jeus.util.pool;

/**
 * Stand-in for the host server's thread pool registry; it holds the one process-wide system pool.
 */
public final class ManagedThreadPoolFactory {
    private static final ManagedThreadPool systemThreadPool = new ManagedThreadPool("jeus-system-pool");

    private ManagedThreadPoolFactory() {
    }

    public static ManagedThreadPool getSystemThreadPool() {
        return systemThreadPool;
    }
}
