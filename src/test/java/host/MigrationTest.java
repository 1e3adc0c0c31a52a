/*
 * Checks that reading a session on a node that is not active for it moves the session there. With
 * two nodes, a read on s2 returns the value together with a new id whose sticky part names s2, and
 * the active counts swap. With three nodes, s3 finds a session it holds no record of while s2
 * holds only its backup. The session then moves again, to s2. Each test builds its own cluster and
 * stop closes it.
 */
package host;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.After;
import org.junit.Test;

import jeus.sessionmanager.stickyrouter.StickyRouter;

/**
 * A session moves to the node that gets it, and is found by a cluster-wide search.
 */
public class MigrationTest {
    private List<HostProcess> nodes;

    @After
    public void stop() throws Exception {
        HostProcess.closeAll(nodes);
    }

    @Test
    public void getOnAnotherNodeMigratesTheSession() throws Exception {
        nodes = HostProcess.cluster(2);
        HostProcess s1 = nodes.get(0);
        HostProcess s2 = nodes.get(1);
        HostProcess.awaitJoined(nodes);

        String id = s1.create();
        assertEquals("OK", s1.send("set " + id + " k v"));
        assertEquals("1", s1.stat("active"));
        assertEquals("0", s2.stat("active"));

        String answer = s2.send("get " + id + " k");
        // The answer is "OK value=v id=" followed by the id; that prefix is exactly 14 characters,
        // so everything after it is the new id.
        assertEquals("OK value=v id=", answer.substring(0, 14));
        assertEquals("s2", new StickyRouter().getStickyServerName(answer.substring(14)));
        assertEquals("0", s1.stat("active"));
        assertEquals("1", s2.stat("active"));
    }

    @Test
    public void sessionNobodyIsKnownToHoldIsSearched() throws Exception {
        nodes = HostProcess.cluster(3);
        HostProcess s1 = nodes.get(0);
        HostProcess s2 = nodes.get(1);
        HostProcess s3 = nodes.get(2);
        HostProcess.awaitJoined(nodes);

        String id = s1.create();
        assertEquals("OK", s1.send("set " + id + " k v"));
        s2.awaitStat("backup", "1");
        assertEquals("v", s3.get(id, "k"));
        assertEquals("1", s3.stat("active"));
        // Once s3 is active for the session, s2 no longer keeps the backup it held for s1.
        s2.awaitStat("backup", "0");

        assertEquals("v", s2.get(id, "k"));
        assertEquals("1", s2.stat("active"));
        // s3's count is awaited rather than read once, while s1's count is read directly.
        s3.awaitStat("active", "0");
        assertEquals("0", s1.stat("active"));
    }
}
