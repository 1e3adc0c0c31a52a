/*
 * Checks that sessions created on s1 but never updated have no copy on s2, and that a dump command
 * on s1 sends both of them to s2.
 */
package host;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * A dump on request sends sessions that no update backed up to the backup server.
 */
public class DumpBackupTest {
    private List<HostProcess> nodes;

    @After
    public void stop() throws Exception {
        HostProcess.closeAll(nodes);
    }

    @Test
    public void dumpSendsSessionsWithoutAttributes() throws Exception {
        nodes = HostProcess.cluster(2);
        HostProcess s1 = nodes.get(0);
        HostProcess s2 = nodes.get(1);
        HostProcess.awaitJoined(nodes);

        s1.create();
        s1.create();
        // The pause gives any backup send time to arrive, so the zero is not read too early.
        Thread.sleep(500);
        assertEquals("0", s2.stat("backup"));

        assertEquals("OK", s1.send("dump"));
        s2.awaitStat("backup", "2");
    }
}
