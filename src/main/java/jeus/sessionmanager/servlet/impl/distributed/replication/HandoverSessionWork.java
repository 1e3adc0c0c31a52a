/*
 * Moves a map of sessions, holding both local web sessions and backup copies, to a named server in
 * HANDOVER_SESSION packets of bounded size, and signals a shared CountDownLatch when it is done.
 * The caller sets the target and the list with setDumpBackupList, then runs the work. run checks
 * reachability in handover mode; processBackupLocalSessions then asks serializeSessions for one
 * batch after another and sends each batch through the engine. serializeSessions removes entries
 * from the map returned by the list's get. The latch is counted down on every exit path, so a
 * thread waiting on several of these works is released even if one of them fails.
 */
package jeus.sessionmanager.servlet.impl.distributed.replication;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import jeus.sessionmanager.message.JeusMessage_Session_Distributed;
import jeus.sessionmanager.servlet.JeusSessionManagerConstants;
import jeus.sessionmanager.servlet.impl.distributed.network.SCAddress;
import jeus.sessionmanager.servlet.impl.distributed.network.SessionNetworkConstants;
import jeus.sessionmanager.servlet.impl.distributed.network.packet.SessionPacket;
import jeus.sessionmanager.servlet.impl.distributed.remote.DynamicRemoteWebEngine;
import jeus.sessionmanager.servlet.impl.distributed.session.JeusDistributableWebSession;
import jeus.sessionmanager.servlet.impl.distributed.session.MemoryReplicateSession;
import jeus.util.ByteArray;
import jeus.util.logging.JeusLogger;
import jeus.util.properties.JeusNetProperties;

/**
 * Hands over sessions to a target server in batches.
 */
public class HandoverSessionWork implements Runnable {
    private static final JeusLogger logger = JeusSessionManagerConstants.DISTRIBUTED_SESSION_LOGGER;

    /**
     * Per-packet limit, set to half the network message maximum and computed in long arithmetic; a
     * maximum of 1,000,000 gives 500,000.
     */
    private static final long MAX_BACKUP_BODY_SIZE = JeusNetProperties.MESSAGE_MAX_SIZE / 2L;

    /**
     * Maximum number of sessions placed in one packet.
     */
    private final int maxUnit;
    private DistributedBackupList spreadSessionList;
    private DynamicRemoteWebEngine dynamicRemoteEngine;
    private SCAddress localId;
    private String targetServerName;
    /**
     * Shared with whoever waits on these works; each run counts it down once.
     */
    private CountDownLatch countDownLatch;

    public HandoverSessionWork(DynamicRemoteWebEngine dynamicRemoteEngine, SCAddress localId, int maxUnit, CountDownLatch countDownLatch) {
        this.dynamicRemoteEngine = dynamicRemoteEngine;
        this.localId = localId;
        this.maxUnit = maxUnit;
        this.countDownLatch = countDownLatch;
    }

    /**
     * Must be called before run. The list is kept as given, so the handover consumes the map that
     * its get returns.
     */
    public void setDumpBackupList(String targetServerName, DistributedBackupList list) {
        this.targetServerName = targetServerName;
        this.spreadSessionList = list;
    }

    @Override
    public void run() {
        try {
            // When the target cannot be reached, nothing is sent and the map is left untouched;
            // only its size is logged.
            if (checkServer()) {
                processBackupLocalSessions(this.spreadSessionList);
            } else {
                if (logger.isLoggable(JeusMessage_Session_Distributed.HandoverThreadIgnoreByNetwork_4712_LEVEL)) {
                    logger.log(JeusMessage_Session_Distributed.HandoverThreadIgnoreByNetwork_4712_LEVEL, JeusMessage_Session_Distributed.HandoverThreadIgnoreByNetwork_4712, new String[]{this.targetServerName, String.valueOf(this.spreadSessionList.get().size())});
                }
            }
        } catch (Throwable t) {
            if (logger.isLoggable(JeusMessage_Session_Distributed.HandoverThreadTerminated_4774_LEVEL)) {
                logger.log(JeusMessage_Session_Distributed.HandoverThreadTerminated_4774_LEVEL, JeusMessage_Session_Distributed.HandoverThreadTerminated_4774, t);
            }
        } finally {
            // Runs in finally so that waiters are released after success, skip and failure alike.
            // The list reference is dropped afterwards.
            this.countDownLatch.countDown();
            this.spreadSessionList = null;
        }
    }

    private boolean checkServer() {
        return dynamicRemoteEngine.checkServerIsReachable(this.targetServerName, localId.getSmName(), DynamicRemoteWebEngine.CHECK_MOD_HANDOVER);
    }

    private void processBackupLocalSessions(DistributedBackupList backupList) {
        // A raw Map whose values may be local web sessions or backup copies; serializeSessions
        // handles each type in turn.
        Map backupData = backupList.get();
        if(backupData == null || backupData.isEmpty()){
            return;
        }
        // Fixed before the loop because the map shrinks; it is the total shown in the progress
        // logs.
        int totalSize = backupData.size();
        int proceedSize = 0;
        if(totalSize > 0 && logger.isLoggable(JeusMessage_Session_Distributed.HandoverThreadStarted_4711_LEVEL)) {
            logger.log(JeusMessage_Session_Distributed.HandoverThreadStarted_4711_LEVEL, JeusMessage_Session_Distributed.HandoverThreadStarted_4711, new Object[]{this.targetServerName, String.valueOf(totalSize)});
        }

        boolean isSuccess = true;
        // Each pass over a non-empty map removes at least one entry, because the first accepted
        // session always fits, so this loop ends.
        while (backupData.size() > 0) {
            List<ByteArray> serializedSessionList = new ArrayList<>();
            int serializeSessionCount = serializeSessions(backupData, serializedSessionList);

            SessionPacket sendPacket =  SessionPacket.makeSessionPacket(SessionNetworkConstants.HANDOVER_SESSION, localId.getSmName(), serializedSessionList);
            // The flag is the number of sessions in the packet, not the number of byte arrays.
            sendPacket.setFlag(serializeSessionCount);

            // A failed batch is already out of the map and is not resent.
            if (!dynamicRemoteEngine.sendSessionPacket(this.targetServerName, sendPacket)) {
                if (logger.isLoggable(JeusMessage_Session_Distributed.HandoverThreadSendingFailed_4771_LEVEL)) {
                    logger.log(JeusMessage_Session_Distributed.HandoverThreadSendingFailed_4771_LEVEL, JeusMessage_Session_Distributed.HandoverThreadSendingFailed_4771, new String[]{this.targetServerName, String.valueOf(serializeSessionCount)});
                }
                // Never set back to true, so a single failed batch suppresses the completion log.
                isSuccess = false;
                continue;
            }

            proceedSize += serializeSessionCount;

            if (logger.isLoggable(JeusMessage_Session_Distributed.HandoverSessionSendingProgress_4722_LEVEL)) {
                logger.log(JeusMessage_Session_Distributed.HandoverSessionSendingProgress_4722_LEVEL, JeusMessage_Session_Distributed.HandoverSessionSendingProgress_4722,
                        new Object[]{this.localId.getSmName(), this.targetServerName, String.valueOf(serializeSessionCount), String.valueOf(proceedSize), String.valueOf(totalSize)});
            }
        }

        if (isSuccess) {
            if (logger.isLoggable(JeusMessage_Session_Distributed.HandoverSessionSendingDone_4723_LEVEL)) {
                logger.log(JeusMessage_Session_Distributed.HandoverSessionSendingDone_4723_LEVEL, JeusMessage_Session_Distributed.HandoverSessionSendingDone_4723, new Object[]{this.targetServerName, String.valueOf(proceedSize)});
            }
        }

        backupData.clear();
    }

    /**
     * Builds one batch from the front of the map's values. It removes each entry it drops or
     * accepts through the values iterator, which removes that entry from the map. The byte arrays
     * of accepted sessions are appended to byteArrayList, and their number is returned. A session
     * that would push the running total past MAX_BACKUP_BODY_SIZE stays in the map and is
     * serialized again in the next pass.
     */
    private int serializeSessions(Map sessions, List<ByteArray> byteArrayList){

        int sessionCount = 0;
        int totalMessageCount = 0;
        int messageCount;
        String internalSessionId;
        List<ByteArray> thisSessionByteArrayList;
        // Map size before this pass; it is reported only in the buffer-full log.
        int batchCount = sessions.size();
        Iterator iterator = sessions.values().iterator();
        while (iterator.hasNext()) {
            Object obj = iterator.next();
            // Local web sessions and backup copies go through the same checks but different
            // serialization calls. Any other value is dropped.
            if (obj instanceof JeusDistributableWebSession) {
                JeusDistributableWebSession session = (JeusDistributableWebSession) obj;

                if(session.isExpired()) {
                    iterator.remove();
                    continue;
                }
                // Passivated sessions are dropped without a log entry.
                if(session.isFilePassivated()) {
                    iterator.remove();
                    continue;
                }

                thisSessionByteArrayList = new ArrayList<>();
                // Read before serializing so that the failure logs can still name the session.
                internalSessionId = session.getInternalId();
                try {
                    messageCount = serialize(session, thisSessionByteArrayList);
                    // A zero count means there is nothing to send, and the session is dropped.
                    if(messageCount == 0){
                        iterator.remove();
                        continue;
                    }
                } catch (IllegalStateException ise) {
                    if (logger.isLoggable(JeusMessage_Session_Distributed.BackupSessionAlreadyDestroyed_3372_LEVEL)) {
                        logger.log(JeusMessage_Session_Distributed.BackupSessionAlreadyDestroyed_3372_LEVEL, JeusMessage_Session_Distributed.BackupSessionAlreadyDestroyed_3372, internalSessionId, ise);
                    }
                    iterator.remove();
                    continue;
                } catch (Exception e) {
                    if (logger.isLoggable(JeusMessage_Session_Distributed.BackupSessionSerializeFailed_2785_LEVEL)) {
                        logger.log(JeusMessage_Session_Distributed.BackupSessionSerializeFailed_2785_LEVEL, JeusMessage_Session_Distributed.BackupSessionSerializeFailed_2785, internalSessionId, e);
                    }
                    iterator.remove();
                    continue;
                }

            } else if (obj instanceof MemoryReplicateSession) {
                MemoryReplicateSession backupSession = (MemoryReplicateSession) obj;

                if(backupSession.isExpired()) {
                    iterator.remove();
                    continue;
                }

                // Same rule as for local sessions: passivated backup copies are dropped silently.
                if(backupSession.isFilePassivated()) {
                    iterator.remove();
                    continue;
                }

                thisSessionByteArrayList = new ArrayList<>();
                internalSessionId = backupSession.getInternalId();
                try {
                    messageCount = serialize(backupSession, thisSessionByteArrayList);
                    if(messageCount == 0){
                        iterator.remove();
                        continue;
                    }
                } catch (IllegalStateException ise) {
                    if (logger.isLoggable(JeusMessage_Session_Distributed.BackupSessionAlreadyDestroyed_3372_LEVEL)) {
                        logger.log(JeusMessage_Session_Distributed.BackupSessionAlreadyDestroyed_3372_LEVEL, JeusMessage_Session_Distributed.BackupSessionAlreadyDestroyed_3372, internalSessionId, ise);
                    }
                    iterator.remove();
                    continue;
                } catch (Exception e) {
                    if (logger.isLoggable(JeusMessage_Session_Distributed.BackupSessionSerializeFailed_2785_LEVEL)) {
                        logger.log(JeusMessage_Session_Distributed.BackupSessionSerializeFailed_2785_LEVEL, JeusMessage_Session_Distributed.BackupSessionSerializeFailed_2785, internalSessionId, e);
                    }
                    iterator.remove();
                    continue;
                }
            } else {
                // Values of any other type are discarded so that they do not stay in the map.
                iterator.remove();
                continue;
            }

            // Both typed branches assign messageCount before this point, and the else branch never
            // reaches it. A session that alone exceeds the limit can never fit a packet, so it is
            // dropped.
            if (messageCount > MAX_BACKUP_BODY_SIZE) {
                if (logger.isLoggable(JeusMessage_Session_Distributed.SessionSizeIsTooBig_3187_LEVEL)) {
                    logger.log(JeusMessage_Session_Distributed.SessionSizeIsTooBig_3187_LEVEL, JeusMessage_Session_Distributed.SessionSizeIsTooBig_3187, new String[]{internalSessionId, String.valueOf(MAX_BACKUP_BODY_SIZE), String.valueOf(messageCount)});
                }
                iterator.remove();
                continue;
            }

            totalMessageCount += messageCount;

            // With a limit of 10 and counts 6 then 5, the first session is accepted. The second
            // brings the total to 11, so the loop breaks without removing it, and it starts the
            // next batch.
            if(totalMessageCount > MAX_BACKUP_BODY_SIZE) {
                if (logger.isLoggable(JeusMessage_Session_Distributed.BackupBufferFull_3114_LEVEL)) {
                    logger.log(JeusMessage_Session_Distributed.BackupBufferFull_3114_LEVEL, JeusMessage_Session_Distributed.BackupBufferFull_3114, new String[]{String.valueOf(MAX_BACKUP_BODY_SIZE), String.valueOf(totalMessageCount), String.valueOf(batchCount), String.valueOf(sessionCount)});
                }
                break;
            }

            sessionCount++;
            byteArrayList.addAll(thisSessionByteArrayList);
            // Removing only after a session is accepted is what keeps an overflowing entry in the
            // map.
            iterator.remove();

            // With maxUnit at 50 and 120 small sessions, the batches hold 50, 50 and 20 sessions.
            if(sessionCount >= this.maxUnit) {
                break;
            }
        }
        return sessionCount;
    }


    /**
     * Serializes a local web session, passing false as the second argument, and logs the count
     * returned. The caller compares that count with the size limit.
     */
    private static int serialize(JeusDistributableWebSession session, List<ByteArray> byteArrayList) throws Exception {
        int serializeCount = session.serializeSessionForReplication(byteArrayList, false);
        if (logger.isLoggable(JeusMessage_Session_Distributed.BackupSessionSerialize_2701_LEVEL)) {
            logger.log(JeusMessage_Session_Distributed.BackupSessionSerialize_2701_LEVEL, JeusMessage_Session_Distributed.BackupSessionSerialize_2701,new Object[]{session.getInternalId(), String.valueOf(serializeCount)});
        }
        return serializeCount;
    }

    /**
     * The same for backup copies, through writeSession. Exceptions go to serializeSessions, which
     * logs them and drops the session.
     */
    private static int serialize(MemoryReplicateSession session, List<ByteArray> byteArrayList) throws Exception {
        int serializeCount = session.writeSession(byteArrayList);
        if (logger.isLoggable(JeusMessage_Session_Distributed.BackupSessionSerialize_2701_LEVEL)) {
            logger.log(JeusMessage_Session_Distributed.BackupSessionSerialize_2701_LEVEL, JeusMessage_Session_Distributed.BackupSessionSerialize_2701,new Object[]{session.getInternalId(), String.valueOf(serializeCount)});
        }
        return serializeCount;
    }
}
