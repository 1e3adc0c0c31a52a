/*
 * Two cases run against real node processes. In a three-node cluster, s1 is killed after its
 * session was backed up to s2, and s3 then reads the session. In a two-node cluster, s1 exits
 * cleanly and s2 reads the session.
 */
package host;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * A session outlives its primary's death (read by a node that is not its backup) and
 * its primary's clean exit.
 */
public class FailoverTest {
    private List<HostProcess> nodes;

    @After
    public void stop() throws Exception {
        HostProcess.closeAll(nodes);
    }

    @Test
    public void nodeThatIsNotTheBackupPullsTheSession() throws Exception {
        nodes = HostProcess.cluster(3);
        HostProcess s1 = nodes.get(0);
        HostProcess s2 = nodes.get(1);
        HostProcess s3 = nodes.get(2);
        HostProcess.awaitJoined(nodes);

        String id = s1.create();
        assertEquals("OK", s1.send("set " + id + " k v"));
        s2.awaitStat("backup", "1");

        s1.kill();
        // s3 holds no copy yet returns the value, so it must fetch the session. Afterwards s3
        // counts it as active, and s2's backup count is back to 0.
        assertEquals("v", s3.get(id, "k"));
        assertEquals("1", s3.stat("active"));
        assertEquals("0", s2.stat("backup"));
    }

    @Test
    public void sessionOutlivesAGracefulLeave() throws Exception {
        nodes = HostProcess.cluster(2);
        HostProcess s1 = nodes.get(0);
        HostProcess s2 = nodes.get(1);
        HostProcess.awaitJoined(nodes);

        String id = s1.create();
        assertEquals("OK", s1.send("set " + id + " k v"));
        s2.awaitStat("backup", "1");

        s1.close();
        // After s1 has left, s2 has no backup servers and no active session; the get below makes
        // the session active on s2.
        s2.awaitStat("backupServers", "[]");
        assertEquals("0", s2.stat("active"));
        assertEquals("v", s2.get(id, "k"));
        assertEquals("1", s2.stat("active"));
    }
}
