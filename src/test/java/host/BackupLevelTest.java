/*
 * Starts one node per backup level, each with an empty peer list, and runs create, get, set and
 * get on one session per node. After each step it counts the log lines that record a backup send
 * that did not happen. With no backup server present, every request the level would send produces
 * that line, so the running counts must match the level's expected row.
 */
package host;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * Backup levels: which requests send the session to its backup (counted where no backup server exists yet).
 */
public class BackupLevelTest {
    private final List<HostProcess> nodes = new ArrayList<HostProcess>();

    @After
    public void stop() throws Exception {
        HostProcess.closeAll(nodes);
    }

    private static int sends(HostProcess node) throws Exception {
        return node.logCount("Did not send the backup session");
    }

    @Test
    public void backupLevelDecidesWhichRequestsAreSent() throws Exception {
        String[] levels = {"set", "get", "access", "all"};
        // Running totals after create, get, set and get, with one row per entry of levels. For
        // example, the get level counts on the first get (1), the set (2) and the second get (3),
        // while the set level counts nothing until the set.
        int[][] sentAfterCreateGetSetGet = {{0, 0, 1, 1}, {0, 1, 2, 3}, {0, 0, 1, 2}, {1, 2, 3, 4}};
        for (String level : levels) {
            nodes.add(new HostProcess("s1", HostProcess.freePort(), "", "--backup-level", level, "--log", "FINEST"));
        }
        for (int i = 0; i < levels.length; i++) {
            HostProcess node = nodes.get(i);
            String id = node.create();
            int[] sent = {sends(node), 0, 0, 0};
            // Reads an attribute that was never set, so only the request matters here, not the
            // value.
            node.get(id, "none");
            sent[1] = sends(node);
            node.send("set " + id + " k v");
            sent[2] = sends(node);
            node.get(id, "k");
            sent[3] = sends(node);
            assertEquals(levels[i], Arrays.toString(sentAfterCreateGetSetGet[i]), Arrays.toString(sent));
        }
    }
}
