package jeus.sessionmanager.servlet.station;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import jeus.sessionmanager.servlet.session.JeusWebSession;
import jeus.sessionmanager.servlet.spi.session.WebSession;

/**
 * The sessions a manager holds as their primary, in memory, by internal id.
 */
public class LocalSessionStation {
    protected final Map<String, WebSession> sessions = new ConcurrentHashMap<String, WebSession>();

    /**
     * @return the session stored before under that id, or null
     */
    public WebSession put(String internalId, WebSession session) {
        return sessions.put(internalId, session);
    }

    public WebSession remove(String internalId) {
        return sessions.remove(internalId);
    }

    public WebSession getSession(String internalId, boolean needActivation) {
        return sessions.get(internalId);
    }

    public Set<Map.Entry<String, WebSession>> entrySet() {
        return sessions.entrySet();
    }

    public int getTotalSessionCount() {
        return sessions.size();
    }

    public int getActiveSessionCount() {
        return sessions.size();
    }

    public int getPassivatedSessionCount() {
        return 0;
    }

    /**
     * Finds the sessions to destroy; the caller destroys them.
     *
     * @param timeMin null to check each session against its own timeout, or a number of minutes
     *                of idle time past which a session is invalid
     */
    public List<WebSession> scavenge(Integer timeMin) {
        List<WebSession> invalid = new ArrayList<WebSession>();
        long now = System.currentTimeMillis();
        for (WebSession session : sessions.values()) {
            if (!isValid(session, timeMin, now)) {
                invalid.add(session);
            }
        }
        return invalid;
    }

    protected boolean isValid(WebSession session, Integer timeMin, long now) {
        JeusWebSession jeusSession = (JeusWebSession) session;
        if (timeMin == null) {
            return jeusSession.isValid(now);
        }
        return !jeusSession.isExpired() && now - jeusSession.getLastAccessedTime() <= timeMin * 60000L;
    }

    public void clear() {
        sessions.clear();
    }
}
