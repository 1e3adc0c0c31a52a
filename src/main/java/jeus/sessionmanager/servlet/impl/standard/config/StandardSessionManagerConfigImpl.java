/*
 * Holds the session timeout setting of a stand-alone session manager behind a plain getter and
 * setter.
 */
package jeus.sessionmanager.servlet.impl.standard.config;

import jeus.sessionmanager.servlet.config.SessionManagerConfig;

/**
 * Settings of a stand-alone session manager.
 */
public class StandardSessionManagerConfigImpl implements SessionManagerConfig {
    /**
     * Until the setter is called, the timeout is Integer.MAX_VALUE.
     */
    private int sessionTimeout = Integer.MAX_VALUE;

    public int getSessionTimeout() {
        return sessionTimeout;
    }

    /**
     * Stores any value, zero or negative included, without a check.
     */
    public void setSessionTimeout(int secondsInterval) {
        this.sessionTimeout = secondsInterval;
    }
}
