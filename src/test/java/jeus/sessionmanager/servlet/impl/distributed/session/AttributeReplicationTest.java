/*
 * Tests the session backup path in one process. A session from newSession is written as a full
 * replication record, a backup copy is read from it, and a later delta record is merged into that
 * copy. A fresh session is then restored from the copy. Two more tests cover failures: a corrupted
 * last record on read, and a value that cannot be serialized on write. One test checks that
 * replacing an attribute notifies the old value's binding listener.
 */
package jeus.sessionmanager.servlet.impl.distributed.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

import org.junit.Before;
import org.junit.Test;

import jeus.sessionmanager.servlet.spi.session.config.TestServletContext;
import jeus.sessionmanager.servlet.util.exception.SerializationException;
import jeus.util.ByteArray;
import jeus.util.server.JeusEnvironment;

/**
 * Backup records of session attributes (backup level "access", fail-over): full copy, merged delta, read back.
 */
public class AttributeReplicationTest {
    private final TestServletContext config = new TestServletContext(60);

    /**
     * Runs before each test so that the process environment is set before any session is built.
     */
    @Before
    public void configure() {
        JeusEnvironment.configure("s1", "d1", 0, "127.0.0.1", null);
    }

    /**
     * Every session gets the fixed id SID1 and all three times set to now, so the backup tests can
     * compare the id read back.
     */
    private JeusDistributableWebSession newSession() {
        JeusDistributableWebSession session = new JeusDistributableWebSession(config);
        long now = System.currentTimeMillis();
        session.setSessionId("SID1");
        session.initializeTimes(now, now, now, 60);
        return session;
    }

    /**
     * Leaves a and b set on the session and returns only the full record (false), so callers can
     * follow it with a delta write on the same session.
     */
    private static List<ByteArray> fullRecordOfTwoAttributes(JeusDistributableWebSession session) throws Exception {
        session.setAttribute("a", 1);
        session.setAttribute("b", 2);
        List<ByteArray> full = new ArrayList<ByteArray>();
        session.serializeSessionForReplication(full, false);
        return full;
    }

    @Test
    public void accessDeltaMergesIntoTheBackupCopy() throws Exception {
        JeusDistributableWebSession session = newSession();
        List<ByteArray> full = fullRecordOfTwoAttributes(session);
        // Cleared after the full write so that the delta written next reflects only the update of
        // a and the removal of b.
        session.clearAccessSet();
        // The backup is expected to carry the id and both attributes from the full record alone.
        MemoryReplicateSession backup = MemoryReplicateSession.getMemoryReplicateSession(full);
        assertEquals("SID1", backup.getInternalId());
        assertEquals(2, backup.getAttributes().size());

        session.setAttribute("a", 3);
        session.removeAttribute("b");
        List<ByteArray> delta = new ArrayList<ByteArray>();
        session.serializeSessionForReplication(delta, true);
        // After merging, a holds its new value and b's removal drops that key, leaving the single
        // key a.
        backup.readSession(delta);
        assertEquals(Collections.singleton("a"), backup.getAttributes().keySet());

        // Restore path: a fresh session takes the backup's state and is activated before its
        // attributes are read, giving 3 for a and null for b.
        JeusDistributableWebSession restored = new JeusDistributableWebSession(config);
        restored.initByMemoryReplicateSession(backup);
        restored.deSerializeForActivation();
        assertEquals("SID1", restored.getInternalId());
        assertEquals(3, restored.getAttribute("a"));
        assertNull(restored.getAttribute("b"));
    }

    @Test
    public void unreadableAttributeFailsTheReadAndLeavesNoAttributes() throws Exception {
        JeusDistributableWebSession session = newSession();
        List<ByteArray> full = fullRecordOfTwoAttributes(session);
        // Overwrites the last record with a short byte array that the reader cannot turn into an
        // attribute.
        full.set(full.size() - 1, new ByteArray(new byte[] {0, 0, 0, 6, 1, 2}));
        MemoryReplicateSession backup = new MemoryReplicateSession();
        // The read must throw and must leave the backup with no attributes at all, not just those
        // read before the bad record.
        assertThrows(Exception.class, () -> backup.readSession(full));
        assertTrue(backup.getAttributes().isEmpty());
    }

    @Test
    public void replacedValueIsUnbound() {
        JeusDistributableWebSession session = newSession();
        List<Object> unbound = new ArrayList<Object>();
        // Records each value passed to valueUnbound, so the test can see how many times and with
        // what it was called.
        HttpSessionBindingListener first = new HttpSessionBindingListener() {
            public void valueUnbound(HttpSessionBindingEvent event) {
                unbound.add(event.getValue());
            }
        };
        session.setAttribute("a", first);
        // Replacing the listener value with 2 must unbind the listener exactly once, with the
        // listener itself as the event's value.
        session.setAttribute("a", 2);
        assertEquals(Collections.singletonList(first), unbound);
    }

    @Test
    public void nonSerializableValueFailsTheWrite() {
        JeusDistributableWebSession session = newSession();
        // A plain Object is not serializable, so both the full write and the delta write must fail
        // with SerializationException.
        session.setAttribute("a", new Object());
        assertThrows(SerializationException.class, () -> session.serializeSessionForReplication(new ArrayList<ByteArray>(), false));
        assertThrows(SerializationException.class, () -> session.serializeSessionForReplication(new ArrayList<ByteArray>(), true));
    }
}
