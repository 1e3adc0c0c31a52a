/*
 * Checks that a session manager can be removed and brought back while its cluster keeps running.
 * Undeploying s1 makes its requests fail with no manager, while s2 serves the session from its
 * backup. A stopped and restarted s1 must rejoin and get its new sessions backed up again.
 */
package host;

import static org.junit.Assert.assertEquals;

import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Undeploy and deploy of a manager, and stop and start of the same manager.
 */
public class ManagerLifecycleTest {
    private List<HostProcess> nodes;
    private HostProcess s1;
    private HostProcess s2;

    @Before
    public void start() throws Exception {
        nodes = HostProcess.cluster(2);
        s1 = nodes.get(0);
        s2 = nodes.get(1);
        HostProcess.awaitJoined(nodes);
    }

    @After
    public void stop() throws Exception {
        HostProcess.closeAll(nodes);
    }

    @Test
    public void undeployedManagerLeavesItsSessionsToThePeer() throws Exception {
        String id = s1.create();
        assertEquals("OK", s1.send("set " + id + " color red"));
        s2.awaitStat("backup", "1");

        assertEquals("OK true", s1.send("undeploy"));
        assertEquals("ERR no manager", s1.send("get " + id + " color"));
        // An empty backup server list on s2 shows it has seen s1's manager leave, so the following
        // read is served from s2's own copy.
        s2.awaitStat("backupServers", "[]");
        assertEquals("red", s2.get(id, "color"));

        assertEquals("OK", s1.send("deploy"));
        // The redeployed manager must be able to create a session again.
        s1.create();
    }

    @Test
    public void restartedManagerBacksUpAgain() throws Exception {
        assertEquals("OK", s1.send("stop"));
        assertEquals("OK", s1.send("start"));
        // s1 has to rejoin before s2's backup count can rise for a new session.
        HostProcess.awaitJoined(Collections.singletonList(s1));

        String id = s1.create();
        assertEquals("OK", s1.send("set " + id + " color red"));
        s2.awaitStat("backup", "1");
    }
}
