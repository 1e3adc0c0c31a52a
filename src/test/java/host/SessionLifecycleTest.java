/*
 * Checks a session's basic life. On a single node, a new id carries s1 as its sticky server and
 * reads back what was set. On two nodes, invalidating the session on s1 removes the backup from
 * s2, so neither node can serve it afterwards.
 */
package host;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.After;
import org.junit.Test;

import jeus.sessionmanager.stickyrouter.StickyRouter;

/**
 * A session is created here, read here, and invalidated everywhere.
 */
public class SessionLifecycleTest {
    private List<HostProcess> nodes;

    @After
    public void stop() throws Exception {
        HostProcess.closeAll(nodes);
    }

    @Test
    public void createdSessionIsReadLocally() throws Exception {
        nodes = HostProcess.cluster(1);
        HostProcess s1 = nodes.get(0);

        String id = s1.create();
        assertEquals("s1", new StickyRouter().getStickyServerName(id));
        assertEquals("1", s1.stat("active"));
        assertEquals("OK", s1.send("set " + id + " k v"));
        // A local read returns the same id, unlike a read that moves the session to another node.
        assertEquals("OK value=v id=" + id, s1.send("get " + id + " k"));
    }

    @Test
    public void invalidateDropsTheBackup() throws Exception {
        nodes = HostProcess.cluster(2);
        HostProcess s1 = nodes.get(0);
        HostProcess s2 = nodes.get(1);
        HostProcess.awaitJoined(nodes);

        String id = s1.create();
        assertEquals("OK", s1.send("set " + id + " k v"));
        s2.awaitStat("backup", "1");

        assertEquals("OK", s1.send("invalidate " + id));
        // Waiting for the backup count to reach 0 ensures the read on s2 cannot be served from a
        // leftover copy.
        s2.awaitStat("backup", "0");
        assertEquals("0", s1.stat("active"));
        assertEquals("ERR no session " + id, s2.get(id, "k"));
    }
}
