package jeus.sessionmanager.servlet.spi.factory;

import jeus.sessionmanager.servlet.spi.WebSessionManager;
import jeus.sessionmanager.servlet.spi.session.config.ServletContextConfig;

/**
 * Builds the session manager of a web context, and destroys it on undeploy.
 */
public interface WebSessionManagerFactory {
    public enum SessionManagerType {
        STAND_ALONE, DISTRIBUTED
    }

    public WebSessionManager createWebSessionManager(String scope, ServletContextConfig sessionConfig, SessionManagerType type);

    public boolean destroySessionManager(String sessionManagerName);

    public void destroyAllSessionManager();
}
