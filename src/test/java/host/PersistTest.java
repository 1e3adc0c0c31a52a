/*
 * Runs two persist managers. A write made on s2 to a session created on s1 must reach s1 without
 * the session becoming active on s2. The change must also be backed up on s2, so it can still be
 * read there after s1 is killed.
 */
package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * A persist manager serves a session owned elsewhere without moving it, and sends changes to the owner.
 */
public class PersistTest {
    private List<HostProcess> nodes;

    @After
    public void stop() throws Exception {
        HostProcess.closeAll(nodes);
    }

    @Test
    public void changeOnAnotherServerGoesToTheOwnerAndItsBackup() throws Exception {
        // FINE logging lets the test find the routing initialization line; the failover-delay of
        // 20 is passed to each node as given.
        nodes = HostProcess.cluster(2, "--type", "persist", "--failover-delay", "20", "--log", "FINE");
        HostProcess s1 = nodes.get(0);
        HostProcess s2 = nodes.get(1);
        HostProcess.awaitJoined(nodes);
        assertTrue(s1.log().contains("<JeusPersistSessionManager[app1]> Initialized the session routing"));

        String id = s1.create();
        assertEquals("OK", s2.send("set " + id + " color blue"));
        // A backup appearing on s2 shows that the change went to the owner and was backed up from
        // there.
        s2.awaitStat("backup", "1");
        assertEquals("blue", s1.get(id, "color"));
        assertEquals("1", s1.stat("active"));
        assertEquals("0", s2.stat("active"));

        s1.kill();
        assertEquals("blue", s2.get(id, "color"));
    }
}
