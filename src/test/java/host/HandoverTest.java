/*
 * Builds a three-node cluster with the handover strategy and fills s1 with sessions whose hash
 * splits them between s2 and s3. It then checks where the sessions end up after s1 exits or is
 * killed. The shared fields carry the ids and the expected s2 count from startWithSessions into
 * each test, so startWithSessions must run first.
 */
package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import jeus.sessionmanager.servlet.impl.distributed.JeusDistributedWebSessionManager;
import jeus.sessionmanager.stickyrouter.StickyRouter;

/**
 * Handover: s1's sessions are spread over s2 and s3 when s1 exits, and s1's backups when it dies.
 */
public class HandoverTest {
    private List<HostProcess> nodes;
    private HostProcess s1;
    private HostProcess s2;
    private HostProcess s3;
    private final List<String> ids = new ArrayList<String>();
    /**
     * The number of ids that hash to bucket 0, which the tests expect on s2; the remaining ids are
     * expected on s3.
     */
    private int onS2;

    @After
    public void stop() throws Exception {
        HostProcess.closeAll(nodes);
    }

    @Test
    public void exitHandsSessionsOverBeforeLeaving() throws Exception {
        startWithSessions();

        // The counts are read as soon as exit answers, so the handover must be finished by then.
        // They must still hold once s3's backup table settles on s2.
        assertEquals("OK", s1.send("exit"));
        assertEquals(String.valueOf(onS2), s2.stat("active"));
        assertEquals(String.valueOf(ids.size() - onS2), s3.stat("active"));

        s3.awaitStat("backupServers", "[s2]");
        assertEquals(String.valueOf(onS2), s2.stat("active"));
        assertEquals(String.valueOf(ids.size() - onS2), s3.stat("active"));
    }

    @Test
    public void failedServersBackupsAreHandedOver() throws Exception {
        startWithSessions();

        s1.kill();
        s2.awaitStat("active", String.valueOf(onS2));
        s3.awaitStat("active", String.valueOf(ids.size() - onS2));
        // Value i was set on the i-th session, and s3 must be able to read every one, including
        // sessions that now live on s2.
        for (int i = 0; i < ids.size(); i++) {
            assertEquals(String.valueOf(i), s3.get(ids.get(i), "n"));
        }
    }

    /**
     * Creates at least 4 sessions on s1, with values, until the hash split gives both s2 and s3 some.
     */
    private void startWithSessions() throws Exception {
        nodes = HostProcess.cluster(3, "--strategy", "handover");
        s1 = nodes.get(0);
        s2 = nodes.get(1);
        s3 = nodes.get(2);
        HostProcess.awaitJoined(nodes);

        // Keeps creating until there are at least 4 sessions and neither bucket is empty. For
        // example, four ids that all hash to 0 keep the loop going until one hashes elsewhere.
        while (ids.size() < 4 || onS2 == 0 || onS2 == ids.size()) {
            String id = s1.create();
            assertEquals("OK", s1.send("set " + id + " n " + ids.size()));
            ids.add(id);
            // Hashes the stripped internal id plus "s1" over two buckets, and counts bucket 0 as
            // s2, matching what the assertions expect.
            if (JeusDistributedWebSessionManager.getSessionIdHashNum(new StickyRouter().strip(id) + "s1", 2) == 0) {
                onS2++;
            }
            // Fails the test rather than looping forever if 20 sessions never give a split.
            assertTrue(ids.size() < 20);
        }
        // Waits until every session has its copy on s2 before either test ends s1.
        s2.awaitStat("backup", String.valueOf(ids.size()));
    }
}
