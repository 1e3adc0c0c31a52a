package jeus.sessionmanager.servlet.spi;

import jeus.sessionmanager.servlet.spi.session.WebSession;

/**
 * What the web container asks of a session manager: it starts and stops it, and around each
 * request creates or gets a session, updates it at the end of the request and destroys it.
 */
public interface WebSessionManager extends LifeCycle {
    public String getName();

    public WebSession createSession();

    /**
     * @param externalSessionId the id the client sent, sticky part included
     * @return the session, or null when there is none
     */
    public WebSession getSession(String externalSessionId);

    /**
     * Called at the end of each request that used the session.
     */
    public void updateSession(WebSession session) throws Exception;

    public void destroy(WebSession session);

    /**
     * Destroys the sessions idle longer than timeMin minutes.
     *
     * @return how many were destroyed
     */
    public int removeTimeExceededSession(int timeMin);

    /**
     * @return the session id the cookie must carry from now on, or null to keep it
     */
    public String rerouteCookie(String requestedSessionId);
}
