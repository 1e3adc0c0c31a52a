package jeus.sessionmanager.servlet.session.factory;

import jeus.sessionmanager.servlet.spi.session.WebSession;
import jeus.sessionmanager.servlet.spi.session.config.ServletContextConfig;

/**
 * Makes the session objects of one kind of session manager.
 */
public interface SessionFactory {
    public WebSession createSession(ServletContextConfig config);
}
