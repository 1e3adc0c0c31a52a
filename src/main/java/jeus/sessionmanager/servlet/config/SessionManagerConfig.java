package jeus.sessionmanager.servlet.config;

/**
 * Settings that every kind of session manager has.
 */
public interface SessionManagerConfig {
    /**
     * @return the timeout of new sessions, in seconds
     */
    public int getSessionTimeout();

    public void setSessionTimeout(int secondsInterval);
}
