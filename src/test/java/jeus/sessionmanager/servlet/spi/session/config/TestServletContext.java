/*
 * Minimal servlet-context configuration for tests. It returns the session timeout given to its
 * constructor and one sticky router created with the object. It also returns whichever manager was
 * last set, which is null until setWebSessionManager is called.
 */
package jeus.sessionmanager.servlet.spi.session.config;

import jeus.sessionmanager.servlet.spi.WebSessionManager;
import jeus.sessionmanager.stickyrouter.StickyRouter;

/**
 * The web application's context as the in-process tests hand it to a manager and its sessions.
 */
public class TestServletContext implements ServletContextConfig {
    private final StickyRouter router = new StickyRouter();
    private final int sessionTimeout;
    private WebSessionManager manager;

    public TestServletContext(int sessionTimeout) {
        this.sessionTimeout = sessionTimeout;
    }

    public StickyRouter getStickyRouter() {
        return router;
    }

    public WebSessionManager getWebSessionManager() {
        return manager;
    }

    public void setWebSessionManager(WebSessionManager manager) {
        this.manager = manager;
    }

    public int getSessionTimeout() {
        return sessionTimeout;
    }
}
