/*
 * Gathers sessions keyed by id into one batch for a backup pass. The map is the state shared with
 * the consumer. The capacity-checked add methods refuse entries once the batch is full or after
 * get() has been called. get() disables the list and hands over the live map, so producers must
 * stop adding before a consumer drains it.
 */
package jeus.sessionmanager.servlet.impl.distributed.replication;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import jeus.sessionmanager.servlet.impl.distributed.session.JeusDistributableWebSession;
import jeus.sessionmanager.servlet.impl.distributed.session.MemoryReplicateSession;
import jeus.sessionmanager.servlet.spi.session.WebSession;

public class DistributedBackupList {
    /**
     * Once false it never returns to true, so a list accepts entries only until its first get().
     */
    private volatile boolean enable = true;
    /**
     * Raw map from session id to session object; it holds distributable sessions, WebSessions, or
     * MemoryReplicateSessions under their internal ids.
     */
    private Map backupData = new HashMap();
    /**
     * With the no-arg constructor this stays 0, so size() < 0 never holds and only the forced and
     * addBackupSession paths can store entries.
     */
    private int backupUnit;

    public DistributedBackupList() {
    }

    public DistributedBackupList(int backupUnit) {
        this.backupUnit = backupUnit;
    }

    public synchronized boolean add(JeusDistributableWebSession session) {
        if (enable && backupData.size() < backupUnit) {
            backupData.put(session.getId(), session);
            return true;
        }

        return false;
    }

    public synchronized boolean add(JeusDistributableWebSession session, boolean force) {
        if (force) {
            if (enable) {
                backupData.put(session.getId(), session);
                return true;
            } else
                return false;
        } else
            return add(session);
    }

    /**
     * Capacity is checked only before putAll, so a large map can overshoot. With backupUnit 10,
     * size 9 and 5 incoming sessions, the result is 14.
     */
    public synchronized boolean add(Map sessions) {
        if (enable && backupData.size() < backupUnit) {
            backupData.putAll(sessions);
            return true;
        }

        return false;
    }

    public synchronized boolean add(Set<Map.Entry<String, WebSession>> sessions) {
        if (enable && backupData.size() < backupUnit) {
            for (Map.Entry<String, WebSession> sessionEntry : sessions) {
                backupData.put(sessionEntry.getKey(), sessionEntry.getValue());
            }

            return true;
        }

        return false;
    }

    /**
     * Skips both the enable flag and the capacity limit, and always reports true.
     */
    public synchronized boolean addBackupSessions(Collection<MemoryReplicateSession> sessions) {
        for (MemoryReplicateSession backupSession : sessions) {
            backupData.put(backupSession.getInternalId(), backupSession);
        }
        return true;
    }

    public synchronized boolean addBackupSession(MemoryReplicateSession backupSession) {
        backupData.put(backupSession.getInternalId(), backupSession);
        return true;
    }


    private void disable() {
        enable = false;
    }

    /**
     * Disables further adds, then returns the backing map itself, not a copy;
     * DistributedBackupWork empties it while sending.
     */
    public synchronized Map get() {
        disable();
        return backupData;
    }
}
