/*
 * Checks login bookkeeping in a two-node cluster where s1 is the primary login manager and s2 the
 * secondary. A second login for the same user ends the earlier session on every node. Once s1 is
 * killed, s2 takes over the role with the login table it already holds. start gives each test a
 * freshly joined cluster and stop closes every node, so no state carries from one test to the
 * next.
 */
package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import jeus.sessionmanager.stickyrouter.StickyRouter;

/**
 * Login through the login manager and take-over by the secondary, and duplicate-login detection.
 */
public class LoginManagerTest {
    private List<HostProcess> nodes;
    private HostProcess s1;
    private HostProcess s2;

    @Before
    public void start() throws Exception {
        // FINE logging is needed because the tests match log lines that the nodes write.
        nodes = HostProcess.cluster(2, "--lm-primary", "s1", "--lm-secondary", "s2", "--log", "FINE");
        s1 = nodes.get(0);
        s2 = nodes.get(1);
        HostProcess.awaitJoined(nodes);
    }

    @After
    public void stop() throws Exception {
        HostProcess.closeAll(nodes);
    }

    @Test
    public void secondaryTakesOverWithTheLoginTable() throws Exception {
        String b = s2.create();
        assertEquals("OK true", s2.send("login " + b + " alice"));
        // Waiting for this line ensures the login reached s2 before s1 dies. The line is keyed by
        // the id with its sticky part stripped. Without the wait, the later login for alice could
        // find no earlier session to end.
        s2.awaitLog("Start to update session information. id=" + new StickyRouter().strip(b));

        s1.kill();
        assertEquals("OK true", s2.send("login " + s2.create() + " bob"));
        // The take-over line is checked only after the first login following the kill has been
        // answered.
        assertTrue(s2.log().contains("take over done, server(s2) is current login manager"));

        // A new login for alice must end session b, which shows that the login table survived the
        // take-over.
        assertEquals("OK true", s2.send("login " + s2.create() + " alice"));
        assertEquals("ERR no session " + b, s2.send("get " + b + " x"));
    }

    @Test
    public void secondLoginInvalidatesTheFirstSessionEverywhere() throws Exception {
        String a = s1.create();
        assertEquals("OK", s1.send("set " + a + " x 1"));
        assertEquals("OK true", s1.send("login " + a + " alice"));
        s2.awaitStat("backup", "1");

        assertEquals("OK true", s2.send("login " + s2.create() + " alice"));
        s2.awaitStat("backup", "0");
        assertEquals("ERR no session " + a, s1.send("get " + a + " x"));
    }
}
