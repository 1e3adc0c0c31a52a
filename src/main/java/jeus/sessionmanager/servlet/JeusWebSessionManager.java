package jeus.sessionmanager.servlet;

import java.security.SecureRandom;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.xml.bind.DatatypeConverter;

import jeus.sessionmanager.servlet.config.SessionManagerConfig;
import jeus.sessionmanager.servlet.session.JeusWebSession;
import jeus.sessionmanager.servlet.session.factory.SessionFactory;
import jeus.sessionmanager.servlet.spi.WebSessionManager;
import jeus.sessionmanager.servlet.spi.session.WebSession;
import jeus.sessionmanager.servlet.spi.session.config.ServletContextConfig;
import jeus.sessionmanager.servlet.station.LocalSessionStation;
import jeus.sessionmanager.servlet.util.lifecycle.LifeCycleSupport;
import jeus.util.logging.JeusLogger;
import jeus.util.server.JeusEnvironment;

/**
 * Base of every session manager. It owns the local session store and the request API the web
 * container calls, and leaves creating, finding, updating and destroying a session to the
 * do... hooks of its kind. While started, a scavenger calls doScavenge periodically.
 */
public abstract class JeusWebSessionManager extends LifeCycleSupport implements WebSessionManager {
    /**
     * Seconds between two runs of the scavenger.
     */
    protected static final int SCAVENGE_PERIOD_SEC = 60;

    private static final SecureRandom ID_RANDOM = new SecureRandom();

    protected JeusLogger logger = JeusSessionManagerConstants.SESSION_LOGGER;

    protected String managerName;

    protected SessionFactory sessionFactory;

    protected ServletContextConfig sessionConfig;

    protected LocalSessionStation localStation;

    private final SessionManagerConfig sessionManagerConfig;

    private ScheduledExecutorService scavenger;

    public JeusWebSessionManager(String managerName, SessionFactory factory, ServletContextConfig sessionConfig,
                                 SessionManagerConfig managerConfig) {
        this.managerName = managerName;
        this.sessionFactory = factory;
        this.sessionConfig = sessionConfig;
        this.sessionManagerConfig = managerConfig;
        this.localStation = new LocalSessionStation();
        if (sessionConfig != null && managerConfig != null) {
            managerConfig.setSessionTimeout(sessionConfig.getSessionTimeout());
        }
    }

    public String getName() {
        return managerName;
    }

    /**
     * @return the label of this manager in log lines
     */
    public String getInfo() {
        return toString();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + managerName + "]";
    }

    public ServletContextConfig getSessionConfig() {
        return sessionConfig;
    }

    /**
     * @return the timeout of new sessions, in seconds
     */
    public int getMaxInactiveInterval() {
        return sessionManagerConfig.getSessionTimeout();
    }

    /**
     * @return true for the server-wide manager, which is named after this server
     */
    public boolean isSharedSessionManager() {
        return managerName.equals(JeusEnvironment.getCurrentServerName());
    }

    public int getAllSessionCount() {
        return localStation.getTotalSessionCount();
    }

    public WebSession createSession() {
        WebSession session = doCreateSession(sessionConfig, newInternalId());
        if (session instanceof JeusWebSession) {
            ((JeusWebSession) session).access();
        }
        return session;
    }

    /**
     * A session found but timed out is destroyed and not returned.
     */
    public WebSession getSession(String externalSessionId) {
        WebSession session = doGetSession(externalSessionId);
        if (session == null) {
            return null;
        }
        if (!validate(session)) {
            destroy(session);
            return null;
        }
        JeusWebSession jeusSession = (JeusWebSession) session;
        jeusSession.setNewStatus(false);
        jeusSession.access();
        return session;
    }

    public void updateSession(WebSession session) throws Exception {
        if (session instanceof JeusWebSession) {
            ((JeusWebSession) session).endAccess();
        }
        doUpdateSession(session, false);
    }

    /**
     * Invalidates the session: it expires, its attributes are unbound, and the kind of manager
     * drops its copies.
     */
    public void destroy(WebSession session) {
        if (session == null || session.isExpired()) {
            return;
        }
        destroyInternal(session);
        doDestroySession(session);
    }

    /**
     * Invalidates the session here only, with no traffic to other servers.
     */
    protected void destroyInternal(WebSession session) {
        ((JeusWebSession) session).expire();
    }

    public int removeTimeExceededSession(int timeMin) {
        List<WebSession> exceeded = localStation.scavenge(timeMin);
        for (WebSession session : exceeded) {
            destroy(session);
        }
        return exceeded.size();
    }

    public String rerouteCookie(String requestedSessionId) {
        return null;
    }

    /**
     * @return the session stored before under that id, or null
     */
    protected WebSession storeSession(String internalId, WebSession session) {
        return localStation.put(internalId, session);
    }

    /**
     * Drops the local copy only.
     */
    protected WebSession removeSession(String internalId) {
        return localStation.remove(internalId);
    }

    protected void removeSession(JeusWebSession session) {
        removeSession(session.getInternalId());
    }

    /**
     * @return false for null, and for a session invalidated or idle past its timeout
     */
    protected boolean validate(WebSession session) {
        return session != null && ((JeusWebSession) session).isValid(System.currentTimeMillis());
    }

    /**
     * Picks the copy to use: a valid one, the more recently accessed if both are, the local one on
     * a tie; null when neither is valid.
     */
    protected WebSession selectLastSession(WebSession localSession, WebSession remoteSession) {
        if (!validate(remoteSession)) {
            return validate(localSession) ? localSession : null;
        }
        if (!validate(localSession)) {
            return remoteSession;
        }
        return remoteSession.getLastAccessedTime() > localSession.getLastAccessedTime() ? remoteSession : localSession;
    }

    public void requestRecovery(String applicationName, String primaryServer) {
        doRequestRecovery(applicationName, primaryServer);
    }

    public void requestFailBack(String applicationName, String failBackServer) {
        doRequestFailBack(applicationName, failBackServer);
    }

    @Override
    protected void doStart(Object[] param) throws Throwable {
        scavenger = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "session-scavenger-" + managerName);
            thread.setDaemon(true);
            return thread;
        });
        scavenger.scheduleWithFixedDelay(this::doScavenge, SCAVENGE_PERIOD_SEC, SCAVENGE_PERIOD_SEC, TimeUnit.SECONDS);
    }

    /**
     * handleSessionsForStop runs before doStop, while the manager is still started and can still
     * reach the other servers.
     */
    @Override
    public void stop(Object... params) throws Throwable {
        if (isStarted()) {
            handleSessionsForStop();
        }
        super.stop(params);
    }

    @Override
    protected void doStop(Object[] param) throws Throwable {
        if (scavenger != null) {
            scavenger.shutdownNow();
            scavenger = null;
        }
        localStation.clear();
    }

    /**
     * Runs first when the manager stops, while its sessions and connections are still here.
     */
    protected void handleSessionsForStop() {
    }

    protected abstract WebSession doCreateSession(ServletContextConfig sessionConfig, String internalId);

    protected abstract void doDestroySession(WebSession session);

    /**
     * @param externalSessionId the id the client sent, sticky part included
     */
    protected abstract WebSession doGetSession(String externalSessionId);

    protected abstract void doUpdateSession(WebSession session, boolean synchronousSending) throws Exception;

    protected abstract void doRequestRecovery(String applicationName, String primaryServer);

    protected abstract void doRequestFailBack(String applicationName, String failBackServer);

    public abstract void doScavenge();

    private static String newInternalId() {
        byte[] bytes = new byte[16];
        ID_RANDOM.nextBytes(bytes);
        return DatatypeConverter.printHexBinary(bytes);
    }
}
