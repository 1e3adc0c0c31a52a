package jeus.sessionmanager.servlet.impl.distributed.station;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import jeus.sessionmanager.message.JeusMessage_Session_Distributed;
import jeus.sessionmanager.servlet.JeusSessionManagerConstants;
import jeus.sessionmanager.servlet.config.DistributedSessionManagerConfig;
import jeus.sessionmanager.servlet.impl.distributed.session.MemoryReplicateSession;
import jeus.sessionmanager.servlet.impl.distributed.station.AdvancedLocalSessionStation.Candidates;
import jeus.sessionmanager.servlet.impl.distributed.station.AdvancedLocalSessionStation.PassivatedCopy;
import jeus.sessionmanager.servlet.impl.distributed.station.AdvancedLocalSessionStation.PassivationFiles;
import jeus.sessionmanager.servlet.impl.distributed.station.AdvancedLocalSessionStation.StoredFile;
import jeus.util.ByteArray;
import jeus.util.logging.JeusLogger;

/**
 * The backup copies this server holds for other servers' primaries.
 * <p>
 * Each copy is kept by internal id and grouped under the primary server that sent it last. A
 * passivated copy keeps its header in memory and its attributes in a file, and comes back when
 * it is asked for or merged into. The station also keeps, per downed server, the ids upgraded
 * from its copies to local primaries (the fail-back list).
 */
public class AdvancedBackupSessionStation {
    private static final JeusLogger logger = JeusSessionManagerConstants.DISTRIBUTED_SESSION_LOGGER;

    private final DistributedSessionManagerConfig config;

    /**
     * null when the manager has no file passivation, or its folder could not be made.
     */
    private final PassivationFiles files;

    private final Map<String, BackupCopy> copies = new ConcurrentHashMap<String, BackupCopy>();

    /**
     * Downed server to the ids upgraded from its copies, guarded by itself.
     */
    private final Map<String, LinkedHashSet<String>> upgradeLists = new HashMap<String, LinkedHashSet<String>>();

    public AdvancedBackupSessionStation(DistributedSessionManagerConfig config) {
        this.config = config;
        this.files = PassivationFiles.open(config, "backup");
    }

    /**
     * Drops every copy, with its file, and the fail-back lists.
     */
    public void clear() {
        List<BackupCopy> held = new ArrayList<BackupCopy>(copies.values());
        copies.clear();
        for (BackupCopy copy : held) {
            drop(copy);
        }
        synchronized (upgradeLists) {
            upgradeLists.clear();
        }
    }

    /**
     * The id is no longer an upgraded session to give back on fail-back.
     */
    public void revokeFailBackList(String internalId) {
        synchronized (upgradeLists) {
            for (LinkedHashSet<String> ids : upgradeLists.values()) {
                ids.remove(internalId);
            }
        }
    }

    /**
     * The copy of the id, read back from its file if it was passivated; with remove, it leaves the
     * station. null if there is none or its file cannot be read.
     */
    public MemoryReplicateSession getSession(String internalId, boolean remove) {
        BackupCopy copy = remove ? copies.remove(internalId) : copies.get(internalId);
        if (copy == null) {
            return null;
        }
        synchronized (copy) {
            if (copy.stored == null) {
                return copy.session;
            }
            try {
                load(copy);
                return copy.session;
            } catch (IOException e) {
                if (logger.isLoggable(JeusMessage_Session_Distributed.BackupPassivateFilesLoadFailed_2485_LEVEL)) {
                    logger.log(JeusMessage_Session_Distributed.BackupPassivateFilesLoadFailed_2485_LEVEL,
                            JeusMessage_Session_Distributed.BackupPassivateFilesLoadFailed_2485,
                            config.getSessionManagerName(), e);
                }
            }
        }
        copies.remove(internalId, copy);
        drop(copy);
        return null;
    }

    /**
     * Takes the copy of the id out for an upgrade to a local primary, as stored: a passivated copy
     * stays passivated and carries its file, which the local station takes over. The copy is
     * found by id; primaryServer names the group the caller took the id from.
     */
    public MemoryReplicateSession getSessionWithPassivation(String primaryServer, String internalId) {
        BackupCopy copy = copies.get(internalId);
        if (copy == null) {
            return null;
        }
        synchronized (copy) {
            if (!copies.remove(internalId, copy)) {
                return null;
            }
            if (copy.stored == null) {
                return copy.session;
            }
            PassivatedCopy handed = new PassivatedCopy(copy.session, copy.stored);
            copy.stored = null;
            return handed;
        }
    }

    /**
     * Stores or replaces the copy of the id under primaryServer.
     */
    public void addBackupSession(String primaryServer, String internalId, MemoryReplicateSession session) {
        store(primaryServer, internalId, session);
    }

    /**
     * Takes a batch of sessionCount serialized sessions off the front of the list. A session that
     * is no longer valid (an invalidated session comes as an expired copy) removes the copy held.
     * Under backup level "access" a session merges into the copy held, applying its attribute
     * puts and removals; otherwise, or when no copy is held, it is stored as the copy. A session
     * that cannot be read ends the batch.
     */
    public void addBackupSessions(int sessionCount, List<ByteArray> serializedSessionList, String fromServer) {
        boolean merge = config.getBackupLevelInt() == DistributedSessionManagerConfig.BACKUP_LEVEL_ACCESS;
        int received = 0;
        for (int i = 0; i < sessionCount; i++) {
            try {
                String internalId = MemoryReplicateSession.readUpdateSessionId(serializedSessionList);
                MemoryReplicateSession header = new MemoryReplicateSession();
                header.readSessionHeader(serializedSessionList.get(0));
                if (!header.validate()) {
                    // read only to take the session off the list
                    MemoryReplicateSession.getMemoryReplicateSession(serializedSessionList);
                    removeInvalid(internalId, null);
                } else if (!merge || !mergeInto(internalId, serializedSessionList, fromServer)) {
                    store(fromServer, internalId, MemoryReplicateSession.getMemoryReplicateSession(serializedSessionList));
                }
                received++;
                if (logger.isLoggable(JeusMessage_Session_Distributed.BackupSessionReceived_3111_LEVEL)) {
                    logger.log(JeusMessage_Session_Distributed.BackupSessionReceived_3111_LEVEL,
                            JeusMessage_Session_Distributed.BackupSessionReceived_3111, internalId);
                }
            } catch (Exception e) {
                if (logger.isLoggable(JeusMessage_Session_Distributed.BackupSessionFailedByReadFail_3373_LEVEL)) {
                    logger.log(JeusMessage_Session_Distributed.BackupSessionFailedByReadFail_3373_LEVEL,
                            JeusMessage_Session_Distributed.BackupSessionFailedByReadFail_3373,
                            new Object[] { config.getServerName(), fromServer }, e);
                }
                break;
            }
        }
        if (logger.isLoggable(JeusMessage_Session_Distributed.ReceiveBackupSession_3103_LEVEL)) {
            logger.log(JeusMessage_Session_Distributed.ReceiveBackupSession_3103_LEVEL,
                    JeusMessage_Session_Distributed.ReceiveBackupSession_3103,
                    new Object[] { fromServer, String.valueOf(received) });
        }
    }

    /**
     * @return true if the id is on a fail-back list
     */
    public boolean isSessionUpgraded(String internalId) {
        synchronized (upgradeLists) {
            for (LinkedHashSet<String> ids : upgradeLists.values()) {
                if (ids.contains(internalId)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Drops the copy of the id and its file.
     */
    public void removeSession(String internalId) {
        BackupCopy copy = copies.remove(internalId);
        if (copy != null) {
            drop(copy);
        }
    }

    /**
     * With timeMin null, removes the copies that are no longer valid, then passivates copies by
     * timeout, count threshold and memory threshold. With a number, removes the copies idle for
     * that many minutes or more.
     */
    public void scavenge(Integer timeMin) {
        String managerName = config.getSessionManagerName();
        int total = copies.size();
        int invalid = 0;
        for (Map.Entry<String, BackupCopy> entry : copies.entrySet()) {
            BackupCopy copy = entry.getValue();
            boolean valid = timeMin == null ? copy.session.validate() : copy.session.validate(timeMin * 60);
            if (!valid && removeInvalid(entry.getKey(), copy)) {
                invalid++;
            }
        }
        if (timeMin == null && files != null) {
            passivateCopies();
        }

        int passivated = getPassivatedSessionCount();
        Object[] args = new Object[] { managerName, String.valueOf(total), String.valueOf(total - invalid),
                String.valueOf(invalid), String.valueOf(getActiveSessionCount()), String.valueOf(passivated) };
        if (invalid > 0 || passivated > 0) {
            if (logger.isLoggable(JeusMessage_Session_Distributed.BackupSessionScavenged_1503_LEVEL)) {
                logger.log(JeusMessage_Session_Distributed.BackupSessionScavenged_1503_LEVEL,
                        JeusMessage_Session_Distributed.BackupSessionScavenged_1503, args);
            }
        } else {
            logger.log(Level.FINE, JeusMessage_Session_Distributed.BackupSessionScavenged_1503, args);
        }
    }

    /**
     * Copies held in memory.
     */
    public int getActiveSessionCount() {
        int active = 0;
        for (BackupCopy copy : copies.values()) {
            if (copy.stored == null) {
                active++;
            }
        }
        return active;
    }

    /**
     * Copies passivated to files.
     */
    public int getPassivatedSessionCount() {
        int passivated = 0;
        for (BackupCopy copy : copies.values()) {
            if (copy.stored != null) {
                passivated++;
            }
        }
        return passivated;
    }

    /**
     * The copies held for the primary, as stored (passivated ones included); a new list, never
     * null.
     */
    public Collection<MemoryReplicateSession> getSessionFromServer(String primaryServer) {
        List<MemoryReplicateSession> sessions = new ArrayList<MemoryReplicateSession>();
        for (BackupCopy copy : copies.values()) {
            if (copy.primaryServer.equals(primaryServer)) {
                sessions.add(copy.session);
            }
        }
        return sessions;
    }

    /**
     * The ids upgraded from the copies of the downed server; a new list, never null.
     */
    public ArrayList<String> getUpgradeSessionListFromServer(String downedServer) {
        synchronized (upgradeLists) {
            LinkedHashSet<String> ids = upgradeLists.get(downedServer);
            return ids == null ? new ArrayList<String>() : new ArrayList<String>(ids);
        }
    }

    public void addUpgradeSessionListFromServer(String downedServer, ArrayList<String> internalIds) {
        synchronized (upgradeLists) {
            LinkedHashSet<String> ids = upgradeLists.get(downedServer);
            if (ids == null) {
                ids = new LinkedHashSet<String>();
                upgradeLists.put(downedServer, ids);
            }
            ids.addAll(internalIds);
        }
    }

    public void removeUpgradeSessionListFromServer(String downedServer) {
        synchronized (upgradeLists) {
            upgradeLists.remove(downedServer);
        }
    }

    /**
     * Keeps a local session given back on fail-back as the copy held for targetServer.
     */
    public void backupLocalSession(String targetServer, String internalId, MemoryReplicateSession session) {
        if (session != null) {
            store(targetServer, internalId, session);
        }
    }

    /**
     * The primary servers this station holds copies for.
     */
    public List<String> getBackupServerList() {
        LinkedHashSet<String> servers = new LinkedHashSet<String>();
        for (BackupCopy copy : copies.values()) {
            servers.add(copy.primaryServer);
        }
        return new ArrayList<String>(servers);
    }

    /**
     * Drops every copy held for the primary, with its file. The copies themselves are left as
     * they are, since a fail-back or handover may still be sending them.
     */
    public void clearServerBackup(String primaryServer) {
        for (Map.Entry<String, BackupCopy> entry : copies.entrySet()) {
            BackupCopy copy = entry.getValue();
            if (copy.primaryServer.equals(primaryServer) && copies.remove(entry.getKey(), copy)) {
                drop(copy);
            }
        }
    }

    /**
     * The ids of the copies held for the primary; a new list.
     */
    public Collection<String> getSessionIdFromServer(String primaryServer) {
        List<String> ids = new ArrayList<String>();
        for (Map.Entry<String, BackupCopy> entry : copies.entrySet()) {
            if (entry.getValue().primaryServer.equals(primaryServer)) {
                ids.add(entry.getKey());
            }
        }
        return ids;
    }

    /**
     * Removes and destroys the copy of the id, with its file; with notify, the destruction is
     * logged.
     */
    public void destroy(String primaryServer, String internalId, boolean notify) {
        BackupCopy copy = copies.remove(internalId);
        if (copy == null) {
            return;
        }
        drop(copy);
        copy.session.destroy();
        if (notify && logger.isLoggable(JeusMessage_Session_Distributed.BackupSessionDestroyed_3303_LEVEL)) {
            logger.log(JeusMessage_Session_Distributed.BackupSessionDestroyed_3303_LEVEL,
                    JeusMessage_Session_Distributed.BackupSessionDestroyed_3303,
                    new Object[] { config.getServerName(), internalId });
        }
    }

    /**
     * A copy stored for a primary also means the id is no longer an upgraded local session here.
     */
    private void store(String primaryServer, String internalId, MemoryReplicateSession session) {
        BackupCopy held = copies.get(internalId);
        if (held != null && held.session == session) {
            held.primaryServer = primaryServer;
        } else {
            BackupCopy previous = copies.put(internalId, new BackupCopy(primaryServer, session));
            if (previous != null && previous.session != session) {
                drop(previous);
            }
        }
        revokeFailBackList(internalId);
    }

    /**
     * Merges the session at the front of the list into the copy held, bringing a passivated copy
     * back first.
     *
     * @return false, with the list untouched, when no usable copy is held
     * @throws Exception if the session cannot be read; the copy held is then dropped
     */
    private boolean mergeInto(String internalId, List<ByteArray> serializedSessionList, String fromServer) throws Exception {
        BackupCopy held = copies.get(internalId);
        if (held == null) {
            return false;
        }
        synchronized (held) {
            if (copies.get(internalId) != held) {
                return false;
            }
            if (held.stored != null) {
                try {
                    load(held);
                } catch (IOException e) {
                    if (logger.isLoggable(JeusMessage_Session_Distributed.BackupPassivateFilesLoadFailed_2485_LEVEL)) {
                        logger.log(JeusMessage_Session_Distributed.BackupPassivateFilesLoadFailed_2485_LEVEL,
                                JeusMessage_Session_Distributed.BackupPassivateFilesLoadFailed_2485,
                                config.getSessionManagerName(), e);
                    }
                    return false;
                }
            }
            try {
                held.session.readSession(serializedSessionList);
            } catch (Exception e) {
                copies.remove(internalId, held);
                drop(held);
                throw e;
            }
            held.primaryServer = fromServer;
        }
        revokeFailBackList(internalId);
        return true;
    }

    /**
     * Removes the copy of the id (only if it is still the given one, when one is given) and
     * destroys it.
     */
    private boolean removeInvalid(String internalId, BackupCopy expected) {
        BackupCopy copy;
        if (expected == null) {
            copy = copies.remove(internalId);
        } else {
            copy = copies.remove(internalId, expected) ? expected : null;
        }
        if (copy == null) {
            return false;
        }
        drop(copy);
        copy.session.destroy();
        if (logger.isLoggable(JeusMessage_Session_Distributed.RemoveInvalidBackupSession_1315_LEVEL)) {
            logger.log(JeusMessage_Session_Distributed.RemoveInvalidBackupSession_1315_LEVEL,
                    JeusMessage_Session_Distributed.RemoveInvalidBackupSession_1315, internalId);
        }
        return true;
    }

    /**
     * Passivates copies by the same rules as the local station's sessions.
     */
    private void passivateCopies() {
        PassivationFiles.passivateByRules(config, new Candidates<Map.Entry<String, BackupCopy>>() {
            public List<Map.Entry<String, BackupCopy>> inMemory() {
                List<Map.Entry<String, BackupCopy>> inMemory = new ArrayList<Map.Entry<String, BackupCopy>>();
                for (Map.Entry<String, BackupCopy> entry : copies.entrySet()) {
                    if (entry.getValue().stored == null) {
                        inMemory.add(entry);
                    }
                }
                return inMemory;
            }

            public long getLastAccessedTime(Map.Entry<String, BackupCopy> entry) {
                return entry.getValue().session.getLastAccessedTime();
            }

            public boolean passivate(Map.Entry<String, BackupCopy> entry, long now, long idleMillis) {
                return AdvancedBackupSessionStation.this.passivate(entry.getKey(), entry.getValue(), now, idleMillis);
            }
        }, new Level[] { JeusMessage_Session_Distributed.BackupSessionPassivateByTimeout_1510_LEVEL,
                JeusMessage_Session_Distributed.BackupSessionPassivateByCount_1505_LEVEL,
                JeusMessage_Session_Distributed.BackupSessionPassivateByMemory_1507_LEVEL },
                new int[] { JeusMessage_Session_Distributed.BackupSessionPassivateByTimeout_1510,
                        JeusMessage_Session_Distributed.BackupSessionPassivateByCount_1505,
                        JeusMessage_Session_Distributed.BackupSessionPassivateByMemory_1507 });
    }

    /**
     * Writes the attributes of a copy idle longer than idleMillis to a file and drops them from
     * memory.
     */
    private boolean passivate(String internalId, BackupCopy copy, long now, long idleMillis) {
        synchronized (copy) {
            if (copies.get(internalId) != copy || copy.stored != null) {
                return false;
            }
            if (!copy.session.checkPassivation(now, idleMillis)) {
                return false;
            }
            List<ByteArray> serialized = new ArrayList<ByteArray>();
            int length = copy.session.writeSessionAttribute(serialized);
            if (logger.isLoggable(JeusMessage_Session_Distributed.SerializeForPassivate_2403_LEVEL)) {
                logger.log(JeusMessage_Session_Distributed.SerializeForPassivate_2403_LEVEL,
                        JeusMessage_Session_Distributed.SerializeForPassivate_2403,
                        new Object[] { internalId, String.valueOf(copy.session.validate()), String.valueOf(length) });
            }
            try {
                copy.stored = files.write(internalId, serialized);
            } catch (IOException e) {
                if (logger.isLoggable(JeusMessage_Session_Distributed.PassivateFilesStoreFailed_2482_LEVEL)) {
                    logger.log(JeusMessage_Session_Distributed.PassivateFilesStoreFailed_2482_LEVEL,
                            JeusMessage_Session_Distributed.PassivateFilesStoreFailed_2482, e);
                }
                return false;
            }
            copy.session.setFilePassivated(true);
            if (logger.isLoggable(JeusMessage_Session_Distributed.BackupSessionPassivated_3302_LEVEL)) {
                logger.log(JeusMessage_Session_Distributed.BackupSessionPassivated_3302_LEVEL,
                        JeusMessage_Session_Distributed.BackupSessionPassivated_3302, internalId);
            }
            return true;
        }
    }

    /**
     * Reads a passivated copy back from its file and deletes the file. The caller holds the
     * copy's lock.
     */
    private void load(BackupCopy copy) throws IOException {
        StoredFile stored = copy.stored;
        stored.readInto(copy.session);
        copy.stored = null;
        deleteFile(copy, stored);
    }

    /**
     * Deletes the file of a copy leaving the station.
     */
    private void drop(BackupCopy copy) {
        synchronized (copy) {
            StoredFile stored = copy.stored;
            copy.stored = null;
            if (stored != null) {
                deleteFile(copy, stored);
            }
        }
    }

    private void deleteFile(BackupCopy copy, StoredFile stored) {
        if (!stored.delete() && logger.isLoggable(JeusMessage_Session_Distributed.RemoveBackupSessionFailed_3374_LEVEL)) {
            logger.log(JeusMessage_Session_Distributed.RemoveBackupSessionFailed_3374_LEVEL,
                    JeusMessage_Session_Distributed.RemoveBackupSessionFailed_3374,
                    new Object[] { config.getServerName(), copy.session.getInternalId() });
        }
    }

    /**
     * One copy: the session, the primary it was last sent by, and its file while passivated.
     */
    private static final class BackupCopy {
        private final MemoryReplicateSession session;
        private volatile String primaryServer;
        /** Changed under the copy's lock. */
        private volatile StoredFile stored;

        BackupCopy(String primaryServer, MemoryReplicateSession session) {
            this.primaryServer = primaryServer;
            this.session = session;
        }
    }
}
