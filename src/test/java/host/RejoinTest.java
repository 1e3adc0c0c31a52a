/*
 * Checks how sessions are handed over when a node arrives late. A new backup server receives every
 * session already held. A primary restarted after being killed becomes active for its sessions
 * again, and its peer returns to backing them up. nodes starts as an empty list so stop can close
 * whatever the first test started.
 */
package host;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * A joining node gets the sessions dumped to it, and a returning primary gets its
 * sessions back.
 */
public class RejoinTest {
    private List<HostProcess> nodes = new ArrayList<HostProcess>();

    @After
    public void stop() throws Exception {
        HostProcess.closeAll(nodes);
    }

    @Test
    public void newBackupServerGetsAllSessions() throws Exception {
        // Ports are chosen up front so each node can be given its peer's address before that peer
        // runs.
        int p1 = HostProcess.freePort();
        int p2 = HostProcess.freePort();
        // s1 runs alone at first, so its three sessions exist before s2 starts and can reach s2
        // only as a dump when it joins.
        HostProcess s1 = new HostProcess("s1", p1, "s2:" + p2);
        nodes.add(s1);
        for (int i = 0; i < 3; i++) {
            assertEquals("OK", s1.send("set " + s1.create() + " k v" + i));
        }

        HostProcess s2 = new HostProcess("s2", p2, "s1:" + p1);
        nodes.add(s2);
        s2.awaitStat("backup", "3");
    }

    @Test
    public void returningPrimaryGetsItsSessionsBack() throws Exception {
        nodes = HostProcess.cluster(2);
        HostProcess s1 = nodes.get(0);
        HostProcess s2 = nodes.get(1);
        HostProcess.awaitJoined(nodes);

        String id = s1.create();
        assertEquals("OK", s1.send("set " + id + " k v"));
        assertEquals("OK", s1.send("set " + s1.create() + " k w"));
        s2.awaitStat("backup", "2");

        s1.kill();
        // Waiting until s2 lists no backup servers ensures it has seen s1 leave before s1
        // restarts.
        s2.awaitStat("backupServers", "[]");
        s1.start();
        s1.awaitStat("active", "2");
        s2.awaitStat("backup", "2");
        // The id comes back unchanged, so the session is served under its original id on s1.
        assertEquals("OK value=v id=" + id, s1.send("get " + id + " k"));
    }
}
