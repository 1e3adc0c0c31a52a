package jeus.sessionmanager.servlet.util.lifecycle;

import jeus.sessionmanager.servlet.spi.LifeCycle;

/**
 * Start and stop template: each runs its do-hook once, and the state tells whether the part is
 * starting, started, stopping or stopped.
 */
public abstract class LifeCycleSupport implements LifeCycle {
    private enum State {
        STOPPED, STARTING, STARTED, STOPPING
    }

    private volatile State state = State.STOPPED;

    public synchronized void start(Object... params) throws Throwable {
        if (state != State.STOPPED) {
            return;
        }
        state = State.STARTING;
        try {
            doStart(params);
            state = State.STARTED;
        } catch (Throwable t) {
            state = State.STOPPED;
            throw t;
        }
    }

    public synchronized void stop(Object... params) throws Throwable {
        if (state != State.STARTED) {
            return;
        }
        state = State.STOPPING;
        try {
            doStop(params);
        } finally {
            state = State.STOPPED;
        }
    }

    public boolean isStarted() {
        return state == State.STARTED;
    }

    /**
     * Also true while starting, so that work arriving during start is not dropped.
     */
    public boolean isRunning() {
        return state == State.STARTING || state == State.STARTED;
    }

    public boolean isStopping() {
        return state == State.STOPPING;
    }

    protected abstract void doStart(Object[] params) throws Throwable;

    protected abstract void doStop(Object[] params) throws Throwable;
}
