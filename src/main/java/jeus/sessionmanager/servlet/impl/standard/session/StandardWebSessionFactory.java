package jeus.sessionmanager.servlet.impl.standard.session;

import jeus.sessionmanager.servlet.session.JeusWebSession;
import jeus.sessionmanager.servlet.session.factory.AbstractJeusWebSessionFactory;
import jeus.sessionmanager.servlet.spi.session.WebSession;
import jeus.sessionmanager.servlet.spi.session.config.ServletContextConfig;

/**
 * Makes the plain sessions of a stand-alone session manager, which are never replicated.
 */
public class StandardWebSessionFactory extends AbstractJeusWebSessionFactory {
    public WebSession allocateSession(ServletContextConfig config) {
        return new JeusWebSession(config);
    }
}
