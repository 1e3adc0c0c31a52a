package jeus.sessionmanager.servlet.session;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionActivationListener;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;
import javax.servlet.http.HttpSessionEvent;

import jeus.sessionmanager.servlet.JeusSessionManagerConstants;
import jeus.sessionmanager.servlet.spi.WebSessionManager;
import jeus.sessionmanager.servlet.spi.session.WebSession;
import jeus.sessionmanager.servlet.spi.session.config.ServletContextConfig;
import jeus.util.ByteArray;

/**
 * A web session held in memory: its ids, times, attributes and the state a manager keeps for it.
 * Attributes go through the do...Attribute hooks, which a distributable session overrides to keep
 * its values wrapped.
 */
public class JeusWebSession implements WebSession {
    protected static final jeus.util.logging.JeusLogger logger = JeusSessionManagerConstants.SESSION_LOGGER;

    /**
     * Guards the attribute and passivation state while it changes.
     */
    protected final Object accessLock = new Object();

    protected Map<String, Object> attributes = new Hashtable<String, Object>();

    protected String internalId;

    protected ServletContextConfig servletContextConfig;

    private long creationTime;
    private long lastAccessedTime;
    private long thisAccessedTime;
    private int maxInactiveInterval;
    private volatile boolean isNew;
    private volatile boolean expired;
    private volatile boolean needUpdate;
    private final AtomicInteger concurrentAccessCount = new AtomicInteger();

    public JeusWebSession(ServletContextConfig config) {
        this.servletContextConfig = config;
    }

    /**
     * @return the id the client sees: the internal id with this server's sticky part
     */
    public String getId() {
        return getExternalId();
    }

    public String getExternalId() {
        if (servletContextConfig == null) {
            return internalId;
        }
        return servletContextConfig.getStickyRouter().augment(internalId);
    }

    public String getInternalId() {
        return internalId;
    }

    public void setSessionId(String internalId) {
        this.internalId = internalId;
    }

    public void initializeTimes(long creationTime, long lastAccessedTime, long thisAccessedTime, int maxInactiveIntervalSec) {
        this.creationTime = creationTime;
        this.lastAccessedTime = lastAccessedTime;
        this.thisAccessedTime = thisAccessedTime;
        this.maxInactiveInterval = maxInactiveIntervalSec;
    }

    public long getCreationTime() {
        checkValid();
        return creationTime;
    }

    public long getLastAccessedTime() {
        return lastAccessedTime;
    }

    public long getThisAccessedTime() {
        return thisAccessedTime;
    }

    public int getMaxInactiveInterval() {
        return maxInactiveInterval;
    }

    public void setMaxInactiveInterval(int interval) {
        this.maxInactiveInterval = interval;
        setNeedUpdate(true);
    }

    /**
     * A request begins to use the session.
     */
    public void access() {
        long now = System.currentTimeMillis();
        thisAccessedTime = now;
        lastAccessedTime = now;
        concurrentAccessCount.incrementAndGet();
    }

    /**
     * The request that used the session ends.
     */
    public void endAccess() {
        long now = System.currentTimeMillis();
        thisAccessedTime = now;
        lastAccessedTime = now;
        if (concurrentAccessCount.decrementAndGet() < 0) {
            concurrentAccessCount.set(0);
        }
    }

    public int getConcurrentAccessCount() {
        return concurrentAccessCount.get();
    }

    /**
     * @return true once the session was invalidated
     */
    public boolean isExpired() {
        return expired;
    }

    /**
     * False once invalidated, or when idle for its max inactive interval or longer (whole seconds,
     * as the replicated copies count it).
     */
    public boolean isValid(long now) {
        if (expired) {
            return false;
        }
        return maxInactiveInterval <= 0 || (now - lastAccessedTime) / 1000 < maxInactiveInterval;
    }

    /**
     * Invalidates the session here only: it is marked expired, its attributes are unbound and
     * dropped.
     */
    public void expire() {
        synchronized (accessLock) {
            if (expired) {
                return;
            }
            expired = true;
        }
        for (String name : new ArrayList<String>(attributes.keySet())) {
            Object value = getAttributeInternal(name);
            if (value instanceof HttpSessionBindingListener) {
                ((HttpSessionBindingListener) value).valueUnbound(new HttpSessionBindingEvent(this, name, value));
            }
        }
        attributes.clear();
    }

    public boolean isNew() {
        checkValid();
        return isNew;
    }

    public void setNewStatus(boolean isNew) {
        this.isNew = isNew;
    }

    public boolean isNeedUpdate() {
        return needUpdate;
    }

    public void setNeedUpdate(boolean needUpdate) {
        this.needUpdate = needUpdate;
    }

    public ServletContextConfig getServletContextConfig() {
        return servletContextConfig;
    }

    public void setServletContextConfig(ServletContextConfig config) {
        this.servletContextConfig = config;
    }

    public HttpSession getMonitorableSession() {
        return new MonitorableSession(this);
    }

    public Object getAttribute(String name) {
        checkValid();
        return doGetAttribute(name);
    }

    public Enumeration<String> getAttributeNames() {
        checkValid();
        return Collections.enumeration(new ArrayList<String>(attributes.keySet()));
    }

    public void setAttribute(String name, Object value) {
        checkValid();
        if (value == null) {
            removeAttribute(name);
            return;
        }
        if (value instanceof HttpSessionBindingListener) {
            ((HttpSessionBindingListener) value).valueBound(new HttpSessionBindingEvent(this, name, value));
        }
        Object old = doSetAttribute(name, value);
        if (old != value && old instanceof HttpSessionBindingListener) {
            ((HttpSessionBindingListener) old).valueUnbound(new HttpSessionBindingEvent(this, name, old));
        }
    }

    public void removeAttribute(String name) {
        checkValid();
        Object old = doRemoveAttribute(name);
        if (old instanceof HttpSessionBindingListener) {
            ((HttpSessionBindingListener) old).valueUnbound(new HttpSessionBindingEvent(this, name, old));
        }
    }

    /**
     * Invalidates the session through its manager, which also drops its copies elsewhere.
     */
    public void invalidate() {
        checkValid();
        WebSessionManager manager = servletContextConfig == null ? null : servletContextConfig.getWebSessionManager();
        if (manager != null) {
            manager.destroy(this);
        } else {
            expire();
        }
    }

    @SuppressWarnings("deprecation")
    public javax.servlet.http.HttpSessionContext getSessionContext() {
        return null;
    }

    public ServletContext getServletContext() {
        return null;
    }

    public Object getValue(String name) {
        return getAttribute(name);
    }

    public String[] getValueNames() {
        return Collections.list(getAttributeNames()).toArray(new String[0]);
    }

    public void putValue(String name, Object value) {
        setAttribute(name, value);
    }

    public void removeValue(String name) {
        removeAttribute(name);
    }

    protected Object doGetAttribute(String name) {
        return attributes.get(name);
    }

    protected Object doRemoveAttribute(String name) {
        return attributes.remove(name);
    }

    protected Object doSetAttribute(String name, Object value) {
        return attributes.put(name, value);
    }

    /**
     * The attribute's value as the application set it, with no access recorded.
     */
    protected Object getAttributeInternal(String name) {
        return attributes.get(name);
    }

    /**
     * Tells activation listeners among the values that the session is about to leave memory. Only
     * file passivation and migration (true) notify; replication (false) leaves the session here.
     */
    protected void notifySessionWillPassivatedEvent(boolean passivation) {
        if (!passivation) {
            return;
        }
        for (String name : new ArrayList<String>(attributes.keySet())) {
            Object value = getAttributeInternal(name);
            if (value instanceof HttpSessionActivationListener) {
                ((HttpSessionActivationListener) value).sessionWillPassivate(new HttpSessionEvent(this));
            }
        }
    }

    /**
     * Tells activation listeners among the values that the session is back in memory; the flag
     * pairs as in notifySessionWillPassivatedEvent.
     */
    protected void notifySessionDidActivateEvent(boolean activation) {
        if (!activation) {
            return;
        }
        for (String name : new ArrayList<String>(attributes.keySet())) {
            Object value = getAttributeInternal(name);
            if (value instanceof HttpSessionActivationListener) {
                ((HttpSessionActivationListener) value).sessionDidActivate(new HttpSessionEvent(this));
            }
        }
    }

    /**
     * Appends the session header as one element, in the layout MemoryReplicateSession reads: id
     * length, id bytes, last accessed, this accessed and creation time, max inactive interval.
     *
     * @return the header's byte count
     */
    protected int writeSessionHeader(List<ByteArray> bytesList) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(out);
        byte[] id = internalId.getBytes();
        dataOutputStream.writeInt(id.length);
        dataOutputStream.write(id);
        dataOutputStream.writeLong(lastAccessedTime);
        dataOutputStream.writeLong(thisAccessedTime);
        dataOutputStream.writeLong(creationTime);
        dataOutputStream.writeInt(maxInactiveInterval);
        dataOutputStream.flush();
        bytesList.add(new ByteArray(out.toByteArray()));
        return out.size();
    }

    private void checkValid() {
        if (expired) {
            throw new IllegalStateException("The session was invalidated.");
        }
    }
}
