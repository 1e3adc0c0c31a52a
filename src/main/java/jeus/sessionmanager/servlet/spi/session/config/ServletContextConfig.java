package jeus.sessionmanager.servlet.spi.session.config;

import jeus.sessionmanager.servlet.spi.WebSessionManager;
import jeus.sessionmanager.stickyrouter.StickyRouter;

/**
 * The web container's view of one web context, as its session manager needs it.
 */
public interface ServletContextConfig {
    public StickyRouter getStickyRouter();

    public WebSessionManager getWebSessionManager();

    /**
     * @return the session timeout of the web context, in seconds
     */
    public int getSessionTimeout();
}
