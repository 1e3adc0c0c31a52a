/*
 * Starts one node per share scope and checks that each gets a distributed manager. Each such
 * manager serves a session, reports backupServers and logs its backup table under the expected
 * scope name. With the standalone type, nodes share nothing: s2 cannot see s1's session, and s1
 * reports no backup count and logs no backup table.
 */
package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * The factory builds a distributed manager for each share scope, and a standalone one.
 */
public class SessionManagerScopeTest {
    private List<HostProcess> nodes = new ArrayList<HostProcess>();

    @After
    public void stop() throws Exception {
        HostProcess.closeAll(nodes);
    }

    @Test
    public void distributedManagerIsBuiltForEachScope() throws Exception {
        // Each pair holds the --scope argument and the scope name expected in the backup table log
        // line.
        String[][] scopes = {{"cluster", "app1[c1]"}, {"specific", "SPECIFIC[app1]"},
                {"domain-wide", "SHARED[DOMAIN_WIDE]"}, {"shared", "SHARED[c1]"}};
        for (String[] scope : scopes) {
            // An empty peer list gives a lone node, and each pass takes a fresh port.
            HostProcess node = new HostProcess("s1", HostProcess.freePort(), "", "--scope", scope[0]);
            nodes.add(node);
            String id = node.create();
            assertEquals("OK", node.send("set " + id + " k v"));
            assertEquals("v", node.get(id, "k"));
            assertTrue(node.stats().containsKey("backupServers"));
            node.awaitLog("Dynamic Session Backup Table ( " + scope[1] + " )");
            // Closed inside the loop, so only one of these nodes runs at a time; nodes still holds
            // it for stop.
            node.close();
        }
    }

    @Test
    public void standaloneSessionIsNotSeenByAnotherNode() throws Exception {
        nodes = HostProcess.cluster(2, "--type", "standalone");
        HostProcess s1 = nodes.get(0);
        // Standalone nodes are not waited on to join.
        HostProcess s2 = nodes.get(1);

        String id = s1.create();
        assertEquals("OK", s1.send("set " + id + " k v"));
        assertEquals("v", s1.get(id, "k"));
        assertEquals("ERR no session " + id, s2.get(id, "k"));
        assertFalse(s1.stats().containsKey("backup"));
        assertFalse(s1.log().contains("Dynamic Session Backup Table"));
    }
}
