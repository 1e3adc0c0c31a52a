package jeus.sessionmanager.servlet.session.factory;

import jeus.sessionmanager.servlet.spi.session.WebSession;
import jeus.sessionmanager.servlet.spi.session.config.ServletContextConfig;

/**
 * Session factory template: a subclass allocates the session object of its kind.
 */
public abstract class AbstractJeusWebSessionFactory implements SessionFactory {
    public WebSession createSession(ServletContextConfig config) {
        return allocateSession(config);
    }

    protected abstract WebSession allocateSession(ServletContextConfig config);
}
