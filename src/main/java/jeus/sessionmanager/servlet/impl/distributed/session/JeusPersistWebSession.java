package jeus.sessionmanager.servlet.impl.distributed.session;

import jeus.sessionmanager.servlet.spi.session.config.ServletContextConfig;
import jeus.sessionmanager.stickyrouter.StickyRouter;
import jeus.util.server.JeusEnvironment;

/**
 * Persist-scope web session.
 * 
 * When a primary server is set, the external id carries the encoded
 * "domain/primary server" as its sticky suffix instead of the default one.
 */
public class JeusPersistWebSession extends JeusDistributableWebSession {
	public JeusPersistWebSession(ServletContextConfig sessionConfig) {
		super(sessionConfig);
	}
	
	/**
	 * Builds the external id from the internal id and the sticky information.
	 */
	public String getExternalId() {
		// With a primary server, the sticky suffix encodes "domain/primary". For example, domain
		// d1 and server s1 give "d1/s1". Otherwise the router's default suffix is used.
		StickyRouter stickyRouter = servletContextConfig.getStickyRouter();
		String updateServer = getPrimaryServer();
		
		if(updateServer != null) {
			String domainName = JeusEnvironment.currentServerContext().getDomainName();
			updateServer = domainName + "/" +  updateServer;
			String suffix = "." + stickyRouter.encodeSticky(updateServer);
			
			return stickyRouter.augment(internalId, suffix);
		}else {
			return servletContextConfig.getStickyRouter().augment(internalId);
		}
	}
}
