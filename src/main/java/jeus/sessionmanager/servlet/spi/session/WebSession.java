package jeus.sessionmanager.servlet.spi.session;

import javax.servlet.http.HttpSession;

/**
 * A session as the web container hands it to applications.
 */
public interface WebSession extends HttpSession {
    /**
     * @return the id without its sticky part
     */
    public String getInternalId();

    /**
     * @return true once the session was invalidated
     */
    public boolean isExpired();
}
