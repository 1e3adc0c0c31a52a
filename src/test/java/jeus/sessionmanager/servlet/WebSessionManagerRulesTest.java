/*
 * Exercises the request API through a stand-alone manager for app1 built in-process, with no other
 * node. start sets the server environment, creates the manager, links it to the servlet context
 * and starts it. destroy removes every manager from the factory after each test. The tests cover
 * reuse of a manager by name, the id format, invalidation, idle expiry, and stop, start and
 * destroy.
 */
package jeus.sessionmanager.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import jeus.sessionmanager.servlet.impl.JeusDistributedSessionManagerFactory;
import jeus.sessionmanager.servlet.spi.WebSessionManager;
import jeus.sessionmanager.servlet.spi.factory.WebSessionManagerFactory.SessionManagerType;
import jeus.sessionmanager.servlet.spi.session.WebSession;
import jeus.sessionmanager.servlet.spi.session.config.TestServletContext;
import jeus.util.server.JeusEnvironment;

/**
 * The request API every manager shares, through the stand-alone manager.
 */
public class WebSessionManagerRulesTest {
    private final JeusDistributedSessionManagerFactory factory = new JeusDistributedSessionManagerFactory();
    private WebSessionManager manager;

    /**
     * The idle check sleeps 1100 ms and expects a session gone, which relies on the timeout this
     * context is built with.
     */
    private final TestServletContext config = new TestServletContext(1);

    @Before
    public void start() throws Throwable {
        // The server is s1 in domain d1 on the loopback address, set before the manager is built.
        JeusEnvironment.configure("s1", "d1", 0, "127.0.0.1", null);
        manager = factory.createWebSessionManager("app1", config, SessionManagerType.STAND_ALONE);
        config.setWebSessionManager(manager);
        manager.start();
    }

    @After
    public void destroy() {
        factory.destroyAllSessionManager();
    }

    @Test
    public void sessionsLiveUntilInvalidatedOrIdle() throws Exception {
        // Asking again under the same name returns the running manager rather than a new one.
        assertSame(manager, factory.createWebSessionManager("app1", config, SessionManagerType.STAND_ALONE));

        WebSession kept = manager.createSession();
        // The public id is the internal id followed by a dot and a suffix.
        assertTrue(kept.getId().startsWith(kept.getInternalId() + "."));
        assertSame(kept, manager.getSession(kept.getId()));

        WebSession invalidated = manager.createSession();
        invalidated.invalidate();
        assertNull(manager.getSession(invalidated.getId()));
        // An invalidated session rejects attribute access with IllegalStateException.
        assertThrows(IllegalStateException.class, () -> invalidated.getAttribute("a"));

        WebSession timedOut = manager.createSession();
        WebSession idle = manager.createSession();
        // With a limit of 1, nothing is removed yet, because the three live sessions were all just
        // created.
        assertEquals(0, manager.removeTimeExceededSession(1));
        Thread.sleep(1100);
        // After the sleep, getSession already returns nothing for timedOut, before any removal
        // pass runs.
        assertNull(manager.getSession(timedOut.getId()));
        // A limit of 0 removes the two sessions still held, kept and idle, as the next two checks
        // confirm.
        assertEquals(2, manager.removeTimeExceededSession(0));
        assertNull(manager.getSession(kept.getId()));
        assertTrue(idle.isExpired());
    }

    @Test
    public void managerRestartsAndIsDestroyedOnce() throws Throwable {
        JeusWebSessionManager base = (JeusWebSessionManager) manager;
        manager.stop();
        assertFalse(base.isStarted());
        manager.start();
        assertTrue(base.isStarted());

        // Destroying by name answers true only the first time, and it also stops the manager.
        assertTrue(factory.destroySessionManager("app1"));
        assertFalse(base.isStarted());
        assertFalse(factory.destroySessionManager("app1"));
        // Once destroyed, the same name yields a newly built manager.
        assertNotSame(manager, factory.createWebSessionManager("app1", config, SessionManagerType.STAND_ALONE));
    }
}
