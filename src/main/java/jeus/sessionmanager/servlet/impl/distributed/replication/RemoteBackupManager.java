/*
 * Replicates this server's distributed web sessions to other servers. Routine backups enter
 * through backupToRemote: synchronous ones are sent at once through DistributedBackupWork, and the
 * rest are collected into batches. Those batches go on a bounded queue that is handed to the one
 * long-running backup thread running that work. Dump backup, fail-back and handover each build a
 * fresh batch and run it on a thread of their own or on the system pool; handover blocks until a
 * latch, sized to the number of other servers, reaches zero. The property
 * jeus.sessionmanager.prevent.backup turns off backupToRemote and both Set-based dump overloads.
 */
package jeus.sessionmanager.servlet.impl.distributed.replication;

import static jeus.sessionmanager.message.JeusMessage_Session_Distributed.*;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

import jeus.sessionmanager.servlet.JeusSessionManagerConstants;
import jeus.sessionmanager.servlet.config.DistributedSessionManagerConfig;
import jeus.sessionmanager.servlet.impl.distributed.JeusDistributedWebSessionManager;
import jeus.sessionmanager.servlet.impl.distributed.network.SCAddress;
import jeus.sessionmanager.servlet.impl.distributed.remote.DynamicRemoteWebEngine;
import jeus.sessionmanager.servlet.impl.distributed.session.JeusDistributableWebSession;
import jeus.sessionmanager.servlet.impl.distributed.session.MemoryReplicateSession;
import jeus.sessionmanager.servlet.spi.session.WebSession;
import jeus.util.ByteArray;
import jeus.util.logging.JeusLogger;
import jeus.util.pool.ManagedThreadPool;
import jeus.util.pool.ManagedThreadPoolFactory;

public class RemoteBackupManager {
    private static final JeusLogger logger = JeusSessionManagerConstants.DISTRIBUTED_SESSION_LOGGER;

    /**
     * Holds batches waiting for the backup thread, with capacity set by the backup queue size; the
     * same queue object is passed to DistributedBackupWork in the constructor.
     */
    private final BlockingQueue<DistributedBackupList> backupSessionQueue;

    private DistributedBackupWork distributedBackupWork;
    private DynamicRemoteWebEngine remoteEngine;
    private SCAddress localId;
    /**
     * The batch currently taking sessions; it is replaced only inside addBackupList, when its add
     * refuses a session.
     */
    private DistributedBackupList backupList;
    private Thread backupThread;
    /**
     * Scratch list used only when no backup is possible, so that a session can still be
     * serialized; it is cleared after every use.
     */
    private List<ByteArray> dummyArrayList;
    private DistributedSessionManagerConfig managerConfig;

    public RemoteBackupManager(SCAddress localId, DynamicRemoteWebEngine dynamicRemoteEngine, DistributedSessionManagerConfig managerConfig) {
        this.localId = localId;
        this.remoteEngine = dynamicRemoteEngine;

        this.managerConfig = managerConfig;
        this.backupSessionQueue = new LinkedBlockingQueue<DistributedBackupList>(managerConfig.getBackupQueueSize());
        this.distributedBackupWork = new DistributedBackupWork(backupSessionQueue, dynamicRemoteEngine, localId);
        this.dummyArrayList = new ArrayList<ByteArray>();

        this.backupList = new DistributedBackupList(managerConfig.getBackupUnitSize());
        this.backupList.get();

        // Starts the thread inside the constructor, so the queue and work must already be assigned
        // above this line.
        startUpBackupThread();
    }

    private void startUpBackupThread() {
        this.backupThread = new Thread(distributedBackupWork);
        this.backupThread.setName("distributed-session-backup-thread");
        this.backupThread.start();
    }

    /**
     * Clears the queue before interrupting, so pending batches are dropped rather than sent;
     * backupToRemote must not be called afterwards, because distributedBackupWork is then null.
     */
    public void destroy() {
        backupSessionQueue.clear();
        backupThread.interrupt();
        backupList = null;
        distributedBackupWork = null;
    }

    public void backupToRemote(JeusDistributableWebSession session, boolean synchronousSending) throws Exception {
        boolean preventBackup=managerConfig.getProperty("jeus.sessionmanager.prevent.backup",Boolean.class);
        if (preventBackup == false) {
        // When needToBackup holds, a synchronous request is sent on the caller's thread, and any
        // other request is batched.
        if (distributedBackupWork.needToBackup()) {
            if (synchronousSending) {
                distributedBackupWork.sendNow(session);
            } else {
                addBackupList(session);
            }
        } else {
            // With no backup possible, the session is still serialized, and only the count
            // returned is kept on the session; the bytes are discarded in finally and any failure
            // is swallowed, so the caller never sees an error from this path.
            try {
                int serializeCount = session.serializeSessionForReplication(dummyArrayList, false);
                session.setSerializeCount(serializeCount);
            } catch (Throwable t) {
                // do nothing
            } finally {
                dummyArrayList.clear();
            }

            if (logger.isLoggable(BackupIsNotAvailable_3101_LEVEL)) {
                logger.log(BackupIsNotAvailable_3101_LEVEL, BackupIsNotAvailable_3101, session.getId());
            }
        }
    }
    }

    /**
     * Synchronized so that concurrent callers cannot both swap backupList. The new batch is queued
     * as soon as it is created, and later sessions keep going into that same, already queued
     * object until it refuses one.
     */
    private synchronized void addBackupList(JeusDistributableWebSession session) throws Exception {
        if (!backupList.add(session)) {
            backupList = new DistributedBackupList(managerConfig.getBackupUnitSize());
            backupList.add(session);

            // Below capacity the put does not block. At capacity with ignoreFlowControl, the new
            // batch is never queued and only a log entry is written. Otherwise put blocks the
            // caller, while it still holds this lock, until the backup thread frees a slot.
            if (backupSessionQueue.size() < managerConfig.getBackupQueueSize()) {
                backupSessionQueue.put(backupList);
            } else if (managerConfig.ignoreFlowControl()) {
                // skip
                if (logger.isLoggable(UpdateSkipByCountZero_3112_LEVEL)) {
                    logger.log(UpdateSkipByCountZero_3112_LEVEL, UpdateSkipByCountZero_3112, session.getId());
                }
            } else {
                backupSessionQueue.put(backupList);
            }
        }
    }

    /**
     * Restarts a dead backup thread using the same work and queue; the replacement thread is not
     * given the name set in startUpBackupThread.
     */
    public void checkBackupThread() {
        if (!backupThread.isAlive()) {
            backupThread = new Thread(distributedBackupWork);
            backupThread.start();
        }
    }

    /**
     * Unlike the two Set overloads, this raw Map overload does not check
     * jeus.sessionmanager.prevent.backup; an empty map only logs and returns.
     */
    public void dumpBackup(Map sessions) {
        if (sessions.size() == 0) {
            if (logger.isLoggable(DumpBackupSkipNoSession_3109_LEVEL)) {
                logger.log(DumpBackupSkipNoSession_3109_LEVEL, DumpBackupSkipNoSession_3109, managerConfig.getSessionManagerName());
            }
            return;
        }

        // Each dump gets its own work, batch and unpooled thread, so the method returns without
        // waiting for the dump to finish.
        DumpBackupWork dumpBackupWork = new DumpBackupWork(remoteEngine, localId, managerConfig);
        DistributedBackupList dumpBackupList = new DistributedBackupList(managerConfig.getBackupUnitSize());
        dumpBackupList.add(sessions);
        dumpBackupWork.setDumpBackupList(dumpBackupList);

        Thread dumpBackupThread = new Thread(dumpBackupWork);
        dumpBackupThread.setName("dump-backup-thread");
        dumpBackupThread.start();
    }

    public void dumpBackup(Set<Map.Entry<String, WebSession>> sessionEntries) {
        boolean preventBackup=managerConfig.getProperty("jeus.sessionmanager.prevent.backup",Boolean.class);
        if (preventBackup == false) {
        if (sessionEntries.size() == 0) {
            if (logger.isLoggable(DumpBackupSkipNoSession_3109_LEVEL)) {
                logger.log(DumpBackupSkipNoSession_3109_LEVEL, DumpBackupSkipNoSession_3109, managerConfig.getSessionManagerName());
            }
            return;
        }

        DumpBackupWork dumpBackupWork = new DumpBackupWork(remoteEngine, localId, managerConfig);
        DistributedBackupList dumpBackupList = new DistributedBackupList(managerConfig.getBackupUnitSize());
        dumpBackupList.add(sessionEntries);
        dumpBackupWork.setDumpBackupList(dumpBackupList);

        Thread dumpBackupThread = new Thread(dumpBackupWork);
        dumpBackupThread.setName("dump-backup-thread");
        dumpBackupThread.start();
    }
    }

    /**
     * Same as the overload above, except that targetServerList is passed to the work.
     */
    public void dumpBackup(Set<Map.Entry<String, WebSession>> sessionEntries, List<String> targetServerList) {
        boolean preventBackup=managerConfig.getProperty("jeus.sessionmanager.prevent.backup",Boolean.class);
        if (preventBackup == false) {
        if (sessionEntries.size() == 0) {
            if (logger.isLoggable(DumpBackupSkipNoSession_3109_LEVEL)) {
                logger.log(DumpBackupSkipNoSession_3109_LEVEL, DumpBackupSkipNoSession_3109, managerConfig.getSessionManagerName());
            }
            return;
        }

        DumpBackupWork dumpBackupWork = new DumpBackupWork(remoteEngine, localId, managerConfig, targetServerList);
        DistributedBackupList dumpBackupList = new DistributedBackupList(managerConfig.getBackupUnitSize());
        dumpBackupList.add(sessionEntries);
        dumpBackupWork.setDumpBackupList(dumpBackupList);

        Thread dumpBackupThread = new Thread(dumpBackupWork);
        dumpBackupThread.setName("dump-backup-thread");
        dumpBackupThread.start();
    }
    }

    /**
     * The work's unit comes from the dumpbackup.max property, and the thread name carries the
     * target and manager names; the method returns at once.
     */
    public void failBack(String targetServer, Collection<MemoryReplicateSession> needFailBackSessions, String managerName) {
        FailBackWork failBackWork = new FailBackWork(remoteEngine, localId, managerConfig.getProperty("jeus.sessionmanager.dumpbackup.max", Integer.class));
        failBackWork.setBackupList(targetServer, needFailBackSessions);

        Thread failBackThread = new Thread(failBackWork);
        failBackThread.setName("fail-back-thread[" + targetServer + ":" + managerName + "]");
        failBackThread.start();
    }

    public void handoverSession(Set<Map.Entry<String, WebSession>> localStationEntrySet) {
        // The local server is removed from the set returned here, so sessions are never handed
        // over to this server itself.
        Set<String> currentServerSet = remoteEngine.getAllCurrentServers();

        if (currentServerSet != null) {
            currentServerSet.remove(localId.getServerName());
        }

        // With no other server, the method logs and returns before any latch or work is created.
        if (currentServerSet == null || currentServerSet.isEmpty()) {
            if (logger.isLoggable(SkippedHandoverByNoServer_4703_LEVEL)) {
                logger.log(SkippedHandoverByNoServer_4703_LEVEL, SkippedHandoverByNoServer_4703, new String[]{localId.getSmName()});
            }
            return;
        }

        ArrayList<String> serverList = new ArrayList<String>(currentServerSet);
        int maxUnit = managerConfig.getProperty("jeus.sessionmanager.dumpbackup.max", Integer.class);

        int otherServerCount = currentServerSet.size();
        // The latch count equals the number of other servers, and every HandoverSessionWork
        // submitted below receives this same latch.
        CountDownLatch countDownLatch = new CountDownLatch(otherServerCount);
        ManagedThreadPool threadPool = ManagedThreadPoolFactory.getSystemThreadPool();

        // With exactly one other server, the whole entry set goes to it without hashing.
        if (otherServerCount == 1) {
            String spreadServerName = serverList.get(0);
            HandoverSessionWork handoverSessionWork = new HandoverSessionWork(remoteEngine, localId, maxUnit, countDownLatch);

            DistributedBackupList spreadSessionList = new DistributedBackupList(maxUnit);
            spreadSessionList.add(localStationEntrySet);

            handoverSessionWork.setDumpBackupList(spreadServerName, spreadSessionList);
            threadPool.submit(handoverSessionWork);
        } else {

            // Sorting fixes which server each bucket index maps to. For example, servers {s3, s1,
            // s2} become [s1, s2, s3], so bucket 1 always goes to s2 for the same server set.
            Collections.sort(serverList);

            ArrayList<DistributedBackupList> backupLists = new ArrayList<DistributedBackupList>(otherServerCount);
            for (int count = 0; count < otherServerCount; count++) {
                backupLists.add(new DistributedBackupList(maxUnit));
            }

            for (Map.Entry<String, WebSession> sessionEntry : localStationEntrySet) {
                String sessionId = sessionEntry.getKey();
                JeusDistributableWebSession session = (JeusDistributableWebSession) sessionEntry.getValue();
                // The hash covers the session id followed by the local server name, and its result
                // is used as an index into backupLists, so it must lie in 0..otherServerCount-1.
                int targetMod = JeusDistributedWebSessionManager.getSessionIdHashNum(sessionId + localId.getServerName(), otherServerCount);
                DistributedBackupList list = backupLists.get(targetMod);
                list.add(session, true);
            }

            for (int count = 0; count < otherServerCount; count++) {
                String spreadServerName = serverList.get(count);
                HandoverSessionWork handoverSessionWork = new HandoverSessionWork(remoteEngine, localId, maxUnit, countDownLatch);
                DistributedBackupList spreadSessionList = backupLists.get(count);
                handoverSessionWork.setDumpBackupList(spreadServerName, spreadSessionList);
                threadPool.submit(handoverSessionWork);
            }
        }

        try {
            if (logger.isLoggable(HandoverSessionWaitingOtherServer_4731_LEVEL)) {
                logger.log(HandoverSessionWaitingOtherServer_4731_LEVEL, HandoverSessionWaitingOtherServer_4731, new String[]{localId.getSmName(), String.valueOf(otherServerCount)});
            }
            // Blocks the caller until the latch reaches zero. An interrupt or any other error
            // while waiting is swallowed, and completion is still logged in finally even if the
            // wait was cut short.
            countDownLatch.await();
        } catch (Throwable e) {
        } finally {
            if (logger.isLoggable(HandoverSessionComplete_4741_LEVEL)) {
                logger.log(HandoverSessionComplete_4741_LEVEL, HandoverSessionComplete_4741, localId.getSmName());
            }
        }
    }

}
