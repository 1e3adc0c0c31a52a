/*
 * Sends every session held in a DistributedBackupList to a set of backup servers in size-limited
 * batches, as a Runnable. run hands the list to processBackupLocalSessions, which repeatedly calls
 * serializeSessions to drain one batch out of the shared map. Each batch is wrapped in a single
 * BACKUP_SESSION packet and sent to each target server that passes the reachability check. A
 * server whose send fails is dropped from targetServerList for the rest of the dump, and
 * per-server sent counts are logged at the end. setDumpBackupList must be called before run, and
 * run clears it afterwards.
 */
package jeus.sessionmanager.servlet.impl.distributed.replication;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jeus.sessionmanager.message.JeusMessage_Session_Distributed;
import jeus.sessionmanager.servlet.JeusSessionManagerConstants;
import jeus.sessionmanager.servlet.config.DistributedSessionManagerConfig;
import jeus.sessionmanager.servlet.impl.distributed.network.SCAddress;
import jeus.sessionmanager.servlet.impl.distributed.network.SessionNetworkConstants;
import jeus.sessionmanager.servlet.impl.distributed.network.packet.SessionPacket;
import jeus.sessionmanager.servlet.impl.distributed.remote.DynamicRemoteWebEngine;
import jeus.sessionmanager.servlet.impl.distributed.session.JeusDistributableWebSession;
import jeus.sessionmanager.servlet.session.JeusWebSession;
import jeus.util.ByteArray;
import jeus.util.logging.JeusLogger;

class DumpBackupWork implements Runnable {
    private static final JeusLogger logger = JeusSessionManagerConstants.DISTRIBUTED_SESSION_LOGGER;
    /**
     * Source of the sessions to dump; set by setDumpBackupList before run and reset to null when
     * run finishes, so each dump needs a fresh set call.
     */
    private DistributedBackupList dumpBackupList;

    private DistributedSessionManagerConfig managerConfig;
    private DynamicRemoteWebEngine dynamicRemoteEngine;
    /**
     * Servers that receive the dump; an entry is removed while processBackupLocalSessions runs
     * when a send to that server fails.
     */
    private List<String> targetServerList;
    private SCAddress localId;

    DumpBackupWork(DynamicRemoteWebEngine dynamicRemoteEngine, SCAddress localId, DistributedSessionManagerConfig managerConfig) {
        this.dynamicRemoteEngine = dynamicRemoteEngine;
        this.localId = localId;
        this.managerConfig = managerConfig;
        // Without a target list the dump goes to this server's current backup servers.
        this.targetServerList = new ArrayList<String>(dynamicRemoteEngine.getBackupServerList());
    }

    DumpBackupWork(DynamicRemoteWebEngine dynamicRemoteEngine, SCAddress localId, DistributedSessionManagerConfig managerConfig, List<String> targetServerList) {
        this(dynamicRemoteEngine, localId, managerConfig);
        // Replaces the copy made by the other constructor with the caller's list object itself, so
        // servers removed after a failed send also disappear from the list the caller passed in.
        this.targetServerList = targetServerList;
    }

    void setDumpBackupList(DistributedBackupList list) {
        this.dumpBackupList = list;
    }

    /**
     * Any Throwable from the dump is logged rather than propagated, and the list reference is
     * cleared either way.
     */
    public void run() {
        try {
            processBackupLocalSessions(dumpBackupList);
        } catch (Throwable t) {
            if (logger.isLoggable(JeusMessage_Session_Distributed.DumpBackupThreadException_3183_LEVEL)) {
                logger.log(
                        JeusMessage_Session_Distributed.DumpBackupThreadException_3183_LEVEL,
                        JeusMessage_Session_Distributed.DumpBackupThreadException_3183, t);
            }
        }
        setDumpBackupList(null);
    }

    private boolean checkAndRegisterDumpBackup() {
        return dynamicRemoteEngine.checkingBackup(localId.getSmName(), true);
    }

    private boolean checkAndRegisterDumpBackup(String targetServer) {
        // Uses the engine's reachability check in dump-backup mode for one server; a false result
        // makes the caller skip that server for the current batch only.
        return dynamicRemoteEngine.checkServerIsReachable(targetServer, localId.getSmName(), DynamicRemoteWebEngine.CHECK_MOD_DUMP_BACKUP);
    }
    
    public boolean needToBackup() {
    	return dynamicRemoteEngine.isBackupAlive();
    }

    /**
     * Drains the backup map batch by batch. Each serializeSessions call removes at least one entry
     * from a non-empty map, because the first session it accepts is already known to fit under the
     * body limit, so the outer loop always ends with the map empty.
     */
    private void processBackupLocalSessions(DistributedBackupList backupList) {
        Map backupData = backupList.get();
        if (backupData == null || backupData.isEmpty()) {
            return;
        }

        int totalSize = backupData.size();
        // Number of sessions successfully sent, per backup server
        Map<String, Integer> backupResults = new Hashtable<String, Integer>();

        while (backupData.size() > 0) {
            List<ByteArray> serializedSessionList = new ArrayList<ByteArray>();

            // Entries are removed from backupData inside this call, whether serialized or
            // discarded; a session that would overflow the batch is left in place for the next
            // pass.
            int serializedSessionCount = serializeSessions(backupData, serializedSessionList);

            // A zero count means every entry visited was discarded; the map has still shrunk, so
            // looping again makes progress.
            if (serializedSessionCount == 0)
                continue;

            Iterator<String> backupServerListIterator = targetServerList.iterator();
            while (backupServerListIterator.hasNext()) {
                String backupServer = backupServerListIterator.next();
                // An unreachable server is skipped for this batch but stays in the list, so it is
                // checked again for the next batch and, if never reached, is reported with a zero
                // count.
                if (!checkAndRegisterDumpBackup(backupServer)) {
                    continue;
                }
                // The counter is created only once a server passes the check, so a null count at
                // the end means the server was never reached.
                if (backupResults.get(backupServer) == null)
                    backupResults.put(backupServer, 0);

                SessionPacket sendPacket = SessionPacket.makeSessionPacket(SessionNetworkConstants.BACKUP_SESSION, localId.getSmName(), serializedSessionList);
                // The flag carries the number of sessions in the packet, not the number of byte
                // arrays in serializedSessionList.
                sendPacket.setFlag(serializedSessionCount);

                if (!dynamicRemoteEngine.backupSession(sendPacket, backupServer)) {
                    if (logger.isLoggable(JeusMessage_Session_Distributed.SendingBackupFailed_3186_LEVEL)) {
                        logger.log(
                                JeusMessage_Session_Distributed.SendingBackupFailed_3186_LEVEL,
                                JeusMessage_Session_Distributed.SendingBackupFailed_3186,
                                new String[]{backupServer,
                                        String.valueOf(serializedSessionCount)});
                    }
                    // Removing through the iterator drops the server for all later batches and
                    // from the final report; example: targets [A, B], batches of 3 and 2 sessions,
                    // B fails on the first batch, so only A is reported, with 5.
                    backupServerListIterator.remove();
                    continue;
                }

                Integer proceed = backupResults.remove(backupServer);
                proceed += serializedSessionCount;
                backupResults.put(backupServer, proceed);

                // Per-batch progress is logged only when the map held more than one entry at the
                // start.
                if (totalSize > 1) {

                    if (logger.isLoggable(JeusMessage_Session_Distributed.BackupProcessingInfo_3104_LEVEL)) {
                        logger.log(
                                JeusMessage_Session_Distributed.BackupProcessingInfo_3104_LEVEL,
                                JeusMessage_Session_Distributed.BackupProcessingInfo_3104,
                                new Object[]{localId.getSmName(),
                                        backupServer,
                                        String.valueOf(serializedSessionCount),
                                        String.valueOf(proceed),
                                        String.valueOf(totalSize)});
                    }
                }
            }
        }

        if (logger.isLoggable(JeusMessage_Session_Distributed.BackupFailedByConcurrentAccess_3189_LEVEL)) {
            for (JeusWebSession notResolvedSession : (Collection<JeusWebSession>) backupData.values()) {
                logger.log(
                        JeusMessage_Session_Distributed.BackupFailedByConcurrentAccess_3189_LEVEL,
                        JeusMessage_Session_Distributed.BackupFailedByConcurrentAccess_3189,
                        new Object[]{notResolvedSession.getId(), notResolvedSession.getConcurrentAccessCount()});
            }
        }
        backupData.clear();

        // Only servers still in the list are reported: a null or zero count yields the zero-count
        // message, otherwise the total number of sessions delivered.
        if (!targetServerList.isEmpty()) {

            // Report the result per backup server
            for (String backupServer : targetServerList) {
                Integer proceed = backupResults.get(backupServer);
                if (proceed == null || proceed == 0) {
                    if (logger.isLoggable(JeusMessage_Session_Distributed.DumpBackupZeroCount_3108_LEVEL)) {
                        logger.log(
                                JeusMessage_Session_Distributed.DumpBackupZeroCount_3108_LEVEL,
                                JeusMessage_Session_Distributed.DumpBackupZeroCount_3108,
                                new Object[]{backupServer});
                    }
                } else {
                    if (logger.isLoggable(JeusMessage_Session_Distributed.DumpBackupDone_3107_LEVEL)) {
                        logger.log(
                                JeusMessage_Session_Distributed.DumpBackupDone_3107_LEVEL,
                                JeusMessage_Session_Distributed.DumpBackupDone_3107,
                                new Object[]{backupServer,
                                        String.valueOf(proceed)});
                    }
                }
            }
        }

    }

    /**
     * Moves one batch of sessions out of sessions into byteArrayList and returns how many sessions
     * it holds. Entries that are not distributable sessions, or are expired, file-passivated,
     * migrated, empty after serialization or fail to serialize, are removed and never sent.
     */
    private int serializeSessions(Map sessions, List<ByteArray> byteArrayList) {
        int sessionCount = 0;
        int totalMessageCount = 0;
        int messageCount = 0;
        int batchCount = sessions.size();
        Object obj = null;
        JeusDistributableWebSession session = null;
        Iterator it = sessions.values().iterator();

        while (it.hasNext()) {
            obj = it.next();

            if (!(obj instanceof JeusDistributableWebSession)) {
                it.remove();
                continue;
            }

            session = (JeusDistributableWebSession) obj;

            if (session.isExpired() || session.isFilePassivated()) {
                it.remove();
                continue;
            }

            if (session.isMigrated()) {
                it.remove();
                continue;
            }

            // Each session is serialized into its own list first, so a failure leaves no partial
            // bytes in the batch list.
            List<ByteArray> thisSessionByteArrayList = new ArrayList<ByteArray>();
            try {
                messageCount = serialize(session, thisSessionByteArrayList);
                if (messageCount == 0) {
                    it.remove();
                    continue;
                }
            } catch (IllegalStateException ise) {
                if (logger.isLoggable(JeusMessage_Session_Distributed.BackupSessionAlreadyDestroyed_3372_LEVEL)) {
                    logger
                            .log(
                                    JeusMessage_Session_Distributed.BackupSessionAlreadyDestroyed_3372_LEVEL,
                                    JeusMessage_Session_Distributed.BackupSessionAlreadyDestroyed_3372,
                                    session.getId(), ise);
                }
                it.remove();
                continue;
            } catch (Exception e) {
                if (logger.isLoggable(JeusMessage_Session_Distributed.BackupSessionSerializeFailed_2785_LEVEL)) {
                    logger.log(
                            JeusMessage_Session_Distributed.BackupSessionSerializeFailed_2785_LEVEL,
                            JeusMessage_Session_Distributed.BackupSessionSerializeFailed_2785,
                            session.getId(), e);
                }
                it.remove();
                continue;
            }

            // A single session whose serialized count alone exceeds MAX_BACKUP_BODY_SIZE can never
            // fit in any batch, so it is dropped rather than kept for the next pass.
            if (messageCount > JeusSessionManagerConstants.MAX_BACKUP_BODY_SIZE) {
                if (logger.isLoggable(JeusMessage_Session_Distributed.SessionSizeIsTooBig_3187_LEVEL)) {
                    logger.log(
                            JeusMessage_Session_Distributed.SessionSizeIsTooBig_3187_LEVEL,
                            JeusMessage_Session_Distributed.SessionSizeIsTooBig_3187,
                            new String[]{session.getInternalId(),
                                    String.valueOf(JeusSessionManagerConstants.MAX_BACKUP_BODY_SIZE),
                                    String.valueOf(messageCount)});
                }

                it.remove();
                continue;
            }

            // The running total decides batch size; example: with a limit of 100 and sessions
            // counting 40, 50 and 30, the first two give 90 and are added, the third makes 120, so
            // the loop stops and that session stays in the map.
            totalMessageCount += messageCount;
            if (totalMessageCount > JeusSessionManagerConstants.MAX_BACKUP_BODY_SIZE) {
                if (logger.isLoggable(JeusMessage_Session_Distributed.BackupBufferFull_3114_LEVEL)) {
                    logger
                            .log(
                                    JeusMessage_Session_Distributed.BackupBufferFull_3114_LEVEL,
                                    JeusMessage_Session_Distributed.BackupBufferFull_3114,
                                    new String[]{String.valueOf(JeusSessionManagerConstants.MAX_BACKUP_BODY_SIZE),
                                            String.valueOf(totalMessageCount),
                                            String.valueOf(batchCount),
                                            String.valueOf(sessionCount)});
                }
                // The session is not removed here, which is what leaves it for the next call.
                break;
            }

            sessionCount++;
            byteArrayList.addAll(thisSessionByteArrayList);
            it.remove();

            // A batch also ends once it holds the configured jeus.sessionmanager.dumpbackup.max
            // number of sessions; the property is read again after every accepted session.
            if (sessionCount >= managerConfig.getProperty("jeus.sessionmanager.dumpbackup.max", Integer.class).intValue()) {
                break;
            }
        }

        return sessionCount;
    }

    /**
     * Returns the count reported by serializeSessionForReplication, which the caller compares
     * against MAX_BACKUP_BODY_SIZE; zero makes the caller drop the session.
     */
    private static int serialize(JeusDistributableWebSession session, List<ByteArray> byteArrayList) throws Exception {
        int serializeCount = session.serializeSessionForReplication(byteArrayList, false);

        if (logger.isLoggable(JeusMessage_Session_Distributed.BackupSessionSerialize_2701_LEVEL)) {
            logger.log(
                    JeusMessage_Session_Distributed.BackupSessionSerialize_2701_LEVEL,
                    JeusMessage_Session_Distributed.BackupSessionSerialize_2701,
                    new Object[]{session.getInternalId(), String.valueOf(serializeCount)});
        }

        return serializeCount;
    }
}
