/*
 * Supplies a new JeusDistributableWebSession, built from the given servlet context config, on each
 * allocateSession call.
 */
package jeus.sessionmanager.servlet.impl.distributed.session;

import jeus.sessionmanager.servlet.session.factory.AbstractJeusWebSessionFactory;
import jeus.sessionmanager.servlet.spi.session.WebSession;
import jeus.sessionmanager.servlet.spi.session.config.ServletContextConfig;

/**
 * JeusDistributableWebSession Factory
 */
public class JeusDistributableWebSessionFactory extends AbstractJeusWebSessionFactory {
	/**
	 * Nothing is pooled or reused here.
	 */
	public WebSession allocateSession(ServletContextConfig config) {
		return new JeusDistributableWebSession(config);
	}
}
