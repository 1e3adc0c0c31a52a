/*
 * Sends backup copies of replicated sessions back to a named server in packets of bounded size.
 * The caller sets the target and the sessions with setBackupList, then runs the work. run asks the
 * remote engine whether the target is reachable in fail-back mode, and only then drives
 * processFailBack. processFailBack calls serializeSessions again and again; each call takes
 * sessions out of the shared working list, and each batch is wrapped in a FAIL_BACK_SESSION
 * packet. The working list is emptied before run returns, whether the target was unreachable, a
 * send failed or something threw.
 */
package jeus.sessionmanager.servlet.impl.distributed.replication;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import jeus.sessionmanager.message.JeusMessage_Session_Distributed;
import jeus.sessionmanager.servlet.JeusSessionManagerConstants;
import jeus.sessionmanager.servlet.impl.distributed.network.SCAddress;
import jeus.sessionmanager.servlet.impl.distributed.network.SessionNetworkConstants;
import jeus.sessionmanager.servlet.impl.distributed.network.packet.SessionPacket;
import jeus.sessionmanager.servlet.impl.distributed.remote.DynamicRemoteWebEngine;
import jeus.sessionmanager.servlet.impl.distributed.session.MemoryReplicateSession;
import jeus.util.ByteArray;
import jeus.util.logging.JeusLogger;

/**
 * Holds the state of a single run: setBackupList must be called before run, and threadName is only
 * set once run starts.
 */
class FailBackWork implements Runnable{

    private static final JeusLogger logger = JeusSessionManagerConstants.DISTRIBUTED_SESSION_LOGGER;

    /**
     * Working copy of the sessions to send. serializeSessions removes each session it sends or
     * drops, which is what lets the loop in processFailBack end once the list is empty.
     */
    private Collection<MemoryReplicateSession> replicateSessions;
    private DynamicRemoteWebEngine dynamicRemoteEngine;
    private SCAddress localId;
    private String targetServerName;
    private String threadName;
    /**
     * Upper bound on sessions per packet. With 250 sessions that all fit under the size limit and
     * a value of 100, the packets carry 100, 100 and 50 sessions.
     */
    private int maxFailBackSessionSize;

    FailBackWork(DynamicRemoteWebEngine dynamicRemoteEngine, SCAddress localId, int maxFailBackUnit) {
        this.dynamicRemoteEngine = dynamicRemoteEngine;
        this.localId = localId;
        this.maxFailBackSessionSize = maxFailBackUnit;
    }

    /**
     * Copies the collection into a new ArrayList, so removals during the send leave the caller's
     * collection unchanged. The copy keeps iteration order, and that order decides which sessions
     * go into each batch.
     */
    void setBackupList(String targetServerName, Collection<MemoryReplicateSession> backupSessions) {
        this.targetServerName = targetServerName;
        this.replicateSessions = new ArrayList<>(backupSessions);
    }

    @Override
    public void run() {
        // Captured here so that every log line of this work names the thread that runs it.
        this.threadName = Thread.currentThread().getName();

        try {
            // The reachability check gates all sending. When it returns false nothing is sent, but
            // the list is still cleared below.
            if (checkAndRegisterFailBack()) {
                processFailBack();
            }
        } catch (Throwable t) {
            if (logger.isLoggable(JeusMessage_Session_Distributed.FailBackThreadTerminate_3573_LEVEL)) {
                logger.log(JeusMessage_Session_Distributed.FailBackThreadTerminate_3573_LEVEL, JeusMessage_Session_Distributed.FailBackThreadTerminate_3573, this.threadName, t);
            }
        }

        // Releases the session references on the paths where processFailBack never reached its own
        // clear: an unreachable target or a thrown failure.
        if((this.replicateSessions != null) && !this.replicateSessions.isEmpty()) {
            this.replicateSessions.clear();
        }
    }

    private boolean checkAndRegisterFailBack() {
        // Asks the engine, in fail-back mode, whether the target can be reached under this session
        // manager's name.
        return dynamicRemoteEngine.checkServerIsReachable(this.targetServerName, localId.getSmName(), DynamicRemoteWebEngine.CHECK_MOD_FAIL_BACK);
    }

    private void processFailBack() {

        if (replicateSessions == null || replicateSessions.isEmpty()){
            return;
        }
        // Taken before the loop because the list shrinks as batches are built. It is the total
        // shown in the progress logs.
        int totalSize = replicateSessions.size();
        if (logger.isLoggable(JeusMessage_Session_Distributed.StartFailBack_3506_LEVEL)) {
            logger.log(JeusMessage_Session_Distributed.StartFailBack_3506_LEVEL, JeusMessage_Session_Distributed.StartFailBack_3506, new Object[]{this.threadName, targetServerName, String.valueOf(totalSize)});
        }
        int proceedSize = 0;
        boolean isSuccess = true;
        // Each pass over a non-empty list removes at least one session, so this loop always ends.
        while (replicateSessions.size() > 0) {
            List<ByteArray> serializedSessionList = new ArrayList<>();
            int serializeSessionCount = serializeSessions(this.replicateSessions, serializedSessionList);

            // A zero count only happens when every remaining session was dropped in this pass,
            // because the first session that passes the size check always fits. The list is then
            // empty, so continue ends the loop.
            if(serializeSessionCount == 0){
                continue;
            }

            SessionPacket sendPacket = SessionPacket.makeSessionPacket(SessionNetworkConstants.FAIL_BACK_SESSION, this.localId.getSmName(), serializedSessionList);
            // The flag carries the number of sessions. The body may hold several byte arrays for
            // each session.
            sendPacket.setFlag(serializeSessionCount);

            // The sessions in a failed batch were already removed from the list, so they are not
            // retried; the loop moves on to the next batch.
            if(dynamicRemoteEngine.sendFailBackupSessions(this.targetServerName, sendPacket) == 0) {
                if (logger.isLoggable(JeusMessage_Session_Distributed.FailBackSendingFailed_3572_LEVEL)) {
                    logger.log(JeusMessage_Session_Distributed.FailBackSendingFailed_3572_LEVEL, JeusMessage_Session_Distributed.FailBackSendingFailed_3572, new Object[]{this.threadName, targetServerName, serializeSessionCount});
                }
                isSuccess = false;
                continue;
            }

            proceedSize += serializeSessionCount;
            // Reset after every successful send, so the summary below depends only on how the last
            // batch went.
            isSuccess = true;
            if (logger.isLoggable(JeusMessage_Session_Distributed.FailBackProcessingInfo_3507_LEVEL)) {
                logger.log(JeusMessage_Session_Distributed.FailBackProcessingInfo_3507_LEVEL, JeusMessage_Session_Distributed.FailBackProcessingInfo_3507, new Object[]{this.threadName, targetServerName, serializeSessionCount, proceedSize, totalSize});
            }
        }

        if (isSuccess) {
            // No failure and zero sessions sent means every session was dropped while serializing,
            // for example because it had expired or was passivated.
            if (proceedSize == 0) {
                if (logger.isLoggable(JeusMessage_Session_Distributed.FailBackZeroCount_3513_LEVEL)) {
                    logger.log(JeusMessage_Session_Distributed.FailBackZeroCount_3513_LEVEL, JeusMessage_Session_Distributed.FailBackZeroCount_3513, new String[]{this.threadName, this.targetServerName});
                }
            } else {
                if (logger.isLoggable(JeusMessage_Session_Distributed.FailBackDone_3508_LEVEL)) {
                    logger.log(JeusMessage_Session_Distributed.FailBackDone_3508_LEVEL, JeusMessage_Session_Distributed.FailBackDone_3508, new String[]{ this.threadName, this.targetServerName, String.valueOf(proceedSize)});
                }
            }
        }
        replicateSessions.clear();
    }

    /**
     * Builds one batch from the front of the collection. It removes each session it drops or
     * accepts, appends the byte arrays of accepted sessions to byteArrayList, and returns the
     * number accepted. A session that would push the running total past MAX_BACKUP_BODY_SIZE stays
     * in the collection and is serialized again in the next pass.
     */
    private int serializeSessions(Collection<MemoryReplicateSession> sessions, List<ByteArray> byteArrayList){

        int sessionCount = 0;
        int totalMessageCount = 0;
        int messageCount;
        // Size of the collection before this pass; it is reported only in the buffer-full log.
        int batchCount = sessions.size();
        Iterator iterator = sessions.iterator();
        while (iterator.hasNext()) {
            Object obj = iterator.next();
            // The raw iterator yields Object, so any entry of another type is dropped rather than
            // cast.
            if(!(obj instanceof MemoryReplicateSession)) {
                iterator.remove();
                continue;
            }

            MemoryReplicateSession memoryReplicateSession = (MemoryReplicateSession) obj;
            // Expired sessions are dropped without a log entry.
            if(memoryReplicateSession.isExpired()) {
                iterator.remove();
                continue;
            }

            // Passivated sessions are dropped and logged instead of being sent back.
            if(memoryReplicateSession.isFilePassivated()) {
                iterator.remove();
                if (logger.isLoggable(JeusMessage_Session_Distributed.IgnoreFailBackPassivated_3301_LEVEL)) {
                    logger.log(JeusMessage_Session_Distributed.IgnoreFailBackPassivated_3301_LEVEL, JeusMessage_Session_Distributed.IgnoreFailBackPassivated_3301, new String[] {this.threadName, memoryReplicateSession.getInternalId()});
                }
                continue;
            }

            // Each session is written into its own list first, so a session rejected below adds
            // nothing to the batch.
            List<ByteArray> thisSessionByteArrayList = new ArrayList<>();
            try {
                messageCount = serialize(memoryReplicateSession, thisSessionByteArrayList);
                // A zero count from writeSession means there is nothing to send, and the session
                // is dropped.
                if(messageCount == 0){
                    iterator.remove();
                    continue;
                }
            } catch (IllegalStateException ise) {
                if (logger.isLoggable(JeusMessage_Session_Distributed.BackupSessionAlreadyDestroyed_3372_LEVEL)) {
                    logger.log(JeusMessage_Session_Distributed.BackupSessionAlreadyDestroyed_3372_LEVEL, JeusMessage_Session_Distributed.BackupSessionAlreadyDestroyed_3372, memoryReplicateSession.getInternalId(), ise);
                }
                iterator.remove();
                continue;
            } catch (Exception e) {
                if (logger.isLoggable(JeusMessage_Session_Distributed.BackupSessionSerializeFailed_2785_LEVEL)) {
                    logger.log(JeusMessage_Session_Distributed.BackupSessionSerializeFailed_2785_LEVEL, JeusMessage_Session_Distributed.BackupSessionSerializeFailed_2785, memoryReplicateSession.getInternalId(), e);
                }
                iterator.remove();
                continue;
            }

            // A session over the limit on its own could never fit into any packet. It is dropped
            // so it cannot hold up every later batch.
            if (messageCount > JeusSessionManagerConstants.MAX_BACKUP_BODY_SIZE) {
                if (logger.isLoggable(JeusMessage_Session_Distributed.SessionSizeIsTooBig_3187_LEVEL)) {
                    logger.log(JeusMessage_Session_Distributed.SessionSizeIsTooBig_3187_LEVEL, JeusMessage_Session_Distributed.SessionSizeIsTooBig_3187, new String[]{memoryReplicateSession.getInternalId(), String.valueOf(JeusSessionManagerConstants.MAX_BACKUP_BODY_SIZE), String.valueOf(messageCount)});
                }
                iterator.remove();
                continue;
            }

            totalMessageCount += messageCount;

            // With a limit of 10 and counts 4, 4, 4, the first two sessions are accepted at a
            // total of 8. The third brings the total to 12, so the loop breaks without removing
            // it, and that session heads the next batch.
            if(totalMessageCount > JeusSessionManagerConstants.MAX_BACKUP_BODY_SIZE) {
                if (logger.isLoggable(JeusMessage_Session_Distributed.BackupBufferFull_3114_LEVEL)) {
                    logger.log(JeusMessage_Session_Distributed.BackupBufferFull_3114_LEVEL, JeusMessage_Session_Distributed.BackupBufferFull_3114, new String[]{String.valueOf(JeusSessionManagerConstants.MAX_BACKUP_BODY_SIZE), String.valueOf(totalMessageCount), String.valueOf(batchCount), String.valueOf(sessionCount)});
                }
                break;
            }

            sessionCount++;
            byteArrayList.addAll(thisSessionByteArrayList);
            // Removing only after a session is accepted is what keeps an overflowing session
            // queued.
            iterator.remove();

            // Caps the batch by number of sessions as well as by size.
            if(sessionCount >= this.maxFailBackSessionSize) {
                break;
            }
        }
        return sessionCount;
    }

    /**
     * Returns the count from writeSession, which the caller compares with MAX_BACKUP_BODY_SIZE.
     * Exceptions reach serializeSessions unchanged.
     */
    private static int serialize(MemoryReplicateSession session, List<ByteArray> byteArrayList) throws Exception {
        try {
            return session.writeSession(byteArrayList);
        } catch (Exception e) {
            // The caller logs the failure and drops the session.
            throw e;
        }
    }
}
