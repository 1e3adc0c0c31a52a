/*
 * Checks what a scavenge pass does to idle sessions. With a short timeout, the session on s1 and
 * its backup on s2 are removed. With a passivation directory, an idle session is written to a file
 * and made active again by the next read. Scavenges are requested through awaitAfterScavenge, and
 * stop deletes the temporary directory after closing the nodes.
 */
package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Test;

/**
 * Scavenging of expired sessions and their backups, and passivation to files on scavenge.
 */
public class ScavengeTest {
    private List<HostProcess> nodes;
    /**
     * Set only by the passivation test; stop skips the deletion while it is null.
     */
    private File dir;

    @After
    public void stop() throws Exception {
        HostProcess.closeAll(nodes);
        if (dir != null) {
            try (Stream<Path> paths = Files.walk(dir.toPath())) {
                // Paths are sorted in reverse, so each entry is deleted before the directory that
                // holds it, and the directories are empty when their turn comes.
                paths.sorted((a, b) -> b.compareTo(a)).forEach(path -> path.toFile().delete());
            }
        }
    }

    @Test
    public void expiredSessionAndItsBackupAreScavenged() throws Exception {
        // The timeout of 2 is passed to each node as given; the scavenge loop below retries until
        // the session is gone.
        nodes = HostProcess.cluster(2, "--timeout", "2");
        HostProcess s1 = nodes.get(0);
        HostProcess s2 = nodes.get(1);
        HostProcess.awaitJoined(nodes);

        String id = s1.create();
        assertEquals("OK", s1.send("set " + id + " color red"));
        s2.awaitStat("backup", "1");

        awaitAfterScavenge(s1, "active", "0");
        s2.awaitStat("backup", "0");
        assertEquals("ERR no session " + id, s1.send("get " + id + " color"));
    }

    @Test
    public void idleSessionIsPassivatedToAFileAndActivatedOnGet() throws Exception {
        dir = Files.createTempDirectory("passivation").toFile();
        // A single node is enough here, so there is no join to wait for.
        nodes = HostProcess.cluster(1, "--passivation-dir", dir.getPath(), "--passivation-ms", "1000");
        HostProcess s1 = nodes.get(0);

        String id = s1.create();
        assertEquals("OK", s1.send("set " + id + " color red"));

        // The counter reaching 1 means the session was passivated, and the walk then checks that a
        // regular file was written for it.
        awaitAfterScavenge(s1, "passivated", "1");
        try (Stream<Path> paths = Files.walk(dir.toPath())) {
            assertTrue(paths.anyMatch(Files::isRegularFile));
        }
        assertEquals("red", s1.get(id, "color"));
        // Reading the session brings it back, so passivated falls to 0 and active rises to 1.
        assertEquals("0", s1.stat("passivated"));
        assertEquals("1", s1.stat("active"));
    }

    /**
     * Scavenges the node until the counter has the value.
     */
    private static void awaitAfterScavenge(HostProcess node, String name, String value) throws Exception {
        // Each poll requests one scavenge and then reads the counter, so a pass that comes before
        // the session is old enough is simply repeated. The second argument names the expected
        // state for the failure message.
        node.await(() -> "OK".equals(node.send("scavenge")) && value.equals(node.stat(name)), name + "=" + value + " after scavenge");
    }
}
