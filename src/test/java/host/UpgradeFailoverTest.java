/*
 * Runs clusters under the upgrade fail-over strategy. When s1 dies, s2 makes its three backups
 * active without any request, and s3 becomes their new backup. In the second test, a session
 * changed on s2 after the fail-over moves back to s1 when s1 returns, leaving s2 again only
 * backing it up. routedTo builds the id that a request routed to a given server would carry.
 */
package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.After;
import org.junit.Test;

import jeus.sessionmanager.stickyrouter.StickyRouter;

/**
 * Eager fail-over under strategy upgrade, and the fail-back of an upgraded session.
 */
public class UpgradeFailoverTest {
    private List<HostProcess> nodes;

    @After
    public void stop() throws Exception {
        HostProcess.closeAll(nodes);
    }

    @Test
    public void backupsAreUpgradedWithoutARequest() throws Exception {
        nodes = HostProcess.cluster(3, "--strategy", "upgrade");
        HostProcess s1 = nodes.get(0);
        HostProcess s2 = nodes.get(1);
        HostProcess s3 = nodes.get(2);
        HostProcess.awaitJoined(nodes);

        for (int i = 0; i < 3; i++) {
            String id = s1.create();
            assertEquals("OK", s1.send("set " + id + " n " + i));
        }
        s2.awaitStat("backup", "3");
        // With three nodes only s2 backs up s1's sessions, so s3 starts with none.
        assertEquals("0", s3.stat("backup"));

        s1.kill();
        // No request is sent after the kill, so s2's active count reaching 3 can only come from
        // the upgrade.
        s2.awaitStat("active", "3");
        s3.awaitStat("backup", "3");
        assertTrue(s2.log().contains("Upgrade session for failover started"));
    }

    @Test
    public void upgradedSessionFailsBackToTheReturningPrimary() throws Exception {
        nodes = HostProcess.cluster(2, "--strategy", "upgrade");
        HostProcess s1 = nodes.get(0);
        HostProcess s2 = nodes.get(1);
        HostProcess.awaitJoined(nodes);

        String id = s1.create();
        assertEquals("OK", s1.send("set " + id + " color red"));
        s2.awaitStat("backup", "1");

        s1.kill();
        s2.awaitStat("active", "1");
        // The set uses the id rerouted to s2, so the change is made on the session now active
        // there.
        assertEquals("OK", s2.send("set " + routedTo(id, "s2") + " color green"));

        s1.start();
        s1.awaitStat("active", "1");
        // Reading green on s1 shows that the change made on s2 came back with the session.
        assertEquals("green", s1.get(id, "color"));
        s2.awaitStat("backup", "1");
        assertEquals("0", s2.stat("active"));
    }

    private static String routedTo(String id, String server) {
        StickyRouter router = new StickyRouter();
        // The sticky part is the encoded "d1/" plus the server name, prefixed with a dot and added
        // to the id by augment.
        return router.augment(id, "." + router.encodeSticky("d1/" + server));
    }
}
