/*
 * Runs as a worker that takes batches of sessions from a blocking queue and replicates them to
 * backup servers through a DynamicRemoteWebEngine. For each batch, serializeSessions cuts the
 * session map into chunks capped by MAX_BACKUP_BODY_SIZE, removing each handled session. Each
 * chunk is wrapped in a BACKUP_SESSION packet and sent to every reachable backup server still in
 * the batch's local list. sendNow bypasses the queue and sends a single session on the caller's
 * thread, retrying serialization. serialize resets a session's access-only tracking on every call,
 * so any later call serializes the session in full mode.
 */
package jeus.sessionmanager.servlet.impl.distributed.replication;

import static jeus.sessionmanager.message.JeusMessage_Session_Distributed.*;
import static jeus.sessionmanager.servlet.JeusSessionManagerConstants.MAX_BACKUP_BODY_SIZE;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;

import jeus.sessionmanager.servlet.JeusSessionManagerConstants;
import jeus.sessionmanager.servlet.impl.distributed.network.SCAddress;
import jeus.sessionmanager.servlet.impl.distributed.network.SessionNetworkConstants;
import jeus.sessionmanager.servlet.impl.distributed.network.packet.SessionPacket;
import jeus.sessionmanager.servlet.impl.distributed.remote.DynamicRemoteWebEngine;
import jeus.sessionmanager.servlet.impl.distributed.session.JeusDistributableWebSession;
import jeus.sessionmanager.servlet.session.JeusWebSession;
import jeus.util.ByteArray;
import jeus.util.logging.JeusLogger;

class DistributedBackupWork implements Runnable {
    private static final JeusLogger logger = JeusSessionManagerConstants.DISTRIBUTED_SESSION_LOGGER;
    /**
     * Maximum number of serialization attempts in serializeSession while serialize keeps returning
     * 0.
     */
    private static final int WRITE_LOCK_CRITICAL_COUNT = 10;

    /**
     * Shared with producers, which enqueue DistributedBackupList batches that this worker consumes
     * one at a time.
     */
    private final BlockingQueue<DistributedBackupList> backupSessionQueue;
    private DynamicRemoteWebEngine dynamicRemoteEngine;
    private SCAddress localId;
    private boolean isChecked;

    DistributedBackupWork(BlockingQueue<DistributedBackupList> queue, DynamicRemoteWebEngine dynamicRemoteEngine,
                          SCAddress localId) {
        this.backupSessionQueue = queue;
        this.dynamicRemoteEngine = dynamicRemoteEngine;
        this.localId = localId;
        this.isChecked = true;
    }

    public void run() {
        // Loops until interrupted; any other failure discards the pending batches and keeps the
        // worker alive.
        for (; ; ) {
            try {
                DistributedBackupList backupList = backupSessionQueue.take();
                processBackupLocalSessions(backupList);
            } catch (InterruptedException ine) {
                if (logger.isLoggable(BackupThreadInterrupt_3181_LEVEL))
                    logger.log(BackupThreadInterrupt_3181_LEVEL, BackupThreadInterrupt_3181,
                            Integer.valueOf(backupSessionQueue.size()));
                // On interrupt, queued batches are dropped unsent and the thread ends.
                backupSessionQueue.clear();
                return;
            } catch (Throwable t) {
                if (logger.isLoggable(BackupThreadException_3182_LEVEL))
                    logger.log(BackupThreadException_3182_LEVEL, BackupThreadException_3182,
                            Integer.valueOf(backupSessionQueue.size()), t);
                // Clears the backlog so the next take() starts fresh after the error.
                backupSessionQueue.clear();
            } // end catch
        } // end for()
    }

    private boolean checkConnection() {
        isChecked = dynamicRemoteEngine.checkingBackup(localId.getSmName(), false);
        return isChecked;
    }

    private boolean checkConnectionTo(String targetServer) {
        return dynamicRemoteEngine.checkServerIsReachable(targetServer, localId.getSmName(), DynamicRemoteWebEngine.CHECK_MOD_BACKUP);
    }

    boolean needToBackup() {
        return dynamicRemoteEngine.isBackupAlive();
    }

    /**
     * Runs the single-session path on the caller's thread without the queue; its boolean outcome
     * is discarded.
     */
    public void sendNow(JeusDistributableWebSession session) throws IOException {
        processBackupLocalSession(session);
    }

    private boolean processBackupLocalSessions(DistributedBackupList backupList) {
        // get() stops producers from adding to this list while its live map is drained below.
        Map backupData = backupList.get();

        if (backupData == null || backupData.isEmpty())
            return true;
        int totalSize = backupData.size();

        if (totalSize > 0 && logger.isLoggable(StartBackupSession_3113_LEVEL))
            logger.log(StartBackupSession_3113_LEVEL, StartBackupSession_3113,
                    new Object[]{dynamicRemoteEngine.getBackupServersName(), String.valueOf(totalSize)});

        // Copies the server list so that servers failing during this batch are dropped only
        // locally.
        List<String> backupServerList = new ArrayList<String>(dynamicRemoteEngine.getBackupServerList());
        Map<String, Integer> backupResults = new Hashtable<String, Integer>();

        // Each pass sends one size-bounded chunk. serializeSessions removes every session it
        // examines except one that overflowed the chunk, which stays for the next pass.
        while (backupData.size() > 0) {
            List<ByteArray> serializedSession = new ArrayList<ByteArray>();
            int serializedSessionCount = serializeSessions(backupData, serializedSession);
            // A zero count means every remaining session was dropped, because a chunk always
            // accepts at least its first surviving session. The map is then empty and the loop
            // ends.
            if (serializedSessionCount == 0) {
                // all sessions cannot copied
                // normally when the session was expired
                continue;
            } else {
                Iterator<String> backupServerListIterator = backupServerList.iterator();
                while (backupServerListIterator.hasNext()) {
                    String backupServer = backupServerListIterator.next();
                    // An unreachable server is skipped for this chunk but kept in the list for
                    // later chunks.
                    if (!checkConnectionTo(backupServer)) {
                        continue;
                    }

                    // Seeds the counter so the unboxing addition below never sees null.
                    if (backupResults.get(backupServer) == null) {
                        backupResults.put(backupServer, 0);
                    }

                    SessionPacket sendPacket = SessionPacket.makeSessionPacket(SessionNetworkConstants.BACKUP_SESSION, localId.getSmName(), serializedSession);
                    // The packet flag carries how many sessions the chunk holds.
                    sendPacket.setFlag(serializedSessionCount);
                    if (!dynamicRemoteEngine.backupSession(sendPacket, backupServer)) {
                        if (logger.isLoggable(SendingBackupFailed_3186_LEVEL))
                            logger.log(SendingBackupFailed_3186_LEVEL, SendingBackupFailed_3186,
                                    new String[]{backupServer, String.valueOf(serializedSessionCount)});
                        // A failed send removes the server for the rest of the batch; that chunk
                        // is not resent to it.
                        backupServerListIterator.remove();
                        continue;
                    } else {
                        // Accumulates the sessions each server received; chunks of 40 and 25 give
                        // 65.
                        Integer proceed = backupResults.remove(backupServer);
                        proceed = proceed + serializedSessionCount;
                        backupResults.put(backupServer, proceed);
                        if (totalSize > 1 && logger.isLoggable(BackupProcessingInfo_3104_LEVEL))
                            logger.log(BackupProcessingInfo_3104_LEVEL, BackupProcessingInfo_3104,
                                    new Object[]{localId.getSmName(), backupServer,
                                            String.valueOf(serializedSessionCount),
                                            String.valueOf(proceed), String.valueOf(totalSize)});
                    }
                }
            }
        }

        if (logger.isLoggable(BackupFailedByConcurrentAccess_3189_LEVEL)) {
            for (JeusWebSession notResolvedSession : (Collection<JeusWebSession>) backupData.values()) {
                logger.log(BackupFailedByConcurrentAccess_3189_LEVEL, BackupFailedByConcurrentAccess_3189,
                        new Object[]{notResolvedSession.getId(),
                                Integer.valueOf(notResolvedSession.getConcurrentAccessCount())});
            }
        }

        backupData.clear();

        // Returns true while at least one server survived, even if it received nothing, which is
        // logged. Returns false when every server failed or none were configured.
        if (!backupServerList.isEmpty()) {
            for (String backupServer : backupServerList) {
                Integer proceed = backupResults.get(backupServer);
                if (proceed == null || proceed == 0) {
                    if (logger.isLoggable(BackupZeroCount_3106_LEVEL))
                        logger.log(BackupZeroCount_3106_LEVEL, BackupZeroCount_3106, new Object[]{backupServer});
                } else {
                    if (logger.isLoggable(BackupProcessDone_3105_LEVEL))
                        logger.log(BackupProcessDone_3105_LEVEL, BackupProcessDone_3105,
                                new Object[]{localId.getSmName(), backupServer, String.valueOf(proceed)});
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Sends to the engine's default backup target with a flag of 1, unlike the batch path, which
     * names each server.
     */
    private boolean processBackupLocalSession(JeusDistributableWebSession session) {
        List<ByteArray> serializedSession = new ArrayList<ByteArray>();

        if (!serializeSession(session, serializedSession)) {
            return false;
        } else {
            SessionPacket sendPacket = SessionPacket.makeSessionPacket(SessionNetworkConstants.BACKUP_SESSION, localId.getSmName(), serializedSession);
            sendPacket.setFlag(1);
            if (!dynamicRemoteEngine.backupSession(sendPacket)) {
                if (logger.isLoggable(SendingBackupFailed_3186_LEVEL))
                    logger.log(SendingBackupFailed_3186_LEVEL, SendingBackupFailed_3186,
                            new String[]{dynamicRemoteEngine.getBackupServerName(), String.valueOf(1)});
                return false;
            }

            if (logger.isLoggable(UpdateSessionDone_3110_LEVEL))
                logger.log(UpdateSessionDone_3110_LEVEL, UpdateSessionDone_3110,
                        new Object[]{localId, dynamicRemoteEngine.getBackupServerName(), session.getId()});
            return true;
        }
    }

    /**
     * Returns how many sessions were packed into byteArrayList. If the limit were 100 and the
     * sessions measured 60, 30 and 20, the first two would be taken, for a total of 90. The third
     * pushes the total to 110, so it stays in the map and the count is 2.
     */
    private static int serializeSessions(Map sessions, List<ByteArray> byteArrayList) {
        int serializeCount;
        int sessionCount = 0;
        int totalSessionByteArraySize = 0;
        int batchCount = sessions.size();

        for (Iterator it = sessions.values().iterator(); it.hasNext(); ) {
            Object obj = it.next();
            JeusDistributableWebSession session;

            // Entries that are not distributable sessions cannot be serialized, so they are
            // removed.
            if (!(obj instanceof JeusDistributableWebSession)) {
                it.remove();
                continue;
            }

            session = (JeusDistributableWebSession) obj;


            if (session.isExpired()) {
                if (logger.isLoggable(BackupSessionAlreadyDestroyed_3372_LEVEL))
                    logger.log(BackupSessionAlreadyDestroyed_3372_LEVEL, BackupSessionAlreadyDestroyed_3372,
                            session.getId());
                it.remove();
                continue;
            }

            if (session.isMigrated()) {
                // 만일 migrateSession하고 있다면 그 session은 제거한다. (정상적인 경우이다. 즉 세션이 내가 갖고 있었을지라도 이미 남의 것이 되었다!)
                it.remove();
                continue;
            }

            List<ByteArray> thisSessionByteArrayList = new ArrayList<ByteArray>();
            try {
                serializeCount = serialize(session, thisSessionByteArrayList);
                // A zero result means nothing to send for this session, so it leaves the batch.
                if (serializeCount == 0) {
                    it.remove();
                    continue;
                }
            } catch (IllegalStateException ise) {
                if (logger.isLoggable(BackupSessionAlreadyDestroyed_3372_LEVEL))
                    logger.log(BackupSessionAlreadyDestroyed_3372_LEVEL, BackupSessionAlreadyDestroyed_3372,
                            session.getId(), ise);
                it.remove();
                continue;
            } catch (Exception e) {
                if (logger.isLoggable(BackupSessionSerializeFailed_2785_LEVEL))
                    logger.log(BackupSessionSerializeFailed_2785_LEVEL, BackupSessionSerializeFailed_2785,
                            session.getId(), e);
                it.remove();
                continue;
            }

            // A session larger than the whole limit could never fit any chunk, so it is dropped
            // for good.
            if (serializeCount > MAX_BACKUP_BODY_SIZE) {

                if (logger.isLoggable(SessionSizeIsTooBig_3187_LEVEL))
                    logger.log(SessionSizeIsTooBig_3187_LEVEL, SessionSizeIsTooBig_3187,
                            new String[]{session.getInternalId(), String.valueOf(MAX_BACKUP_BODY_SIZE), String.valueOf(serializeCount)});
                it.remove();
                continue;
            }
            if ((totalSessionByteArraySize += serializeCount) <= MAX_BACKUP_BODY_SIZE) {
                sessionCount++;
                byteArrayList.addAll(thisSessionByteArrayList);
            } else {
                // The overflowing session is already serialized and its access tracking reset, so
                // the next pass serializes it again in full mode.
                if (logger.isLoggable(BackupBufferFull_3114_LEVEL))
                    logger.log(BackupBufferFull_3114_LEVEL, BackupBufferFull_3114,
                            new String[]{String.valueOf(MAX_BACKUP_BODY_SIZE), String.valueOf(totalSessionByteArraySize),
                                    String.valueOf(batchCount), String.valueOf(sessionCount)});
                break;
            }
            // Only accepted sessions reach here; removing them prevents a resend on the next pass.
            it.remove();
        }

        return sessionCount;
    }

    /**
     * Retries up to WRITE_LOCK_CRITICAL_COUNT times while serialize returns 0. Any exception ends
     * the attempt at once, and an expired session is never tried.
     */
    private boolean serializeSession(JeusDistributableWebSession session, List<ByteArray> serializedSession) {
        if (session.isExpired()) {
            if (logger.isLoggable(BackupSessionAlreadyDestroyed_3372_LEVEL))
                logger.log(BackupSessionAlreadyDestroyed_3372_LEVEL, BackupSessionAlreadyDestroyed_3372,
                        session.getId());
            return false;
        }

        boolean result = false;
        // Attempts after the first run in full mode, because the first call already cleared
        // needUpdateOnlyAccess.
        for (int criticalCnt = 0; criticalCnt < WRITE_LOCK_CRITICAL_COUNT; criticalCnt++) {
            try {
                if (serialize(session, serializedSession) == 0)
                    continue;
            } catch (IllegalStateException ise) {
                if (logger.isLoggable(BackupSessionAlreadyDestroyed_3372_LEVEL))
                    logger.log(BackupSessionAlreadyDestroyed_3372_LEVEL, BackupSessionAlreadyDestroyed_3372,
                            session.getId(), ise);
                return false;
            } catch (Exception e) {
                if (logger.isLoggable(BackupSessionSerializeFailed_2785_LEVEL))
                    logger.log(BackupSessionSerializeFailed_2785_LEVEL, BackupSessionSerializeFailed_2785,
                            session.getId(), e);
                return false;
            }
            result = true;
            break;
        }

        // All attempts returned 0, which is logged as failure from concurrent access.
        if (!result) {
            if (logger.isLoggable(BackupFailedByConcurrentAccess_3189_LEVEL))
                logger.log(BackupFailedByConcurrentAccess_3189_LEVEL, BackupFailedByConcurrentAccess_3189,
                        new Object[]{localId.getServerName(), session.getId(),
                                Integer.valueOf(session.getConcurrentAccessCount())});
            return false;
        } else {
            return true;
        }
    }

    /**
     * Chooses access-only serialization when the session is flagged for it, and returns the size
     * value that callers compare with MAX_BACKUP_BODY_SIZE.
     */
    private static int serialize(JeusDistributableWebSession session, List<ByteArray> byteArrayList) throws Exception {
        int serializeCount = 0;
        try {
            if (session.needUpdateOnlyAccess()) {
                serializeCount = session.serializeSessionForReplication(byteArrayList, true);
            } else {
                serializeCount = session.serializeSessionForReplication(byteArrayList, false);
            }
        } finally {
            session.getAccessedAttributeSet().clear();
            session.setNeedUpdateOnlyAccess(false);
        }

        if (logger.isLoggable(BackupSessionSerialize_2701_LEVEL)) {
            logger.log(BackupSessionSerialize_2701_LEVEL,
                    BackupSessionSerialize_2701, new Object[]{session.getInternalId(), String.valueOf(serializeCount)});
        }
        return serializeCount;
    }
}
