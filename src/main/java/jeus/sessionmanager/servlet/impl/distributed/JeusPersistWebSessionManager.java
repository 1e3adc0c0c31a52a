/*
 * Serves HTTP sessions in a cluster in which each session has a primary server named by its sticky
 * routing suffix, and fetches the session from other servers when needed. doGetSession tries the
 * local store first, then the sticky server, then that server's backup servers, then a search of
 * all servers, and keeps whichever of the local and remote copies selectLastSession picks. Two
 * thread-locals carry the result of that lookup to rerouteCookie, which must run later on the same
 * thread to give the client a session id routed to the server now holding the session.
 * findSession, addSession and sendSession handle the other side of these exchanges, turning
 * sessions into or out of serialized ByteArray lists carried in SessionPacket objects.
 */
package jeus.sessionmanager.servlet.impl.distributed;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import jeus.sessionmanager.message.JeusMessage_Session_Default;
import jeus.sessionmanager.message.JeusMessage_Session_Distributed;
import jeus.sessionmanager.servlet.config.DistributedSessionManagerConfig;
import jeus.sessionmanager.servlet.impl.distributed.network.SessionNetworkConstants;
import jeus.sessionmanager.servlet.impl.distributed.network.packet.SessionPacket;
import jeus.sessionmanager.servlet.impl.distributed.network.scf.SessionSCFService;
import jeus.sessionmanager.servlet.impl.distributed.session.JeusDistributableWebSession;
import jeus.sessionmanager.servlet.impl.distributed.session.MemoryReplicateSession;
import jeus.sessionmanager.servlet.impl.distributed.station.AdvancedLocalSessionStation;
import jeus.sessionmanager.servlet.session.JeusWebSession;
import jeus.sessionmanager.servlet.session.factory.SessionFactory;
import jeus.sessionmanager.servlet.spi.session.WebSession;
import jeus.sessionmanager.servlet.spi.session.config.ServletContextConfig;
import jeus.sessionmanager.stickyrouter.StickyRouter;
import jeus.util.ByteArray;
import jeus.util.server.JeusEnvironment;

/**
 * A persist variant of the distributed manager: a session moves to whichever server the client
 * reached, and updates are sent back to the recorded primary server when that primary is another
 * node.
 */
public class JeusPersistWebSessionManager extends JeusDistributedWebSessionManager {

    /* get 연산을 수행할 때 session의 주인이었던 서버이름 */
    public static final ThreadLocal<String> PersistSessionManagerUpdateServer = new ThreadLocal<String>() {
        // A thread on which doGetSession never ran its remote branch reads null here, so
        // rerouteCookie returns null for it.
        @Override
        protected String initialValue() {
            return null;
        }
    };

    /* 새롭게 선택한 server로 session이 옮겨갔을때 cookie를 변경해야 한다라는 flag */
    private static final ThreadLocal<Boolean> NeedRerouteCookie = new ThreadLocal<Boolean>() {

        // Starts false. Only getSessionFromServer sets it to true, when it rebuilds a session from
        // another server's reply, and rerouteCookie clears it again.
        @Override
        protected Boolean initialValue() {
            return false;
        }
    };

    public JeusPersistWebSessionManager(String managerName, SessionFactory sessionFactory,
                                  ServletContextConfig sessionConfig, DistributedSessionManagerConfig managerConfig) {
        super(managerName, sessionFactory, sessionConfig, managerConfig);
    }

    /**
     * session id를 이용하여 session을 받아온다. 
     */
    @Override
    protected WebSession doGetSession(final String externalSessionId) {
        StickyRouter stickyRouter = sessionConfig.getStickyRouter();
        String internalId = stickyRouter.strip(externalSessionId);
        // Cleared before each lookup so that a value left by an earlier request on this pooled
        // thread cannot reach rerouteCookie; only the remote branch below sets it again.
        PersistSessionManagerUpdateServer.set(null);
        String requestedServerName = stickyRouter.getStickyServerName(externalSessionId);
        // An id without a routing suffix is logged and then treated as if it named this server, so
        // an existing local copy is used directly.
        if (requestedServerName == null) {
            if (logger.isLoggable(JeusMessage_Session_Distributed.SessionMustHaveRoutingInfo_1181_LEVEL)) {
                logger.log(JeusMessage_Session_Distributed.SessionMustHaveRoutingInfo_1181_LEVEL, JeusMessage_Session_Distributed.SessionMustHaveRoutingInfo_1181, new String[] {getInfo(), localId.toString(), externalSessionId});
            }
            requestedServerName = localId.getServerName();
        }
        JeusDistributableWebSession localSession = getLocalSession(internalId, true);
        JeusDistributableWebSession session = null;

        // The local copy is returned directly only when the id routes to this server. A local copy
        // under an id routed elsewhere becomes just one candidate for selectLastSession.
        if (localSession != null && localId.getServerName().equals(requestedServerName)) {
            if (logger.isLoggable(JeusMessage_Session_Distributed.SessionFoundLocal_1301_LEVEL)) {
                logger.log(JeusMessage_Session_Distributed.SessionFoundLocal_1301_LEVEL, JeusMessage_Session_Distributed.SessionFoundLocal_1301, getInfo(), externalSessionId);
            }
            session = localSession;
        } else {
            if (logger.isLoggable(JeusMessage_Session_Distributed.StartFindSessionFromRemote_1302_LEVEL)) {
                logger.log(JeusMessage_Session_Distributed.StartFindSessionFromRemote_1302_LEVEL, JeusMessage_Session_Distributed.StartFindSessionFromRemote_1302, new String[] {getInfo(), externalSessionId});
            }
            // The sticky server's own store is asked first, with isBackup false and no full
            // search. When the sticky name is this server, getSessionFromServer reads the local
            // backup store instead.
            JeusDistributableWebSession remoteSession = getSessionFromServer(requestedServerName, false, internalId, false);
            if (remoteSession == null) {
                // Next the sticky server's current backup servers are asked in list order,
                // stopping at the first one that returns a session.
                remoteSession = findTargetBackupServer(requestedServerName, internalId, false);
                if (remoteSession == null) {
                    //2. full search
                    remoteSession = getSessionFully(internalId);
                }
            }
            if (remoteSession != null && logger.isLoggable(JeusMessage_Session_Distributed.SessionFoundRemote_1303_LEVEL)) {
                String findServerName = remoteSession.getPrimaryServer();
                // For copies found by getSessionFromServer, a primary equal to this server's name
                // means the hit came from this server's backup store, because only that path
                // stamps the local name.
                if (localId.getServerName().equals(findServerName)) {
                    if (logger.isLoggable(JeusMessage_Session_Distributed.SessionFoundBackupStore_1304_LEVEL)) {
                        logger.log(JeusMessage_Session_Distributed.SessionFoundBackupStore_1304_LEVEL, JeusMessage_Session_Distributed.SessionFoundBackupStore_1304, new String[]{getInfo(), internalId});
                    }
                } else {
                    if (logger.isLoggable(JeusMessage_Session_Distributed.SessionFoundRemoteServer_1305_LEVEL)) {
                        logger.log(JeusMessage_Session_Distributed.SessionFoundRemoteServer_1305_LEVEL, JeusMessage_Session_Distributed.SessionFoundRemoteServer_1305, new String[]{getInfo(), internalId, remoteSession.getPrimaryServer()});
                    }
                }
            }
            //3. last session 선택
            session = (JeusDistributableWebSession) selectLastSession(localSession, remoteSession);
            if (session == null) {
                return null;
            } else if (session == remoteSession) {
                // A chosen remote copy is marked as remotely passivated and, when the station is
                // an AdvancedLocalSessionStation, activated here. If activation throws, the copy
                // is destroyed and the request gets no session instead of a partly set up one.
                session.setRemotePassivated(true);
                if (localStation instanceof AdvancedLocalSessionStation) {
                    try {
                        ((AdvancedLocalSessionStation) localStation).activate(session);
                    } catch (Exception e) {
                        destroy(session);
                        return null;
                    }
                }
                //if this server is session's backup server
                if (localId.getServerName().equals(session.getPrimaryServer())) {
                    if (logger.isLoggable(JeusMessage_Session_Distributed.BackupSessionUpgrade_3118_LEVEL)) {
                        logger.log(JeusMessage_Session_Distributed.BackupSessionUpgrade_3118_LEVEL, JeusMessage_Session_Distributed.BackupSessionUpgrade_3118, session.getInternalId());
                    }
                    addSession(session);
                }
            }
            //현재 이 session을 이용하고 있는 서버의 정보를 update한다. cookie를 update할때 사용된다.
            PersistSessionManagerUpdateServer.set(session.getPrimaryServer());
        }
        //session의 servletContext관련 정보는 serializing을 하지 않으므로 따로 setting을 해줘야함
        if (session.getServletContextConfig() == null) {
            session.setServletContextConfig(sessionConfig);
        }
        return session;
    }

    /**
     * Full Search 를 진행한다.
     *
     * @param internalId internalId 값
     * @return the JeusDistributableWebSession
     */
    @Override
    JeusDistributableWebSession getSessionFully(String internalId) {
        //get session from all server
        JeusDistributableWebSession remoteSession = super.getSessionFully(internalId);
        // Rebuilds the super result as a fresh session from createJeusDistributableWebSessionType,
        // copying its replicated state and its primary server. If the factory returns null, or the
        // copy throws, the exception is only printed and the super result is returned unchanged.
        if (remoteSession != null) {
            JeusDistributableWebSession session = null;
            //JeusDistributableWebSession으로 session을 변경하는 부분
            if ((session = createJeusDistributableWebSessionType()) != null) {
                try {
                    session.initByMemoryReplicateSession(remoteSession.getMemoryReplicatedSession());
                    session.setPrimaryServer(remoteSession.getPrimaryServer());
                    remoteSession = session;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return remoteSession;
    }

    /**
     * requestFrom 서버의 backup server들에서 session을 찾는다.
     *
     * @param requestFrom : 서버 이름
     * @param internalId  : internalId 값
     * @param all         : 이전 backup server 목록을 사용할지 여부
     * @return the JeusDistributableWebSession
     */
    private JeusDistributableWebSession findTargetBackupServer(String requestFrom, String internalId, boolean all) {
        JeusDistributableWebSession session = null;
        List<String> backupServerList = null;
        // When all is true the previous backup list for the server is read, and when false the
        // current list. An empty list yields null.
        if (all) backupServerList = dynamicRemoteEngine.getPreviousBackupServerList(requestFrom);
        else backupServerList = dynamicRemoteEngine.getBackupServerList(requestFrom);
        for (String backupServer : backupServerList) {
            // isBackup is true, so requests to peers carry FROM_BACKUP. A backup name equal to
            // this server is answered from the local backup store.
            session = getSessionFromServer(backupServer, true, internalId, false);
            if (session != null) {
                break;
            }
        }
        return session;
    }

    /**
     * Node에서 session을 찾는다
     * cluster안에 해당 session을 가진 서버가 있는지 찾는데,
     * 이때 setup이 변경되면 찾지 못할 수 있습니다.
     *
     * @param requestedServerName request 요청한 서버 이름
     * @param internalId internalId 값
     * @return the JeusDistributableWebSession
     */
    private JeusDistributableWebSession findHashServerSession(String requestedServerName, String internalId) {
        // With no current servers there is nothing to hash over, so the method returns null.
        Set<String> currentServerSet = dynamicRemoteEngine.getAllCurrentServers();
        if (currentServerSet == null || currentServerSet.isEmpty()) {
            return null;
        }

        //find before info
        ArrayList<String> serverList = new ArrayList<String>(currentServerSet);
        // The index comes from hashing the id joined to the requested server name. For example,
        // with three current servers and an index of 2, the third server in the set's iteration
        // order is asked, so a change in membership or order changes the target. An index outside
        // the list gives null.
        int hashNum = getSessionIdHashNum(internalId + requestedServerName, serverList.size());
        if (hashNum >= serverList.size()) {
            return null;
        }
        String targetServer = serverList.get(hashNum);

        // The requested server is skipped here because it is the one a caller would already have
        // asked directly.
        if (targetServer.equals(requestedServerName)) {
            return null;
        }

        return getSessionFromServer(targetServer, false, internalId, false);
    }

    /**
     * 모든 서버를 탐색한다.
     *
     * @param requestedServer request 요청한 서버 이름
     * @param internalId internalId 값
     * @return the JeusDistributableWebSession
     */
    private JeusDistributableWebSession fullSearchAllServers(String requestedServer, String internalId) {
        JeusDistributableWebSession session = null;
        Set<String> servers = dynamicRemoteEngine.getAllCurrentServers();
        //현재 서버는 빼고 받아온다.
        for (String targetServer : servers) {
            if (targetServer.equals(localId.getServerName())) {
                continue;
            }
            session = getSessionFromServer(targetServer, false, internalId, true);
            if (session != null) break;
        }
        return session;
    }

    /**
     * Session을 Backup서버로 Update하는 부분이다.
     * 3개의 backupLevel에 따라서 update를 하는 시점이 정해진다.
     *
     * @param session           session 정보
     * @param synchronousSending true/false 값
     *
     * @throws Exception 에러
     */
    @Override
    protected void doUpdateSession(WebSession session, boolean synchronousSending) throws Exception {
        // A manager that is not started, a non-distributable session and an expired session each
        // end the call quietly, with no update and no exception.
        if (!isStarted()) {
            return;
        }
        if (!(session instanceof JeusDistributableWebSession)) {
            return;
        }
        if (session.isExpired()) {
            return;
        }

        JeusDistributableWebSession distSession = (JeusDistributableWebSession) session;

        // Maps the backup level onto flags. GET marks a full update only after a get access, ALL
        // always marks one, and ACCESS marks an access-only update when any attribute was touched.
        // Any other level sets no flag.
        switch (managerConfig.getBackupLevelInt()) {
            case DistributedSessionManagerConfig.BACKUP_LEVEL_GET:
                //access 연산이 일어난 경우에만 update를 시킨다.
                if (distSession.getAccess()) {
                    distSession.setNeedUpdate(true);
                }
                break;
            case DistributedSessionManagerConfig.BACKUP_LEVEL_ALL:
                //get연산 구분없이 backup을 진행한다.
                distSession.setNeedUpdate(true);
                break;
            case DistributedSessionManagerConfig.BACKUP_LEVEL_ACCESS:
                //session attribute가 access 될때
                if (!distSession.getAccessedAttributeSet().isEmpty()) {
                    distSession.setNeedUpdateOnlyAccess(true);
                }
                break;
        }

        //session의 주인서버가 다른 서버이면 그 서버로 update를 보내야함
        String primaryServer = distSession.getPrimaryServer();
        // When the primary is another server, the serialized session goes to that server as
        // UPDATE_SESSION and the local backup path is skipped; the need-update flags stay as set
        // above. A serialization failure or a failed send is only logged.
        if (primaryServer != null && !primaryServer.equals(localId.getServerName())) {
            if (logger.isLoggable(JeusMessage_Session_Distributed.StartUpdateSession_3116_LEVEL)) {
                logger.log(JeusMessage_Session_Distributed.StartUpdateSession_3116_LEVEL, JeusMessage_Session_Distributed.StartUpdateSession_3116, primaryServer);
            }
            List<ByteArray> serializedSession = new ArrayList<ByteArray>();
            try {
                distSession.serializeSessionForReplication(serializedSession, false);
            } catch (Exception e) {
                if (logger.isLoggable(JeusMessage_Session_Distributed.SerializeFailedForUpdate_3190_LEVEL)) {
                    logger.log(JeusMessage_Session_Distributed.SerializeFailedForUpdate_3190_LEVEL, JeusMessage_Session_Distributed.SerializeFailedForUpdate_3190, primaryServer);
                }
                return;
            }
            // The packet names the primary server when this manager is shared, and otherwise this
            // server's session manager name.
            SessionPacket sendPacket = SessionPacket.makeSessionPacket(SessionNetworkConstants.UPDATE_SESSION, isSharedSessionManager() ? primaryServer : localId.getSmName(), serializedSession);
            if (!dynamicRemoteEngine.updateSession(primaryServer, sendPacket)) {
                if (logger.isLoggable(JeusMessage_Session_Distributed.UpdateSessionFailed_3191_LEVEL)) {
                    logger.log(JeusMessage_Session_Distributed.UpdateSessionFailed_3191_LEVEL, JeusMessage_Session_Distributed.UpdateSessionFailed_3191, primaryServer);
                }
                return;
            }
            if (logger.isLoggable(JeusMessage_Session_Distributed.UpdateSessionDone_3117_LEVEL)) {
                logger.log(JeusMessage_Session_Distributed.UpdateSessionDone_3117_LEVEL, JeusMessage_Session_Distributed.UpdateSessionDone_3117, new String[] {primaryServer, session.getInternalId()});
            }
        } else if (distSession.isNeedUpdate() || distSession.needUpdateOnlyAccess()) {
            // With no primary, or with this server as primary, the session is backed up only if a
            // flag was set. Afterwards need-update and get-access are cleared so that the next
            // request starts without them.
            remoteBackupManager.backupToRemote(distSession, false);
            distSession.setNeedUpdate(false);
            distSession.setGetAccess(false);
        }
        return;
    }

    /**
     * 해당 targetServer로부터 session을 찾는다.
     *
     * @param targetServer 요청 서버
     * @param isBackup     backup 정보
     * @param internalId   internalId 값
     * @param isFullSearch full search 정보
     * @return the JeusDistributableWebSession
     */
    @Override
    protected JeusDistributableWebSession getSessionFromServer(String targetServer, boolean isBackup, String internalId, boolean isFullSearch) {
        String myServerName = localId.getServerName();
        if (targetServer != null) {
            // A target equal to this server is answered from the local backup store without
            // network traffic, and the copy's primary is set to this server. NeedRerouteCookie is
            // not set on this path.
            if (targetServer.equals(myServerName)) {
                // name of server as localId.
                JeusDistributableWebSession session = getBackupSession(internalId, true);
                if (session != null) {
                    session.setPrimaryServer(myServerName);
                }
                return session;
            } else {
                SessionPacket sendPacket = SessionPacket.makeSessionPacket(SessionNetworkConstants.FIND_SESSION, isSharedSessionManager() ? targetServer : localId.getSmName(), new ByteArray(internalId.getBytes()));
                // Flag choice: isBackup with full search gives FULL_SEARCH_FROM_BACKUP, and
                // isBackup alone gives FROM_BACKUP. Full search alone gives FULL_SEARCH, and
                // neither leaves the flag unset.
                if (isBackup) {
                    if (isFullSearch) {
                        sendPacket.setFlag(SessionNetworkConstants.FULL_SEARCH_FROM_BACKUP);
                    } else {
                        sendPacket.setFlag(SessionNetworkConstants.FROM_BACKUP);
                    }
                } else {
                    if (isFullSearch) {
                        sendPacket.setFlag(SessionNetworkConstants.FULL_SEARCH);
                    }
                }
                SessionPacket receivePacket = dynamicRemoteEngine.getRemoteSession(getName(), targetServer, sendPacket, internalId);
                if (receivePacket != null) {
                    // An EREPLY opcode marks an error; findSession on a peer sends one when its
                    // manager is not started. A normal reply with empty contents means the session
                    // was not found and falls through to null.
                    if (receivePacket.getOpcode() != SessionNetworkConstants.FIND_SESSION + SessionNetworkConstants.EREPLY) {
                        List<ByteArray> contentsList = receivePacket.getContentsList();
                        if (contentsList != null && !contentsList.isEmpty()) {
                            // Builds a session from the reply bytes, stamps the target as its
                            // primary and sets NeedRerouteCookie so that rerouteCookie rewrites
                            // the id. A deserialization failure is logged and the method returns
                            // null.
                            JeusDistributableWebSession session = createJeusDistributableWebSessionType();
                            try {
                                MemoryReplicateSession memoryReplicateSession = MemoryReplicateSession.getMemoryReplicateSession(contentsList);
                                session.initByMemoryReplicateSession(memoryReplicateSession);
                                session.setPrimaryServer(targetServer);
                                NeedRerouteCookie.set(true);
                                return session;
                            } catch (Exception e) {
                                if (logger.isLoggable(JeusMessage_Session_Distributed.GetSessionFailed_1383_LEVEL)) {
                                    logger.log(JeusMessage_Session_Distributed.GetSessionFailed_1383_LEVEL, JeusMessage_Session_Distributed.GetSessionFailed_1383, new String[]{localId.toString(), internalId, targetServer}, e);
                                }
                            }
                        }
                    } else {//receive server error packet
                        if (logger.isLoggable(JeusMessage_Session_Distributed.ReceiveErrorPacket_3188_LEVEL)) {
                            logger.log(JeusMessage_Session_Distributed.ReceiveErrorPacket_3188_LEVEL, JeusMessage_Session_Distributed.ReceiveErrorPacket_3188, new String[] {localId.toString(), targetServer});
                        }
                    }
                }//end of if checking receivePacket
            }
        }
        return null;
    }


    /**
     * session을 제거한다.
     * Local에 존재하는 session은 local에서, Remote에 존재하는 session은 해당 서버에 명령을 보내서 session을 지운다
     *
     * @param session the session
     */
    @Override
    protected void removeSession(JeusWebSession session) {
        if (session == null) {
            return;
        }

        String internalId = session.getInternalId();
        // Both the local and the backup entries held on this server are dropped before any other
        // server is contacted.
        removeSession(internalId);
        removeBackupSession(internalId);

        String primaryServer = null;
        if (session instanceof JeusDistributableWebSession) {
            primaryServer = ((JeusDistributableWebSession) session).getPrimaryServer();
        }
        // A session owned by another server is destroyed on that server. Otherwise this server is
        // the owner, and the copy on its remote backup is destroyed. A session that is not a
        // JeusDistributableWebSession has no primary and takes the second path.
        if (primaryServer != null && !primaryServer.equals(localId.getServerName())) {
            destroyFromServer(primaryServer, internalId, false);
        } else {
            destroyRemoteBackupSession(localId.getServerName(), internalId);
        }

        if (logger.isLoggable(JeusMessage_Session_Distributed.SessionWasRemoved_1314_LEVEL)) {
            logger.log(JeusMessage_Session_Distributed.SessionWasRemoved_1314_LEVEL, JeusMessage_Session_Distributed.SessionWasRemoved_1314, new String[] {getInfo(), session.getId()});
        }
    }

    /**
     * Persist session 검색
     *
     * @param internalId internalId 값
     * @param receivePacket PACKET 정보
     * @param fromBackup backup 여부
     * @param fullSearch full search 정보
     * @return the SessionPacket
     */
    public SessionPacket findSession(final String internalId, SessionPacket receivePacket, boolean fromBackup, boolean fullSearch) {
        if (!isStarted()) {
            // When the manager is not started, the reply is an EREPLY with error code 0, which the
            // requesting getSessionFromServer logs as an error packet.
            receivePacket.setOpcode(SessionNetworkConstants.FIND_SESSION + SessionNetworkConstants.EREPLY);
            receivePacket.setErrorCode(0);
            return receivePacket;
        }

        JeusDistributableWebSession session = null;

        boolean upgradeFlag = false;

        // A backup request reads the backup store and, on a hit, marks the session for promotion.
        // A normal request reads the local store and drops a session that fails validate.
        if (fromBackup) {
            session = getBackupSession(internalId, true);
            if (session != null) {
                upgradeFlag = true;
            }
        } else {
            session = getLocalSession(internalId, false);
            if (!validate(session)) {
                session = null;
            }
        }

        receivePacket.setOpcode(SessionNetworkConstants.FIND_SESSION + SessionNetworkConstants.REPLY);
        // Not found gives a normal reply with its contents reset, which the requester reads as an
        // absent session.
        if (session == null) {
            receivePacket.resetContents();
            return receivePacket;
        }
        List<ByteArray> serializedSession = new ArrayList<ByteArray>();
        try {
            session.serializeSessionForReplication(serializedSession, false);
            receivePacket.setContentsList(serializedSession);
            // Promotion into the local store happens only after serialization succeeded. If
            // serialization throws, the contents are reset and the backup copy is not promoted.
            if (upgradeFlag) {
                if (logger.isLoggable(JeusMessage_Session_Distributed.BackupSessionUpgrade_3118_LEVEL)) {
                    logger.log(JeusMessage_Session_Distributed.BackupSessionUpgrade_3118_LEVEL, JeusMessage_Session_Distributed.BackupSessionUpgrade_3118, session.getInternalId());
                }
                addSession(session);
            }
        } catch (Exception e) {
            receivePacket.resetContents();
        }
        return receivePacket;
    }

    /**
     * 해당 target server로 부터 Session 을 Local에 등록하고 Backup 으로 저장한다.
     *
     * @param serializedSessionList serializedSession List
     * @param serverName            server name
     */
    public void addSession(List<ByteArray> serializedSessionList, String serverName) {
        if (!isStarted()) {

            return;
        }
        // This name is used only in the log message for a failed backup.
        String myBackupServer = getBackupServerName();
        MemoryReplicateSession updatedSession;
        try {
            updatedSession = MemoryReplicateSession.getMemoryReplicateSession(serializedSessionList);
        } catch (Exception e) {
            if (logger.isLoggable(JeusMessage_Session_Distributed.ReceiveUpdateSessionFailed_3192_LEVEL)) {
                logger.log(JeusMessage_Session_Distributed.ReceiveUpdateSessionFailed_3192_LEVEL, JeusMessage_Session_Distributed.ReceiveUpdateSessionFailed_3192, serverName);
            }
            return;
        }
        // A received session that fails validate is not stored. Instead, any local session with
        // the same id is removed.
        boolean valid = updatedSession.validate();
        String internalId = updatedSession.getInternalId();
        if (valid) {
            JeusDistributableWebSession session = createJeusDistributableWebSessionType();
            session.initByMemoryReplicateSession(updatedSession);
            // The receipt is logged only when storeSession returns null; every update is
            // forwarded to this server's backup. A failed backup is logged, and the stored session
            // stays.
            if (storeSession(internalId, session) == null) {
                if (logger.isLoggable(JeusMessage_Session_Distributed.UpdateSessionReceive_3119_LEVEL)) {
                    logger.log(JeusMessage_Session_Distributed.UpdateSessionReceive_3119_LEVEL, JeusMessage_Session_Distributed.UpdateSessionReceive_3119, new String[]{serverName, updatedSession.getInternalId()});
                }
            }
            try {
                remoteBackupManager.backupToRemote(session, false);
            } catch (Exception e) {
                if (logger.isLoggable(JeusMessage_Session_Distributed.ReceiveSessionBackupFailed_3193_LEVEL)) {
                    logger.log(JeusMessage_Session_Distributed.ReceiveSessionBackupFailed_3193_LEVEL, JeusMessage_Session_Distributed.ReceiveSessionBackupFailed_3193, myBackupServer, e);
                }
            }
        } else {
            removeSession(internalId);
            if (logger.isLoggable(JeusMessage_Session_Distributed.ReceiveUpdateSessionInvalid_3120_LEVEL)) {
                logger.log(JeusMessage_Session_Distributed.ReceiveUpdateSessionInvalid_3120_LEVEL, JeusMessage_Session_Distributed.ReceiveUpdateSessionInvalid_3120, new String[]{serverName, updatedSession.getInternalId()});
            }
        }
    }

    /* Session Path Re write 방법 중 Cookie를 변경할경우에 대한 코드 */
    public String rerouteCookie(String requestedSessionId) {
        StickyRouter stickyRouter = getSessionConfig().getStickyRouter();
        //1. 현재 서버의 get연산에서 사용 되었던 flag와 현재 requestedSessionId를 보고 cookie를 재정리해야하는지 판단한다.
        if (NeedRerouteCookie.get() == false) {
            return null;
        }
        NeedRerouteCookie.set(false);
        //2. session update server가 null 이면(new session) cookie return 필요없다.
        String updateServer = PersistSessionManagerUpdateServer.get();

        String domainName = JeusEnvironment.currentServerContext().getDomainName();

        // No holder was recorded when doGetSession took its local branch, and a missing requested
        // id leaves nothing to rewrite.
        if ((updateServer == null) || (requestedSessionId == null)) {
            return null;
        }
        // The sticky value is the domain name and the server name joined by '/', for example
        // "d1/s2", encoded by the sticky router. An id that already ends with that encoding
        // already routes there.
        updateServer = domainName + '/' + updateServer;
        String updateServerSuffix = stickyRouter.encodeSticky(updateServer);
        //3. 만약 requestedSessionId가 현재의 updateServer로 routing하도록 설정되어있으면 더 이상 아무것도 할 필요없다.
        if (requestedSessionId.endsWith(updateServerSuffix)) {
            return null;
        }
        //requestSessionId+"."+updateServerName+suffix 를 붙여서 만들어준다.
        String newId = stickyRouter.augment(requestedSessionId, '.' + updateServerSuffix);
        if (logger.isLoggable(JeusMessage_Session_Default.SessionReroutingCookie_7100_LEVEL)) {
            // Used only for the log: the text after the first '.' is decoded as the previous
            // sticky value. No dot, a dot at index 0 or nothing after the dot gives "NULL". For
            // example, "abc." has pos 3 and an empty remainder, so it logs "NULL".
            int pos = requestedSessionId.indexOf('.');
            String beforeSticky;
            if (pos <= 0) {
                beforeSticky = "NULL";
            } else {
                beforeSticky = requestedSessionId.substring(pos + 1);
                if (!beforeSticky.isEmpty()) {
                    beforeSticky = stickyRouter.decodeSticky(beforeSticky);
                } else {
                    beforeSticky = "NULL";
                }
            }
            logger.log(JeusMessage_Session_Default.SessionReroutingCookie_7100_LEVEL, JeusMessage_Session_Default.SessionReroutingCookie_7100, new Object[] {requestedSessionId, newId, beforeSticky, updateServer});
        }
        return newId;
    }

    @Override
    public boolean sendSession(String internalId, String targetServer) {
        SessionPacket sendPacket = SessionPacket.makeSessionPacket(SessionNetworkConstants.SEND_SESSION, isSharedSessionManager() ? targetServer : localId.getSmName());
        //flag
        boolean needUpgrade = false;
        //find session
        JeusDistributableWebSession session = getLocalSession(internalId, true);
        if (!validate(session)) {
            session = getBackupSession(internalId, true);
            needUpgrade = true;
        }

        if (validate(session)) {
            List<ByteArray> serializedSession = new ArrayList<ByteArray>();
            try {
                session.serializeSessionForReplication(serializedSession, false);
                sendPacket.setContentsList(serializedSession);
                // Promotion happens only after serialization succeeds. A serialization failure
                // sends the packet with its contents reset.
                if (needUpgrade) {
                    if (logger.isLoggable(JeusMessage_Session_Distributed.BackupSessionUpgrade_3118_LEVEL)) {
                        logger.log(JeusMessage_Session_Distributed.BackupSessionUpgrade_3118_LEVEL, JeusMessage_Session_Distributed.BackupSessionUpgrade_3118, session.getInternalId());
                    }
                    addSession(session);
                }
            } catch (Exception e) {
                if (logger.isLoggable(JeusMessage_Session_Distributed.SessionSerializeFailed_2781_LEVEL)) {
                    logger.log(JeusMessage_Session_Distributed.SessionSerializeFailed_2781_LEVEL, JeusMessage_Session_Distributed.SessionSerializeFailed_2781, session.getId(), e);
                }
                sendPacket.resetContents();
            }
        } else {
            // With no valid session, the packet carries the id bytes and the NO_SESSION flag
            // instead of session data.
            sendPacket.setContentsList(new ByteArray(internalId.getBytes()));
            sendPacket.setFlag(SessionNetworkConstants.NO_SESSION);
        }
        // The result is whatever the remote engine reports for the send.
        return dynamicRemoteEngine.sendSessionPacket(targetServer, sendPacket);
    }

    /*
     * 해당 session id를 가지고 있는 session들을 지운다.
     */
    @Override
    public void removeRemoteSessionFully(JeusDistributableWebSession session) {
        Set<String> allServers = dynamicRemoteEngine.getAllCurrentServers();
        // Every current server except the primary gets an SCF remove message carrying this
        // server's name and the session id. This server also gets one if it is in the set and is
        // not the primary.
        allServers.remove(session.getPrimaryServer());
        for (String targetServer : allServers) {
            dynamicRemoteEngine.sendSCFMessage(targetServer, SessionSCFService.makeSCFMessage(SessionSCFService.SCF_REMOVE_MESSAGE, localId.getServerName(), session.getInternalId()));
        }
    }

    @Override
    public String toString() {
        return "JeusPersistSessionManager[" + getName() + "]";
    }

}
