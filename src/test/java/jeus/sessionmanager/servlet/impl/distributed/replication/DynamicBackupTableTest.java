/*
 * Checks how a backup table assigns backup servers from a list of name@location members. Three
 * rules are fixed here. Backups are taken from other locations before a server's own location.
 * Redundancy is limited to the number of other servers. The table version changes only when the
 * member set changes, not when the same members arrive in another order. members splits each entry
 * at '@' into name and location.
 */
package jeus.sessionmanager.servlet.impl.distributed.replication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import jeus.sessionmanager.servlet.impl.distributed.network.ServerLocationInfo;

/**
 * Who backs up whom: other locations first, redundancy capped, rebuilt only on a member change.
 */
public class DynamicBackupTableTest {

    private static List<ServerLocationInfo> members(String... nameAtLocation) {
        List<ServerLocationInfo> list = new ArrayList<ServerLocationInfo>();
        for (String member : nameAtLocation) {
            String[] parts = member.split("@");
            list.add(new ServerLocationInfo(parts[0], parts[1]));
        }
        return list;
    }

    @Test
    public void backupsGoToOtherLocationsFirst() {
        DynamicBackupTable table = new DynamicBackupTable();
        // With redundancy 1, each server gets one backup, taken from another location wherever one
        // exists.
        table.setBackupRedundancy(1);
        table.makeBackupTable(members("s1@A", "s2@A", "s3@B"));
        // s1 and s2 at location A both go to s3, the only server at B, and s3 gets s1 from A.
        assertEquals(Arrays.asList("s3"), table.getBackupServerList("s1"));
        assertEquals(Arrays.asList("s3"), table.getBackupServerList("s2"));
        assertEquals(Arrays.asList("s1"), table.getBackupServerList("s3"));
        int version = table.getBackupTableVersion();

        table.makeBackupTable(members("s3@B", "s2@A", "s1@A"));
        // The same members in reverse order leave the version unchanged, and s3 still maps to s1.
        assertEquals(version, table.getBackupTableVersion());
        assertEquals(Arrays.asList("s1"), table.getBackupServerList("s3"));

        table.makeBackupTable(members("s1@A", "s2@A", "s3@A"));
        // Moving s3 to location A counts as a change and raises the version by exactly one.
        assertEquals(version + 1, table.getBackupTableVersion());

        table.makeBackupTable(members("s1@A"));
        assertTrue(table.getBackupServerList("s1").isEmpty());
        // A lone member has no backup, and the printed table reads "no entry".
        assertEquals("no entry", table.printSimpleTable());
    }

    @Test
    public void redundancyIsCappedAtOtherServerCount() {
        DynamicBackupTable table = new DynamicBackupTable();
        table.setBackupRedundancy(5);
        table.makeBackupTable(members("s1@A", "s2@A", "s3@B"));
        // Five are asked for but only two other servers exist, so each server gets both, listed in
        // member order.
        assertEquals(Arrays.asList("s2", "s3"), table.getBackupServerList("s1"));
        assertEquals(Arrays.asList("s1", "s3"), table.getBackupServerList("s2"));
        assertEquals(Arrays.asList("s1", "s2"), table.getBackupServerList("s3"));
    }

    @Test
    public void anExhaustedLocationPassesItsTurnToTheNext() {
        DynamicBackupTable table = new DynamicBackupTable();
        table.setBackupRedundancy(3);
        // For s1 at A, location B has only s2, so once s2 is taken the remaining picks come from
        // C, and three are returned.
        table.makeBackupTable(members("s1@A", "s2@B", "s3@C", "s4@C", "s5@C"));
        assertEquals(3, table.getBackupServerList("s1").size());
    }
}
