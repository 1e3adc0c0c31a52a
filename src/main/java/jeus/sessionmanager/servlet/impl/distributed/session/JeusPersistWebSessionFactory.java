/*
 * Factory that creates a JeusPersistWebSession for a given servlet context configuration, so every
 * session it allocates uses the persist-scope external id.
 */
package jeus.sessionmanager.servlet.impl.distributed.session;

import jeus.sessionmanager.servlet.session.factory.AbstractJeusWebSessionFactory;
import jeus.sessionmanager.servlet.spi.session.WebSession;
import jeus.sessionmanager.servlet.spi.session.config.ServletContextConfig;

/**
 * JeusPersistWebSession Factory
 * 
 */
public class JeusPersistWebSessionFactory extends AbstractJeusWebSessionFactory {
	/**
	 * allocate JeusPersistWebSession
	 *  
	 * @return allocated web session
	 */
	public WebSession allocateSession(ServletContextConfig config) {
		return new JeusPersistWebSession(config);
	}
}
