/*
 * Copies the id, times, timeout, new flag and attribute names of a JeusWebSession once, at
 * construction, so monitoring can read them through the HttpSession interface without holding the
 * live session. Getters answer from those copied fields. Attribute and value lookups return null,
 * and every mutator and invalidate throws UnsupportedOperationException. The passivated flag is
 * the only state that changes after construction, and only the caller sets it, through
 * setPassivated.
 */
package jeus.sessionmanager.servlet.session;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;

/**
 * A read-only snapshot of a session for monitoring: its id, times and attribute names. Attribute
 * values are not taken; a passivated session's values are not even in memory.
 */
public class MonitorableSession implements HttpSession {
    private final String id;
    private final long creationTime;
    private final long lastAccessedTime;
    private final int maxInactiveInterval;
    private final boolean isNew;
    /**
     * Filled from the session's enumeration at construction, so attributes added or removed on the
     * live session later do not show here.
     */
    private final List<String> attributeNames;
    /**
     * False until setPassivated is called, and nothing clears it again.
     */
    private boolean passivated;

    public MonitorableSession(JeusWebSession session) {
        this.id = session.getId();
        this.creationTime = session.getCreationTime();
        this.lastAccessedTime = session.getLastAccessedTime();
        this.maxInactiveInterval = session.getMaxInactiveInterval();
        this.isNew = session.isNew();
        // Collections.list drains the enumeration into a new list, fixing the names as they were
        // at this moment.
        this.attributeNames = Collections.list(session.getAttributeNames());
    }

    /**
     * Marks the session as passivated to a file.
     */
    public void setPassivated() {
        this.passivated = true;
    }

    public boolean isPassivated() {
        return passivated;
    }

    public long getCreationTime() {
        return creationTime;
    }

    public String getId() {
        return id;
    }

    public long getLastAccessedTime() {
        return lastAccessedTime;
    }

    /**
     * The snapshot keeps no context, so callers get null.
     */
    public ServletContext getServletContext() {
        return null;
    }

    /**
     * Each mutator throws instead of changing anything, which keeps the snapshot read-only.
     */
    public void setMaxInactiveInterval(int interval) {
        throw new UnsupportedOperationException("read-only");
    }

    public int getMaxInactiveInterval() {
        return maxInactiveInterval;
    }

    @SuppressWarnings("deprecation")
    public javax.servlet.http.HttpSessionContext getSessionContext() {
        return null;
    }

    /**
     * Values are never copied, so this returns null even for a name that getAttributeNames lists.
     */
    public Object getAttribute(String name) {
        return null;
    }

    public Object getValue(String name) {
        return null;
    }

    public Enumeration<String> getAttributeNames() {
        // Each call enumerates a fresh copy, so callers never iterate the stored list itself.
        return Collections.enumeration(new ArrayList<String>(attributeNames));
    }

    public String[] getValueNames() {
        // A new array on each call, empty when the session had no attributes.
        return attributeNames.toArray(new String[0]);
    }

    public void setAttribute(String name, Object value) {
        throw new UnsupportedOperationException("read-only");
    }

    public void putValue(String name, Object value) {
        throw new UnsupportedOperationException("read-only");
    }

    public void removeAttribute(String name) {
        throw new UnsupportedOperationException("read-only");
    }

    public void removeValue(String name) {
        throw new UnsupportedOperationException("read-only");
    }

    public void invalidate() {
        throw new UnsupportedOperationException("read-only");
    }

    public boolean isNew() {
        return isNew;
    }
}
