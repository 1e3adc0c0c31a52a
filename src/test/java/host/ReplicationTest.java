/*
 * Sets attributes on a session on s1 three times, waiting after each set until s2 logs one more
 * received backup. It then kills s1 and checks that s2 serves the latest values and has become
 * active for the session.
 */
package host;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * A changed session is backed up on its backup server and read there after its primary dies.
 */
public class ReplicationTest {
    private static final String RECEIVED = "Successfully received backup sessions";
    private List<HostProcess> nodes;

    @After
    public void stop() throws Exception {
        HostProcess.closeAll(nodes);
    }

    @Test
    public void backupIsReadAfterThePrimaryDies() throws Exception {
        nodes = HostProcess.cluster(2);
        HostProcess s1 = nodes.get(0);
        HostProcess s2 = nodes.get(1);
        HostProcess.awaitJoined(nodes);

        String id = s1.create();
        for (String change : new String[]{"a 1", "b 2", "a 3"}) {
            // The count is taken before each set and the wait needs a larger one, which ties each
            // wait to its own change. For "a 3", this ensures s2 holds a=3, not 1, before s1 dies.
            int received = s2.logCount(RECEIVED);
            assertEquals("OK", s1.send("set " + id + " " + change));
            s2.await(() -> s2.logCount(RECEIVED) > received, "the backup of " + change);
        }
        s2.awaitStat("backup", "1");

        s1.kill();
        assertEquals("3", s2.get(id, "a"));
        assertEquals("2", s2.get(id, "b"));
        assertEquals("1", s2.stat("active"));
    }
}
