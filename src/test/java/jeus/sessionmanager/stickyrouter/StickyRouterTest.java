/*
 * Checks the sticky session id format with the environment configured as server s1 in domain d1.
 * augment appends a dot and the encoded d1/s1 part, strip removes that part, and
 * getStickyServerName recovers s1 from it. The second test expects null for an id with no part, an
 * empty part, or text that is not the router's encoding.
 */
package jeus.sessionmanager.stickyrouter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Before;
import org.junit.Test;

import jeus.util.server.JeusEnvironment;

/**
 * Sticky session ids: the id names its server and a reroute replaces that part.
 */
public class StickyRouterTest {
    private final StickyRouter router = new StickyRouter();

    @Before
    public void configure() {
        JeusEnvironment.configure("s1", "d1", 0, "127.0.0.1", null);
    }

    @Test
    public void stickyPartNamesThisServerAndIsReplaced() {
        String id = router.augment("ABC");
        assertEquals("ABC." + router.encodeSticky("d1/s1"), id);
        assertEquals("s1", router.getStickyServerName(id));
        assertEquals("ABC", router.strip(id));
        assertEquals("ABC", router.strip("ABC"));
        // Augmenting an id that already carries a sticky part must return it unchanged rather than
        // append a second part.
        assertEquals(id, router.augment(id));

        // The two-argument form replaces the existing sticky part with the given one, leading dot
        // included, which reroutes the id to s2.
        String rerouted = router.augment(id, "." + router.encodeSticky("d1/s2"));
        assertEquals("ABC." + router.encodeSticky("d1/s2"), rerouted);
        assertEquals("s2", router.getStickyServerName(rerouted));
    }

    @Test
    public void idWithoutRoutingInfoHasNoServer() {
        assertNull(router.getStickyServerName("ABC"));
        assertNull(router.getStickyServerName("ABC."));
        // Plain text after the dot, even a bare server name, is not taken as routing information.
        assertNull(router.getStickyServerName("ABC.!s1!"));
        assertNull(router.getStickyServerName("ABC.s2"));
    }
}
