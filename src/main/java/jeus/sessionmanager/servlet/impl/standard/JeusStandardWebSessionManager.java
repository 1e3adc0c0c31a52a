/*
 * Keeps web sessions in this process alone. A new session is built by the session factory, given
 * its internal id, one shared timestamp for all its times and the manager's max inactive interval,
 * marked new, then stored under that id. Lookups strip the sticky-routing part from the external
 * id before reading the local station. Update, recovery and fail-back hooks are empty, and
 * scavenging destroys each session the local station returns.
 */
package jeus.sessionmanager.servlet.impl.standard;

import jeus.sessionmanager.servlet.JeusWebSessionManager;
import jeus.sessionmanager.servlet.config.SessionManagerConfig;
import jeus.sessionmanager.servlet.session.JeusWebSession;
import jeus.sessionmanager.servlet.session.factory.SessionFactory;
import jeus.sessionmanager.servlet.spi.session.WebSession;
import jeus.sessionmanager.servlet.spi.session.config.ServletContextConfig;

/**
 * Session manager of one server alone: sessions live in this process only and are never sent to
 * another server.
 */
public class JeusStandardWebSessionManager extends JeusWebSessionManager {

    public JeusStandardWebSessionManager(String managerName, SessionFactory factory, ServletContextConfig sessionConfig,
                                         SessionManagerConfig managerConfig) {
        super(managerName, factory, sessionConfig, managerConfig);
    }

    protected WebSession doCreateSession(ServletContextConfig sessionConfig, String internalId) {
        JeusWebSession session = (JeusWebSession) sessionFactory.createSession(sessionConfig);
        long creationTime = System.currentTimeMillis();
        session.setSessionId(internalId);
        // The same creation time fills all three timestamps, so a fresh session starts with equal
        // times.
        session.initializeTimes(creationTime, creationTime, creationTime, getMaxInactiveInterval());
        session.setNewStatus(true);
        // Stored under the internal id, the same key doDestroySession removes by.
        storeSession(internalId, session);
        return session;
    }

    protected void doDestroySession(WebSession session) {
        removeSession(session.getInternalId());
    }

    protected WebSession doGetSession(String externalSessionId) {
        // The external id may carry routing data that the local store does not key on, so the
        // sticky router strips it first.
        return localStation.getSession(sessionConfig.getStickyRouter().strip(externalSessionId), true);
    }

    /**
     * Empty because sessions here are never sent to another server.
     */
    protected void doUpdateSession(WebSession session, boolean synchronousSending) {
    }

    protected void doRequestRecovery(String applicationName, String primaryServer) {
    }

    protected void doRequestFailBack(String applicationName, String failBackServer) {
    }

    public void doScavenge() {
        // Each session that scavenge hands back is passed to destroy.
        for (WebSession session : localStation.scavenge(null)) {
            destroy(session);
        }
    }
}
