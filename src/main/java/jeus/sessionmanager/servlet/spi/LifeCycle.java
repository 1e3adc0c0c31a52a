package jeus.sessionmanager.servlet.spi;

/**
 * A part that is started and stopped once at a time: session managers and remote engines.
 */
public interface LifeCycle {
    public void start(Object... params) throws Throwable;

    public void stop(Object... params) throws Throwable;
}
