/*
 * Starts three nodes one after another, each given the ports of the others, and checks each node's
 * backupServers stat as members arrive. A lone s1 has an empty table. With two nodes, each backs
 * up to the other. With three, the table becomes s1 to s2, s2 to s3 and s3 to s1.
 */
package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * Starting nodes join the session cluster and build a backup table that rotates.
 */
public class BackupTableTest {
    private final List<HostProcess> nodes = new ArrayList<HostProcess>();

    @After
    public void stop() throws Exception {
        HostProcess.closeAll(nodes);
    }

    @Test
    public void backupTableFollowsTheMembers() throws Exception {
        // All three ports are reserved up front so that s1 can be told the ports of nodes that
        // start later.
        int p1 = HostProcess.freePort();
        int p2 = HostProcess.freePort();
        int p3 = HostProcess.freePort();
        HostProcess s1 = new HostProcess("s1", p1, "s2:" + p2 + ",s3:" + p3);
        nodes.add(s1);
        String id = s1.create();
        assertEquals("[]", s1.stat("backupServers"));

        HostProcess s2 = new HostProcess("s2", p2, "s1:" + p1 + ",s3:" + p3);
        nodes.add(s2);
        s1.awaitStat("backupServers", "[s2]");
        s2.awaitStat("backupServers", "[s1]");
        assertEquals("OK", s1.send("set " + id + " k v"));
        // The set on s1 must arrive on s2 as one backup copy, which also means s1 now holds a
        // connection.
        s2.awaitStat("backup", "1");
        assertTrue(Integer.parseInt(s1.stat("connections")) > 0);

        HostProcess s3 = new HostProcess("s3", p3, "s1:" + p1 + ",s2:" + p2);
        nodes.add(s3);
        s1.awaitStat("backupServers", "[s2]");
        s2.awaitStat("backupServers", "[s3]");
        s3.awaitStat("backupServers", "[s1]");
    }
}
