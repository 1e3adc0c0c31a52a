/*
 * Manages web sessions across a cluster. Each session lives in the local station of the server
 * that owns it, copies sent by other servers sit in the backup station, and this server's own
 * sessions go out to its backup servers through the remote backup manager. A lookup by external id
 * strips the sticky routing part and tries these in turn: the local station, the issuing server,
 * that server's previous backup servers, the local backup station, and a broadcast to every other
 * server. A session pulled from elsewhere is activated, stored locally and backed up again.
 * Requests from peers (migrate, fail-back, handover, SCF removal, send and receive) come in
 * through the public methods and use the same local and backup stores. doStart builds the remote
 * engine and the backup manager and doStop nulls them, so many entry points return early unless
 * the manager is started.
 */
package jeus.sessionmanager.servlet.impl.distributed;

import static jeus.sessionmanager.message.JeusMessage_Session_Distributed.*;
import static jeus.sessionmanager.servlet.impl.distributed.network.SessionNetworkConstants.*;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.logging.Level;

import javax.xml.bind.DatatypeConverter;

import jeus.sessionmanager.message.JeusMessage_Session_Default;
import jeus.sessionmanager.servlet.JeusWebSessionManager;
import jeus.sessionmanager.servlet.config.DistributedSessionManagerConfig;
import jeus.sessionmanager.servlet.impl.distributed.network.SCAddress;
import jeus.sessionmanager.servlet.impl.distributed.network.async.MultiSyncAggregator;
import jeus.sessionmanager.servlet.impl.distributed.network.packet.SessionPacket;
import jeus.sessionmanager.servlet.impl.distributed.network.scf.SessionSCFService;
import jeus.sessionmanager.servlet.impl.distributed.remote.DynamicRemoteWebEngine;
import jeus.sessionmanager.servlet.impl.distributed.remote.DynamicRemoteWebEngineFactory;
import jeus.sessionmanager.servlet.impl.distributed.replication.DistributedBackupList;
import jeus.sessionmanager.servlet.impl.distributed.replication.HandoverSessionWork;
import jeus.sessionmanager.servlet.impl.distributed.replication.RemoteBackupManager;
import jeus.sessionmanager.servlet.impl.distributed.session.JeusDistributableWebSession;
import jeus.sessionmanager.servlet.impl.distributed.session.MemoryReplicateSession;
import jeus.sessionmanager.servlet.impl.distributed.station.AdvancedBackupSessionStation;
import jeus.sessionmanager.servlet.impl.distributed.station.AdvancedLocalSessionStation;
import jeus.sessionmanager.servlet.service.loginmanager.duplicateloginhandler.logininformation.LoginInformation;
import jeus.sessionmanager.servlet.session.JeusWebSession;
import jeus.sessionmanager.servlet.session.factory.SessionFactory;
import jeus.sessionmanager.servlet.spi.session.WebSession;
import jeus.sessionmanager.servlet.spi.session.config.ServletContextConfig;
import jeus.sessionmanager.stickyrouter.StickyRouter;
import jeus.util.ByteArray;
import jeus.util.pool.ManagedThreadPool;
import jeus.util.pool.ManagedThreadPoolFactory;

public class JeusDistributedWebSessionManager extends JeusWebSessionManager {

	/**
	 * Kept with its distributed type so the fail-over strategy, backup level and share scope can
	 * be read without a cast; the constructor passes the same object to the superclass.
	 */
	protected DistributedSessionManagerConfig managerConfig;
	
	/**
	 * Built from the config. Its server name is compared with routing and server-list names to
	 * tell this server from the others, and its SM name addresses outgoing packets when the
	 * manager is not shared.
	 */
	final SCAddress localId;
	
	/**
	 * Login scope used by requestLogin and requestLogout when this manager's name equals the
	 * server name.
	 */
	private static String SHARED_SCOPE = "domain_shared";

	/**
	 * Engine obtained from the factory for the share scope; it is null before doStart and after
	 * doStop.
	 */
	DynamicRemoteWebEngine dynamicRemoteEngine;
	/**
	 * Sends local sessions to backup servers. doStart creates it after the engine, because the
	 * engine is one of its constructor arguments.
	 */
	RemoteBackupManager remoteBackupManager;
	/**
	 * Holds the copies other servers back up here, grouped by their primary server. The
	 * constructor creates it, doStop clears and nulls it, and doStart recreates it.
	 */
	private AdvancedBackupSessionStation backupStation;
	/**
	 * One digest instance is shared by all callers of getSessionIdHashNum, which take turns on the
	 * class lock, and is reset after each use.
	 */
	private static MessageDigest md;

	/**
	 * Builds both stations at once, but no remote engine, so any remote lookup or backup has to
	 * wait until doStart.
	 */
	public JeusDistributedWebSessionManager(String managerName,
											SessionFactory factory,
											ServletContextConfig sessionConfig,
											DistributedSessionManagerConfig managerConfig) {
		super(managerName, factory, sessionConfig, managerConfig);	
		localId = new SCAddress(managerConfig);
		localStation = new AdvancedLocalSessionStation(sessionConfig, managerConfig);
		backupStation = new AdvancedBackupSessionStation(managerConfig);

		this.managerConfig = managerConfig;

		if (logger.isLoggable(SessionRoutingInit_1102_LEVEL)) {
			logger.log(SessionRoutingInit_1102_LEVEL, SessionRoutingInit_1102,
					new String[]{getInfo(), localId.toString(), localId.toString()});
		}
		
	}
	
	/**
	 * The backup station, remote engine and backup manager are created only when absent. doStop
	 * nulls them, so a restart after a stop builds new ones.
	 */
	@Override
	protected void doStart(Object[] param) throws Throwable {
		// The base start runs first. The engine is then registered with this manager and started
		// with the same parameters.
		super.doStart(param);
		if (backupStation == null) {
			backupStation = new AdvancedBackupSessionStation(managerConfig);
		}
		
		// The share scope selects the engine the factory returns. doStop destroys the engine for
		// the same scope, so the value must not change between start and stop.
		String scope = managerConfig.getSessionShareScope();

		if (dynamicRemoteEngine == null) {
			dynamicRemoteEngine =
					DynamicRemoteWebEngineFactory.createRemoteEngine(scope, managerConfig);
			dynamicRemoteEngine.registerSessionManager(this);
			dynamicRemoteEngine.start(param);
		}

		if (remoteBackupManager == null) {
			remoteBackupManager = new RemoteBackupManager(localId, dynamicRemoteEngine, managerConfig);
		}
		
		// A positive property value delays the end of start by that many seconds. For example, 5
		// sleeps 5 * 1000 = 5000 ms. Zero or a negative value skips the wait.
		int waitingSecForStableClusterStatus =
				managerConfig.getProperty("jeus.sessionmanager.cluster.stable.waiting.sec", Integer.class);
		if (waitingSecForStableClusterStatus > 0) {
			if (logger.isLoggable(SessionManagerInitDelayStart_1103_LEVEL)) {
				logger.log(SessionManagerInitDelayStart_1103_LEVEL, SessionManagerInitDelayStart_1103,
						new String[]{getInfo(), String.valueOf(waitingSecForStableClusterStatus)});
			}
			// An interrupt or any other failure during the sleep is only logged, and start carries
			// on without the rest of the wait.
			try {
				Thread.sleep(waitingSecForStableClusterStatus * 1000);
			} catch (Exception e) {
				if (logger.isLoggable(SessionManagerInitDelayException_1184_LEVEL)) {
					logger.log(SessionManagerInitDelayException_1184_LEVEL, SessionManagerInitDelayException_1184,
							new String[]{getInfo(), e.getMessage()});
				}
			}
			if (logger.isLoggable(SessionManagerInitDelayDone_1104_LEVEL)) {
				logger.log(SessionManagerInitDelayDone_1104_LEVEL, SessionManagerInitDelayDone_1104,
						new String[]{getInfo(), String.valueOf(waitingSecForStableClusterStatus)});
			}
		}

	}


	/**
	 * Only the HANOVER fail-over strategy hands local sessions to other servers on stop; every
	 * other strategy leaves them in place.
	 */
	protected void handleSessionsForStop() {
		if (managerConfig.getFailOverStrategy() == DistributedSessionManagerConfig.FAIL_OVER_TYPE.HANOVER) {
			handoverSession();
		}
	}

	@Override
	protected void doStop(Object[] param) throws Throwable {
		// Teardown reverses start. The backup manager is destroyed first, then the engine is
		// unregistered and destroyed for its scope, then the backup copies are cleared, and the
		// base stop runs last.
		if (remoteBackupManager != null) {
			remoteBackupManager.destroy();
			remoteBackupManager = null;
		}
		
		if (dynamicRemoteEngine != null) {
			dynamicRemoteEngine.unRegisterSessionManager(this);

			String scope = managerConfig.getSessionShareScope();
			DynamicRemoteWebEngineFactory.destroyRemoteEngine(scope);
			dynamicRemoteEngine = null;
		}

		if (backupStation != null) {
			backupStation.clear();
			backupStation = null;
		}

		super.doStop(param);
	}

	/**
	 * The cast expects the factory to build the distributable type and throws ClassCastException
	 * if it does not. All three times start at the same instant, and the session is marked new and
	 * tagged with this server's name as its primary before it is stored.
	 */
	protected WebSession doCreateSession(ServletContextConfig sessionConfig, String sessionId) {
		JeusDistributableWebSession session = (JeusDistributableWebSession)sessionFactory.createSession(sessionConfig);
		long creationTime = System.currentTimeMillis();
		session.setSessionId(sessionId);
		session.initializeTimes(creationTime, creationTime, creationTime, getMaxInactiveInterval());
		session.setNewStatus(true);
		session.setPrimaryServer(localId.getServerName());

		storeSession(sessionId, session);
		return session;
	}

	/**
	 * Delegates to removeSession, which also drops any backup copy held here and sends remove
	 * requests to this server's backup servers.
	 */
	protected void doDestroySession(WebSession session) {
		removeSession((JeusWebSession)session);
	}

	protected WebSession doGetSession(String externalSessionId) {
		// The sticky router splits the external id into the internal id and the name of the server
		// the id routes to.
		StickyRouter stickyRouter = sessionConfig.getStickyRouter();
		String internalId = stickyRouter.strip(externalSessionId);
		String requestedServerName = stickyRouter.getStickyServerName(externalSessionId);
		// An id with no routing info is logged and then handled as if it routed to this server.
		if (requestedServerName == null) {
			if (logger.isLoggable(SessionMustHaveRoutingInfo_1181_LEVEL)) {
				logger.log(SessionMustHaveRoutingInfo_1181_LEVEL, SessionMustHaveRoutingInfo_1181,
						new String[]{getInfo(), localId.toString(), externalSessionId});
			}
			requestedServerName = localId.getServerName();
		}

		// Activation is requested so that a passivated local session is loaded before it is
		// compared with remote copies.
		JeusDistributableWebSession localSession = getLocalSession(internalId, true);
		JeusDistributableWebSession remoteSession;
		JeusDistributableWebSession session;

		// The local copy is used directly only when the request routes to this server. Otherwise
		// remote copies are still fetched, and selectLastSession chooses between them and any
		// local copy.
		if (localSession != null && localId.getServerName().equals(requestedServerName)) {
			if (logger.isLoggable(SessionFoundLocal_1301_LEVEL)) {
				logger.log(SessionFoundLocal_1301_LEVEL, SessionFoundLocal_1301, getInfo(), externalSessionId);
			}
			session = localSession;
		} else {
			if (logger.isLoggable(StartFindSessionFromRemote_1302_LEVEL)) {
				logger.log(StartFindSessionFromRemote_1302_LEVEL, StartFindSessionFromRemote_1302,
						new String[]{getInfo(), externalSessionId});
			}
			// Search order: the routed server, then its previous backup servers, then this
			// server's backup station (taking the copy out), then a broadcast to all other
			// servers. Each step runs only if the one before it returned null.
			remoteSession = getSessionFromServer(requestedServerName, false, internalId, false);
			if (remoteSession == null) {
				remoteSession = findBackupSession(requestedServerName, internalId);
				if (remoteSession == null) {
					remoteSession = getBackupSession(internalId, true);
					if (remoteSession == null) {
						remoteSession = getSessionFully(internalId);
					}
				}
			}
			
			if (remoteSession != null && logger.isLoggable(SessionFoundRemote_1303_LEVEL)) {
				logger.log(SessionFoundRemote_1303_LEVEL, SessionFoundRemote_1303,
						new String[]{getInfo(), externalSessionId});
			}

			// When neither side has a copy, the lookup ends with null.
			session = (JeusDistributableWebSession)selectLastSession(localSession, remoteSession);
			if(session == null) {
				return null;
			}

			// A remote winner is marked remotely passivated and activated into the local station.
			// If activation throws, the session is destroyed and the lookup returns null.
			// Otherwise addSession stores it and backs it up.
			if(session == remoteSession) {
				session.setRemotePassivated(true);
				if (localStation instanceof AdvancedLocalSessionStation) {
					try {
						((AdvancedLocalSessionStation)localStation).activate(session);
					} catch(Exception e) {
						destroy(session);
						return null;
					}
				}
				addSession(remoteSession);
			}else {
				// When the local copy wins, any pending fail-back entry for this id is revoked in
				// the backup station.
				backupStation.revokeFailBackList(internalId);
			}
		}

		// A session rebuilt from a packet may carry no servlet context config, so this manager's
		// config is attached to it.
		if(session.getServletContextConfig() == null) {
			session.setServletContextConfig(sessionConfig);
		}

		return session;
	}

	/**
	 * Last-resort lookup. It asks every other current server in one broadcast, waits on the
	 * aggregator, and returns the newest valid copy or null.
	 */
	JeusDistributableWebSession getSessionFully(String internalId) {
		Set<String> currentServerSet = dynamicRemoteEngine.getAllCurrentServers();
		// This server is removed from the set so it does not ask itself; if no other servers
		// remain, the method returns null at once.
		currentServerSet.remove(localId.getServerName());
		if (!currentServerSet.isEmpty()) {
			MultiSyncAggregator<JeusDistributableWebSession> aggregator =
					dynamicRemoteEngine.broadcastAndWaitReplyToGetSession(internalId, currentServerSet);

			// The aggregator is removed from the engine's map as soon as the wait returns.
			// receiveSession then finds no aggregator for late replies and drops them.
			dynamicRemoteEngine.multiSyncAggregatorMap.remove(internalId);

			ArrayList<JeusDistributableWebSession> sessionList =
					new ArrayList<JeusDistributableWebSession>(aggregator.getAggregated());
			if (!sessionList.isEmpty()) {
				// Sorts by last-access time, newest first, and breaks ties by ascending primary
				// server name so the order is fixed. For example, copies accessed at 200 and 100
				// sort as 200, 100; two copies at 200 from servers b and a sort as a, b.
				Collections.sort(sessionList, new Comparator<JeusDistributableWebSession>() {
					@Override
					public int compare(JeusDistributableWebSession o1, JeusDistributableWebSession o2) {
						if (o1.getLastAccessedTime() != o2.getLastAccessedTime()) {
							return Long.compare(o2.getLastAccessedTime(), o1.getLastAccessedTime());
						}
						return o1.getPrimaryServer().compareTo(o2.getPrimaryServer());
					}
				});

				JeusDistributableWebSession remoteSession = sessionList.get(0);
				// Only the first candidate is validated. A valid one is removed from every other
				// server through an SCF message before it is returned.
				if (validate(remoteSession)) {
					removeRemoteSessionFully(remoteSession);
					return remoteSession;
				}
			}
		}

		return null;
	}

	/**
	 * Sorts the current servers so that every server sees the same order, picks one by hashing the
	 * internal id joined with the requested server name, and fetches from it unless the pick is
	 * the requested server itself. Returns null when there are no servers.
	 */
	private JeusDistributableWebSession findHashServerSession(String requestedServerName, String internalId) {
		Set<String> currentServerSet = dynamicRemoteEngine.getAllCurrentServers();
		if (currentServerSet.isEmpty()) {
			return null;
		}
		ArrayList<String> serverList = new ArrayList<String>(currentServerSet);
		Collections.sort(serverList);

		int hashNum = getSessionIdHashNum(internalId + requestedServerName, serverList.size());
		if (hashNum >= serverList.size()) {
			return null;
		}
		String targetServer = serverList.get(hashNum);
		if (targetServer.equals(requestedServerName)) {
			return null;
		}

		return getSessionFromServer(targetServer, false, internalId, false);
	}

	/**
	 * Maps a string to an index in [0, serverCount). The string's MD2 digest is rendered as
	 * uppercase hex, hashed with String.hashCode, reduced modulo serverCount and made
	 * non-negative. For example, a hash of -7 with 3 servers gives -7 % 3 = -1, which becomes 1. A
	 * serverCount of zero throws ArithmeticException.
	 */
	public static synchronized int getSessionIdHashNum(String internalId, int serverCount) {
		// The digest is created on first use. If the algorithm is missing, md stays null, so each
		// later call tries again and falls back.
		if (md == null) {
			try {
				md = MessageDigest.getInstance("MD2");
			} catch (NoSuchAlgorithmException e) {
				// without the digest, fall back to the plain string hash
				int hashNum = internalId.hashCode() % serverCount;
				if (hashNum < 0) {
					hashNum *= -1;
				}

				return hashNum;
			}
		}

		md.update(internalId.getBytes());
		String mdResult = DatatypeConverter.printHexBinary(md.digest());
		int hashNum = mdResult.hashCode() % serverCount;
		if (hashNum < 0) {
			hashNum *= -1;
		}

		md.reset();

		return hashNum;
	}

	protected void doUpdateSession(WebSession session, boolean synchronousSending) throws Exception {
		// Skipped before start, when no backup manager exists, and also for non-distributable and
		// expired sessions.
		if(!isStarted()){
			return;
		}
		if (!(session instanceof JeusDistributableWebSession)) {
			return;
		}
		
		if(session.isExpired()) {
			return;
		}

		JeusDistributableWebSession distSession = (JeusDistributableWebSession) session;
		// The backup level decides whether this request marks the session for replication. GET
		// marks it when the session reports get-access, ALL always marks it, ACCESS marks only the
		// accessed attributes when there are any, and other levels set nothing here.
		switch(managerConfig.getBackupLevelInt()){
			case DistributedSessionManagerConfig.BACKUP_LEVEL_GET:
				if (distSession.getAccess()){
					distSession.setNeedUpdate(true);
				}
				break;
			case DistributedSessionManagerConfig.BACKUP_LEVEL_ALL:
				distSession.setNeedUpdate(true);
				break;
			case DistributedSessionManagerConfig.BACKUP_LEVEL_ACCESS:
				if (!distSession.getAccessedAttributeSet().isEmpty()){
					distSession.setNeedUpdateOnlyAccess(true);
				}
				break;
			default:
				break;
		}

		// A flag already set during the request also triggers the backup, whatever the level.
		if (distSession.isNeedUpdate() || distSession.needUpdateOnlyAccess()){
			remoteBackupManager.backupToRemote(distSession, false);
			// Both the update flag and the get-access flag are cleared after sending, so the next
			// request is judged again from scratch.
			distSession.setNeedUpdate(false);
			distSession.setGetAccess(false);
		}
	}

	/**
	 * Asks each other current server in turn with the full-search flag, so a peer can fall back to
	 * its backup copy, and stops at the first server that returns a session. Returns null if none
	 * does.
	 */
	private JeusDistributableWebSession fullSearchSession(String internalId) {
		JeusDistributableWebSession session = null;
		Set<String> servers = dynamicRemoteEngine.getAllCurrentServers();
		for (String targetServer : servers) {
			if (localId.getServerName().equals(targetServer)) {
				continue;
			}
			session = getSessionFromServer(targetServer, false, internalId, true);
			if (session != null) { // get session
				break;
			}
		}
		return session;
	}
	
	/**
	 * Stores a session fetched from elsewhere as a local session, drops any backup copy of it held
	 * here, and sends it to this server's backup servers. Nothing happens before start, and a
	 * failed send is ignored so the lookup still succeeds.
	 */
	void addSession(JeusDistributableWebSession session) {
		if(!isStarted()) {
			return;
		}

		storeSession(session.getInternalId(), session);
		removeBackupSession(session.getInternalId());
		try {
			remoteBackupManager.backupToRemote(session, false);
		}catch(Exception e) {
		}
	}
	
	
	/**
	 * Removes a local session everywhere: from the local store, from the backup station here, and
	 * from each backup server of this server. A null session is ignored.
	 */
	protected void removeSession(JeusWebSession session) {
		if (session == null) {
			return;
		}
		String internalId = session.getInternalId();
		removeSession(internalId);
		removeBackupSession(internalId);

		destroyRemoteBackupSession(localId.getServerName(), internalId);

		if (logger.isLoggable(SessionWasRemoved_1314_LEVEL)) {
			logger.log(SessionWasRemoved_1314_LEVEL, SessionWasRemoved_1314, new String[]{getInfo(), session.getId()});
		}
	}

	JeusDistributableWebSession getLocalSession(String internalId, boolean needActivation) {
		return (JeusDistributableWebSession)localStation.getSession(internalId, needActivation);
	}

	/**
	 * Returns null instead of throwing when the factory builds another session type; callers that
	 * check for null then skip the rebuild.
	 */
	JeusDistributableWebSession createJeusDistributableWebSessionType() {
		JeusWebSession session = (JeusWebSession) sessionFactory.createSession(sessionConfig);
		if (!(session instanceof JeusDistributableWebSession)) {
			return null;
		}
		return (JeusDistributableWebSession) session;
	}

	/**
	 * Pulls a session from targetServer with a MIGRATE_SESSION request and rebuilds it locally.
	 * Returns null for a null or local target, no reply, an error reply, empty contents, a factory
	 * of another type, or a failed rebuild.
	 */
	protected JeusDistributableWebSession getSessionFromServer(
			String targetServer, boolean isBackup, String internalId, boolean isFullSearch) {
		String myServerName = localId.getServerName();
		if (targetServer != null) {
			if (targetServer.equals(myServerName)) {
				return null;
			}

			// A shared manager addresses the packet by the target server's name, and any other
			// manager by its own SM name. The payload is the internal id's bytes.
			SessionPacket sendPacket =
					SessionPacket.makeSessionPacket(
							MIGRATE_SESSION,
							isSharedSessionManager() ? targetServer : localId.getSmName(),
									new ByteArray(internalId.getBytes()));

			// Without a flag the peer's migrate looks only in its local store. FULL_SEARCH lets it
			// fall back to its backup copy, and FROM_BACKUP makes it read the backup copy only.
			if (isBackup) {
				if (isFullSearch) {
					sendPacket.setFlag(FULL_SEARCH_FROM_BACKUP);
				} else {
					sendPacket.setFlag(FROM_BACKUP);
				}
			} else {
				if (isFullSearch) {
					sendPacket.setFlag(FULL_SEARCH);
				}
			}

			SessionPacket receivePacket =
					dynamicRemoteEngine.getRemoteSession(getName(), targetServer, sendPacket, internalId);

			if (receivePacket != null) {
				// The EREPLY opcode is what migrate returns when the peer is not started. It is
				// logged here and the method returns null.
				if (receivePacket.getOpcode() == MIGRATE_SESSION + EREPLY) {
					if (logger.isLoggable(ReceiveErrorPacket_3188_LEVEL)) {
						logger.log(ReceiveErrorPacket_3188_LEVEL, ReceiveErrorPacket_3188,
								new String[]{localId.toString(), targetServer});
					}
				} else {
					List<ByteArray> contentsList = receivePacket.getContentsList();
					if ((contentsList == null) || (contentsList.isEmpty())) {
						return null;
					}

					JeusDistributableWebSession session = createJeusDistributableWebSessionType();
					if (session != null) {
						try {
							MemoryReplicateSession memoryReplicateSession =
									MemoryReplicateSession.getMemoryReplicateSession(contentsList);
							session.initByMemoryReplicateSession(memoryReplicateSession);
							// A copy taken from the primary was removed there by migrate, so the
							// copies on the primary's backup servers are destroyed as well.
							if (!isBackup) {
								destroyRemoteBackupSession(targetServer, internalId);
							}
							return session;

						} catch (Exception e) {
							if (logger.isLoggable(GetSessionFailed_1383_LEVEL)) {
								logger.log(GetSessionFailed_1383_LEVEL, GetSessionFailed_1383,
										new String[]{localId.toString(), internalId, targetServer}, e);
							}
							return null;
						}
					}
				}
			}
		}

		return null;
	}


	/**
	 * Tries, in list order, the servers the engine records as earlier backups of requestFrom. The
	 * first copy found is taken and returned.
	 */
	private JeusDistributableWebSession findBackupSession(String requestFrom, String internalId) {
		JeusDistributableWebSession session = null;
		List<String> previousBackupServerLists =
				dynamicRemoteEngine.getPreviousBackupServerList(requestFrom);
		for (String backupServer : previousBackupServerLists) {
			session = getSessionFromServer(backupServer, true, internalId, false);
			if (session != null) {
				break;
			}
		}
		return session;
	}


	/**
	 * Rebuilds a session from the byte copy in the backup station; when remove is true the copy is
	 * also taken out. Returns null when not started, when there is no copy, or when the factory
	 * builds another type.
	 */
	JeusDistributableWebSession getBackupSession(String internalId, boolean remove) {
		if(!isStarted()) {
			return null;
		}
		MemoryReplicateSession byteSession = backupStation.getSession(internalId, remove);

		if (byteSession == null) {
			return null;
		}

		JeusDistributableWebSession session = createJeusDistributableWebSessionType();
		if (session == null){
			return null;
		}
		session.initByMemoryReplicateSession(byteSession);
		return session;
	}

	/**
	 * Reads the copy that serverName backed up here through the station's passivation-aware
	 * lookup, rebuilds it, and carries over the file-passivated mark.
	 */
	private JeusDistributableWebSession getUpgradeSession(String serverName, String internalId) {
		if(!isStarted()) {
			return null;
		}
		MemoryReplicateSession byteSession = backupStation.getSessionWithPassivation(serverName, internalId);

		if (byteSession == null) {
			return null;
		}

		JeusDistributableWebSession session = createJeusDistributableWebSessionType();
		if (session == null){
			return null;
		}
		session.initByMemoryReplicateSession(byteSession);
		if(byteSession.isFilePassivated()) {
			session.setFilePassivated(true);
		}
		return session;
	}



	/**
	 * Peer side of getSessionFromServer. The reply is the received packet, reused. When not
	 * started the reply carries the error opcode; when no session is found it is a REPLY with
	 * empty contents, which the requester reads as not found.
	 */
	public SessionPacket migrate(String internalId, SessionPacket receivePacket, boolean fromBackup, boolean fullSearch) {
		if (!isStarted()) {
			receivePacket.setOpcode(MIGRATE_SESSION + EREPLY);
			receivePacket.setErrorCode(0);
			return receivePacket;
		}

		JeusDistributableWebSession session;
		if (fromBackup) {
			session = getBackupSession(internalId, true);
		} else {
			session = getLocalSession(internalId, true);
			// An invalid local session counts as absent, so a full search can still fall back to
			// the backup copy.
			if (!validate(session)){
				session = null;
			}
			if(session == null && fullSearch) {
				session = getBackupSession(internalId, true);
			}
		}

		if (session == null) {
			receivePacket.setOpcode(MIGRATE_SESSION + REPLY);
			receivePacket.resetContents();
			return receivePacket;
		}
		
		// A session taken from the local store is removed here because the requester will hold it;
		// failures are ignored. A backup copy was already taken out by getBackupSession with
		// remove true.
		if (!fromBackup) {
			try {
				removeSession(internalId);
			} catch(Exception e) {
				// don't care
			}
		}

		List<ByteArray> serializedSession = new ArrayList<>();
		try {
			// The session is marked migrated and serialized into the reply. A serialization
			// failure still sends a REPLY, with empty contents.
			session.setMigrated(true);
			session.serializeSessionForMigration(serializedSession);
			receivePacket.setContentsList(serializedSession);
		} catch (Exception e) {
			if (logger.isLoggable(SessionSerializeFailed_2781_LEVEL)) {
				logger.log(SessionSerializeFailed_2781_LEVEL, SessionSerializeFailed_2781, session.getId(), e);
			}
			receivePacket.resetContents();
		}

		receivePacket.setOpcode(MIGRATE_SESSION + REPLY);
		return receivePacket;
	}

	/**
	 * Sends REMOVE_SESSION for internalId to one server, with FROM_BACKUP set when the request
	 * concerns a backup copy. Does nothing before start or for a null or empty target.
	 */
	void destroyFromServer(String targetServer, String internalId, boolean fromBackup) {
		if(!isStarted()) {
			return;
		}
		if ((targetServer == null) || (targetServer.isEmpty())) {
			return;
		}
		if (logger.isLoggable(SessionWillRemovedFrom_1316_LEVEL)) {
			logger.log(SessionWillRemovedFrom_1316_LEVEL, SessionWillRemovedFrom_1316,
					new String[]{getInfo(), localId.toString(), internalId, targetServer});
		}

		SessionPacket sendPacket =
				SessionPacket.makeSessionPacket(
						REMOVE_SESSION,
						isSharedSessionManager() ? targetServer : localId.getSmName(),
						new ByteArray(internalId.getBytes()));
		if (fromBackup) {
			sendPacket.setFlag(FROM_BACKUP);
		}

		dynamicRemoteEngine.removeSession(targetServer, sendPacket, internalId);
	}

	/**
	 * Sends a backup removal to every server the engine lists as a backup of primaryServer.
	 */
	void destroyRemoteBackupSession(String primaryServer, String internalId) {
		List<String> backupServerList = dynamicRemoteEngine.getBackupServerList(primaryServer);
		for (String backupServer : backupServerList) {
			destroyFromServer(backupServer, internalId, true);
		}
	}

	/**
	 * A null copy or a file-passivated copy is not stored.
	 */
	private void addBackupSession(String targetServer, MemoryReplicateSession session) {
		if ((session != null) && (!session.isFilePassivated())) {
			backupStation.addBackupSession(targetServer, session.getInternalId(), session);
		}
	}

	/**
	 * Accepts a batch from targetServer only when the engine is about to update its backup table
	 * or already lists this server as a backup of targetServer; otherwise the batch is dropped.
	 */
	public void addBackupSession(int sessionCount, List<ByteArray> serializedSessionList, String targetServer) {
		if (dynamicRemoteEngine.willUpdateBackupTable() ||
				dynamicRemoteEngine.getBackupServerList(targetServer).contains(localId.getServerName())) {
			backupStation.addBackupSessions(sessionCount, serializedSessionList, targetServer);
		}
	}

	/**
	 * Under the UPGRADE strategy, a session already upgraded from backup to local is removed as a
	 * local session, together with the copies on this server's backup servers. Otherwise only the
	 * backup station's copy is removed.
	 */
	public void removeBackupSession(String internalId) {
		if(!isStarted()){
			return;
		}
		
		if (managerConfig.getFailOverStrategy() == DistributedSessionManagerConfig.FAIL_OVER_TYPE.UPGRADE &&
				backupStation.isSessionUpgraded(internalId)) {
			removeSession(internalId);
			destroyRemoteBackupSession(localId.getServerName(), internalId);
			return;
		}
		backupStation.removeSession(internalId);
	}

	/**
	 * Sends every local session to the backup servers; the overload below limits the dump to the
	 * given targets.
	 */
	public void dumpBackup(){
		if (!isStarted()) {
			return;
		}
		remoteBackupManager.dumpBackup(localStation.entrySet());
	}

	public void dumpBackup(List<String> targetServerList){
		if(!isStarted()) {
			return;
		}

		remoteBackupManager.dumpBackup(localStation.entrySet(), targetServerList);
	}

	/**
	 * Destroys the local session named by the notice, if there is one, and drops any backup copy
	 * of it held here.
	 */
	public void destroyByGMSNotify(String sessionId) {
		JeusWebSession session = getLocalSession(sessionId, true);
		destroyInternal(session);
		removeBackupSession(sessionId);
	}

	/**
	 * Removes the session from the local store, runs the base destroy, then sends a stand-alone
	 * copy with the same id through the backup manager. A null session is ignored.
	 */
	private void destroyInternal(JeusWebSession session) {
		if (session == null) {
			return;
		}

		removeSession(session.getInternalId());
		super.destroyInternal(session);

		// send an already expired copy so the backup servers drop the session
		JeusDistributableWebSession removalSession = createJeusDistributableWebSessionType();
		// Only the id and the times are set, so no attributes of the destroyed session travel with
		// the copy. A failed send is ignored.
		removalSession.initializeTimes(0, 0, 0, 1);
		removalSession.setSessionId(session.getInternalId());
		try {
			remoteBackupManager.backupToRemote(removalSession, false);
		} catch (Exception e) {
		}
	}

	/**
	 * Asks primaryServer to dump its sessions back here (REQUEST_DUMP_BACKUP). A shared manager
	 * addresses the packet by server name, and any other manager by application name. Only a
	 * request the engine reports as sent is logged.
	 */
	protected void doRequestRecovery(String applicationName, String primaryServer) {
		if((primaryServer == null) || primaryServer.isEmpty()) {
			return;
		}

		SessionPacket sendPacket =
				SessionPacket.makeSessionPacket(
						REQUEST_DUMP_BACKUP,
						isSharedSessionManager() ? primaryServer : applicationName);

		if (dynamicRemoteEngine.requestDumpBackup(primaryServer, sendPacket)) {
			if (logger.isLoggable(RequestDumpBackup_3115_LEVEL)) {
				logger.log(RequestDumpBackup_3115_LEVEL, RequestDumpBackup_3115, new String[]{getInfo(), primaryServer});
			}
		}
	}

	/**
	 * Same addressing as recovery, but with REQUEST_FAIL_BACK. A null or empty target does
	 * nothing.
	 */
	protected void doRequestFailBack(String applicationName, String requestedFailBackServer) {
		if ((requestedFailBackServer == null) || (requestedFailBackServer.isEmpty())) {
			return;
		}

		SessionPacket sendPacket =
				SessionPacket.makeSessionPacket(
						REQUEST_FAIL_BACK,
						isSharedSessionManager() ? requestedFailBackServer : applicationName);

		if (dynamicRemoteEngine.requestFailBack(requestedFailBackServer, sendPacket)) {
			if (logger.isLoggable(RequestFailBack_3505_LEVEL)) {
				logger.log(RequestFailBack_3505_LEVEL, RequestFailBack_3505,
						new String[]{getInfo(), requestedFailBackServer});
			}
		}
	}

	@Override
	public String toString() {
		return "JeusDistributedSessionManager[" + getName() + "]" ;
	}

	/**
	 * Periodic pass: expire local sessions, expire backup copies, check the backup thread, and let
	 * the engine take over when a primary server name is configured. Any throwable is swallowed,
	 * so none reaches the caller.
	 */
	public void  doScavenge() {
		try {
			scavengeLocal();
			scavengeBackup();
			remoteBackupManager.checkBackupThread();

			if(managerConfig.getPrimaryServerName() != null) {
				dynamicRemoteEngine.takeOver(true);
			}
		} catch (Throwable t) {
		}
	}
	private void scavengeLocal() {
		// Runs while started or while stopping, so local sessions still expire during a stop.
		if(!isStarted() && !isStopping()){
			return;
		}

		int totalSessionCount = localStation.getTotalSessionCount();
		if (totalSessionCount <= 0) {
			if (logger.isLoggable(JeusMessage_Session_Default.LocalSessionIsEmpty_2002_LEVEL)) {
				logger.log(JeusMessage_Session_Default.LocalSessionIsEmpty_2002_LEVEL,
						JeusMessage_Session_Default.LocalSessionIsEmpty_2002, getInfo());
			}
			return ;
		}

		// The station returns the sessions it found invalid, and each is destroyed in turn. valid
		// is derived: 10 sessions with 3 invalid gives 7.
		List<WebSession> invalidateSessionList = localStation.scavenge(null);

		final int invalid = invalidateSessionList.size();
		final int valid = totalSessionCount - invalid;
		final int activeSessionCount = localStation.getActiveSessionCount();
		final int passivatedSessionCount = localStation.getPassivatedSessionCount();

		// The full summary is logged at the message's own level only when something was invalid or
		// passivated; a quiet pass logs at FINE.
		if (invalid > 0 || passivatedSessionCount > 0) {
			for (WebSession invalidateSession : invalidateSessionList) {
				destroy(invalidateSession);
			}
			if (logger.isLoggable(LocalSessionScavenged_1502_LEVEL)) {
				logger.log(LocalSessionScavenged_1502_LEVEL, LocalSessionScavenged_1502,
						new String[]{managerConfig.getSessionManagerName(),
						String.valueOf(totalSessionCount),
						String.valueOf(valid),
						String.valueOf(invalid),
						String.valueOf(activeSessionCount),
						String.valueOf(passivatedSessionCount)});
			}
		} else {
			logger.log(Level.FINE, LocalSessionScavenged_1502,
					new String[]{managerConfig.getSessionManagerName(),
					String.valueOf(totalSessionCount),
					String.valueOf(valid),
					String.valueOf(invalid),
					String.valueOf(activeSessionCount),
					String.valueOf(passivatedSessionCount)});
		}
	}

	private void scavengeBackup() {
		if(!isStarted()){
			return;
		}
		backupStation.scavenge(null);
	}

	/**
	 * Registers userId with internalSessionId under a scope: the shared scope when the manager is
	 * named after the server, otherwise the manager's name. On failure the engine takes over with
	 * false and the request is retried once; the retry's result is returned.
	 */
	public boolean requestLogin(String userId, String internalSessionId) {
		if(!isStarted()){
			return false;
		}
		boolean result;
		String scope = getName().equals(localId.getServerName()) ? SHARED_SCOPE : getName();
		LoginInformation loginInformation = new LoginInformation(scope, userId, internalSessionId);
		if (!(result = dynamicRemoteEngine.requestLogin(loginInformation))) {
			dynamicRemoteEngine.takeOver(false);
			result = dynamicRemoteEngine.requestLogin(loginInformation);
			if(!result && logger.isLoggable(RequestLoginFailed_4174_LEVEL)) {
				logger.log(RequestLoginFailed_4174_LEVEL, RequestLoginFailed_4174, userId);
			}
		}

		return result;
	}

	/**
	 * Mirrors requestLogin, except that the LoginInformation is built with the extra true argument
	 * and logout requests are sent.
	 */
	public boolean requestLogout(String userId, String internalSessionId) {
		if(!isStarted()){
			return false;
		}
		boolean result;
		String scope = getName().equals(localId.getServerName()) ? SHARED_SCOPE : getName();
		LoginInformation loginInformation = new LoginInformation(scope, userId, internalSessionId, true);
		if (!(result = dynamicRemoteEngine.requestLogout(loginInformation))) {
			dynamicRemoteEngine.takeOver(false);
			result = dynamicRemoteEngine.requestLogout(loginInformation);
			if(!result && logger.isLoggable(RequestLogoutFailed_4177_LEVEL)) {
				logger.log(RequestLogoutFailed_4177_LEVEL, RequestLogoutFailed_4177, userId);
			}
		}

		return result;
	}

	public int getActiveSessionCount() {
		return localStation.getActiveSessionCount();
	}

	public int getPassivatedSessionCount() {
		return localStation.getPassivatedSessionCount();
	}

	public String getBackupServerName() {
		return dynamicRemoteEngine.getBackupServersName();
	}

	public void setPassivationTimeout(long timeout) {
		managerConfig.setPassivationTimeout(timeout);
	}

	/**
	 * Returns -1 when file passivation is off, whatever timeout is configured.
	 */
	public long getPassivationTimeout() {
		if (managerConfig.useFile()){
			return managerConfig.getPassivationTimeout();
		}
		return -1;
	}

	public void setReadTimeout(long value) {
		managerConfig.setReadTimeout(value);
	}

	public void setConnectTimeout(long value) {
		managerConfig.setConnectTimeout(value);
	}

	public long getReadTimeout() {
		return managerConfig.getReadTimeout();
	}

	public long getConnectTimeout() {
		return managerConfig.getConnectTimeout();
	}

	public boolean useFile() {
		return managerConfig.useFile();
	}

	/**
	 * Returns 0 when not started, since the station may have been nulled by doStop.
	 */
	public long getBackupSessionCount(){
		if (isStarted()) {
			return backupStation.getActiveSessionCount();
		} else {
			return 0;
		}
	}

	public long getConnectionCount() {
		if(isStarted()) {
			return dynamicRemoteEngine.getConnectionCount();
		}else {
			return 0;
		}
	}

	public long getPassivatedBackupSessionCount(){
		if (isStarted()) {
			return backupStation.getPassivatedSessionCount();
		} else {
			return 0;
		}
	}

	/**
	 * The backup station is scavenged with the same limit first. Only the base class's count of
	 * local sessions is returned.
	 */
	@Override
	public int removeTimeExceededSession(int timeMin) {
		backupStation.scavenge( timeMin);
		return super.removeTimeExceededSession(timeMin);
	}
	
	/**
	 * Returns sessions to targetServer. If this server still holds that server's backup copies,
	 * those are sent. Otherwise the sessions upgraded from its copies are taken out of the local
	 * store, turned into replication copies, recorded in the backup station under targetServer,
	 * and sent.
	 */
	public void failBack(String targetServer) {
		if(!isStarted()) {
			return;
		}
		Collection<MemoryReplicateSession> needFailBackSessions =
				backupStation.getSessionFromServer(targetServer);

		if (needFailBackSessions.isEmpty()) {
			needFailBackSessions = new ArrayList<MemoryReplicateSession>();
			ArrayList<String> failBackSessionId =
					backupStation.getUpgradeSessionListFromServer(targetServer);

			for (String internalId : failBackSessionId) {
				JeusDistributableWebSession localSession;

				localSession = getLocalSession(internalId, false);

				if (localSession == null) {
					continue;
				}

				MemoryReplicateSession memoryReplicateSession = localSession.getMemoryReplicatedSession();
				// A session without a stored replication copy is serialized from its current
				// state; if that fails, the session is skipped and stays local.
				if (memoryReplicateSession == null) {
					// A session created or used here holds its attributes live, so its current
					// state is what goes back.
					List<ByteArray> serializedSession = new ArrayList<ByteArray>();
					try {
						localSession.serializeSessionForReplication(serializedSession, false);
						memoryReplicateSession = MemoryReplicateSession.getMemoryReplicateSession(serializedSession);
					} catch (Exception e) {
						continue;
					}
				}
				// The local copy and the copies on this server's backup servers are removed before
				// sending, so only targetServer will hold the session.
				removeSession(internalId);
				destroyRemoteBackupSession(localId.getServerName(), internalId);

				backupStation.backupLocalSession(targetServer, internalId, memoryReplicateSession);
				needFailBackSessions.add(memoryReplicateSession);
			}

			// The upgrade list for targetServer is cleared, including ids skipped above because no
			// local session was found.
			backupStation.removeUpgradeSessionListFromServer(targetServer);
		}

		if (needFailBackSessions.isEmpty()) {
			if (logger.isLoggable(SkipFailBackByNotAvailable_3511_LEVEL)) {
				logger.log(SkipFailBackByNotAvailable_3511_LEVEL, SkipFailBackByNotAvailable_3511,
						new Object[]{managerName, targetServer});
			}
			return;
		}

		remoteBackupManager.failBack(targetServer, needFailBackSessions, managerName);
	}

	/**
	 * Sends every local session to other servers through the backup manager. With no sessions it
	 * only logs. Failures are logged and never thrown, so stop goes on.
	 */
	private void handoverSession() {
		if (logger.isLoggable(StartHandover_4701_LEVEL)) {
			logger.log(StartHandover_4701_LEVEL, StartHandover_4701, new String[]{getInfo()});
		}
		if(getAllSessionCount() == 0) {
			if (logger.isLoggable(SkippedHandoverByNoSession_4702_LEVEL)) {
				logger.log(SkippedHandoverByNoSession_4702_LEVEL, SkippedHandoverByNoSession_4702, new String[]{getInfo()});
			}
			return;
		}
		try {
			remoteBackupManager.handoverSession(localStation.entrySet());
		} catch (Throwable t) {
			if (logger.isLoggable(HandoverSessionFailedException_4772_LEVEL)) {
				logger.log(HandoverSessionFailedException_4772_LEVEL, HandoverSessionFailedException_4772,
						new String[]{getInfo(), t.getMessage()}, t);
			} else {
				logger.log(Level.INFO, HandoverSessionFailedException_4772, new String[]{getInfo(), t.getMessage()});
			}
		}
	}

	/**
	 * Spreads the copies this server holds for a failed server across the remaining servers, this
	 * one included, so that each copy becomes a local session somewhere.
	 */
	public void handoverSession(String failedServerName) {
		if (logger.isLoggable(StartBackupHandover_4706_LEVEL)) {
			logger.log(StartBackupHandover_4706_LEVEL, StartBackupHandover_4706, new String[]{getInfo(), failedServerName});
		}

		Collection<MemoryReplicateSession> targetBackupSessions = backupStation.getSessionFromServer(failedServerName);
		if (targetBackupSessions.isEmpty()) {
			if (logger.isLoggable(SkippedBackupHandoverByNoSession_4707_LEVEL)) {
				logger.log(SkippedBackupHandoverByNoSession_4707_LEVEL, SkippedBackupHandoverByNoSession_4707,
						new String[]{getInfo()});
			}
			return;
		}

		try {
			// The failed server is removed from the engine's set. If no server remains, the copies
			// stay where they are.
			Set<String> currentServerSet = dynamicRemoteEngine.getAllCurrentServers();
			if (currentServerSet != null) {
				currentServerSet.remove(failedServerName);
			}

			if ((currentServerSet == null) || currentServerSet.isEmpty()) {
				if (logger.isLoggable(SkippedHandoverByNoServer_4703_LEVEL)) {
					logger.log(SkippedHandoverByNoServer_4703_LEVEL, SkippedHandoverByNoServer_4703,
							new String[]{localId.getSmName()});
				}
				return;
			}

			ArrayList<String> serverList = new ArrayList<String>(currentServerSet);
			int maxUnit =
					managerConfig.getProperty("jeus.sessionmanager.dumpbackup.max", Integer.class);
			int otherServerCount = currentServerSet.size();
			// The latch counts one per remaining server. The local share below counts it down
			// itself, and each HandoverSessionWork is given the latch.
			CountDownLatch countDownLatch = new CountDownLatch(otherServerCount);
			ManagedThreadPool threadPool = ManagedThreadPoolFactory.getSystemThreadPool();

			DistributedBackupList localHandoverSessionList = null;
			// With a single remaining server, the whole set is handled locally when that server is
			// this one.
			if (otherServerCount == 1) {
				String spreadServerName = serverList.get(0);
				if (spreadServerName.equals(localId.getServerName())) {
					localHandoverSessionList = new DistributedBackupList(maxUnit);
					localHandoverSessionList.addBackupSessions(targetBackupSessions);
				}
			} else {
				// With several remaining servers, sorting gives every server the same order, and
				// each session goes to index getSessionIdHashNum(id + failed server name, count).
				// For example, with servers a, b, c, an index of 2 sends the session to c.
				Collections.sort(serverList);
				ArrayList<DistributedBackupList> backupLists = new ArrayList<DistributedBackupList>(otherServerCount);
				for (int count = 0; count < otherServerCount; count++) {
					DistributedBackupList backupList = new DistributedBackupList(maxUnit);
					backupLists.add(backupList);
				}

				for (MemoryReplicateSession memoryReplicateSession : targetBackupSessions) {
					String sessionId = memoryReplicateSession.getInternalId();
					int targetMod = getSessionIdHashNum(sessionId + failedServerName, otherServerCount);
					DistributedBackupList list = backupLists.get(targetMod);
					list.addBackupSession(memoryReplicateSession);

					String spreadServerName = serverList.get(targetMod);
					// If this server is the backup of the chosen server, it keeps a backup copy of
					// the session right away.
					if (localId.getServerName().equals(dynamicRemoteEngine.getBackupServer(spreadServerName))) {
						addBackupSession(spreadServerName, memoryReplicateSession);
					}
				}

				// This server's list is held for direct handling; each other list is submitted to
				// the system thread pool.
				for (int count = 0; count < otherServerCount; count++) {
					String spreadServerName = serverList.get(count);
					if (spreadServerName.equals(localId.getServerName())) {
						localHandoverSessionList = backupLists.get(count);
					} else {
						HandoverSessionWork handoverSessionWork =
								new HandoverSessionWork(dynamicRemoteEngine, localId, maxUnit, countDownLatch);
						DistributedBackupList spreadSessionList = backupLists.get(count);
						handoverSessionWork.setDumpBackupList(spreadServerName, spreadSessionList);

						threadPool.submit(handoverSessionWork);
					}
				}
			}

			if (localHandoverSessionList != null) {
				addHandoverSessionDirectly(failedServerName, localHandoverSessionList);
				countDownLatch.countDown();
			}
			try {
				if (logger.isLoggable(HandoverSessionWaitingOtherServer_4731_LEVEL)) {
					logger.log(HandoverSessionWaitingOtherServer_4731_LEVEL, HandoverSessionWaitingOtherServer_4731,
							new String[] {localId.getSmName(), String.valueOf(otherServerCount)});
				}
				// Waits until every share counts down. An interrupt ends the method, and the
				// completion message is logged in both cases.
				countDownLatch.await();
			} catch (Throwable e) {
				return;
			} finally {
				if (logger.isLoggable(HandoverSessionComplete_4741_LEVEL)) {
					logger.log(HandoverSessionComplete_4741_LEVEL, HandoverSessionComplete_4741, localId.getSmName());
				}
			}
		} catch (Throwable t) {
			if (logger.isLoggable(HandoverBackupSessionFailedException_4773_LEVEL)) {
				logger.log(HandoverBackupSessionFailedException_4773_LEVEL, HandoverBackupSessionFailedException_4773,
						new String[]{getInfo(), t.getMessage()}, t);
			} else {
				logger.log(Level.INFO, HandoverBackupSessionFailedException_4773, new String[]{getInfo(), t.getMessage()});
			}
		}
	}

	/**
	 * Receives sessions sent back by serverFrom and stores them as local sessions. Only those
	 * storeSession reports as new (a null return) are counted. Nothing happens unless the manager
	 * is running.
	 */
	public void addFailBackSessions(int backupCount, List<ByteArray> serializedSessionList, String serverFrom) {
		if(!isRunning()) {
			return;
		}
		
		String myBackupServer = getBackupServerName();
		// When the sender is one of this server's backup servers, no copy is sent back to it.
		boolean needToBackup = !dynamicRemoteEngine.getBackupServerList().contains(serverFrom);
		int count = 0;
		// Each of the backupCount passes reads a session from serializedSessionList. A read
		// failure ends the whole batch before the done message; invalid copies are skipped.
		for (int i = 0; i < backupCount; i++) {
			MemoryReplicateSession failBackedSession;
			JeusDistributableWebSession session;

			try {
				failBackedSession = MemoryReplicateSession.getMemoryReplicateSession(serializedSessionList);
			} catch (Exception e) {
				if (logger.isLoggable(BackupSessionFailedByReadFail_3373_LEVEL)) {
					logger.log(BackupSessionFailedByReadFail_3373_LEVEL, BackupSessionFailedByReadFail_3373,
							new String[]{localId.toString(), serverFrom}, e);
				}
				return ;
			}

			boolean valid = failBackedSession.validate(); 
			if (valid) {
				session = createJeusDistributableWebSessionType();
				session.initByMemoryReplicateSession(failBackedSession);
				if (storeSession(session.getInternalId(), session) == null) {
					if (logger.isLoggable(FailBackSessionReceive_3510_LEVEL)) {
						logger.log(FailBackSessionReceive_3510_LEVEL, FailBackSessionReceive_3510, session.getInternalId());
					}
					count++;
				}

				try {
					// A received session is backed up only when a backup server name is known, the
					// manager exists, and the sender is not a backup of this server. A failed
					// backup is logged and the loop goes on.
					if (needToBackup && (myBackupServer != null) && (remoteBackupManager != null)) {
						remoteBackupManager.backupToRemote(session, false);
					}
				} catch (Exception e) {
					if (logger.isLoggable(FailBackFailedButContinue_3512_LEVEL)) {
						logger.log(FailBackFailedButContinue_3512_LEVEL, FailBackFailedButContinue_3512, myBackupServer, e);
					}
				}
			}
		}

		if (logger.isLoggable(FailBackReceiveDone_3509_LEVEL)) {
			logger.log(FailBackReceiveDone_3509_LEVEL, FailBackReceiveDone_3509,
					new String[]{serverFrom, String.valueOf(count)});
		}
	}

	/**
	 * Reads a length-prefixed id: a big-endian int, then that many bytes decoded with the platform
	 * default charset. Bytes are read in chunks of at most 8192, so the buffer never exceeds that
	 * size; for example, a length of 10000 reads 8192 and then 1808. Zero gives an empty string, a
	 * negative length throws IOException, and a short stream throws from readFully.
	 */
	public String readSessionId(DataInputStream dataInputStream) throws Exception {
		int sessionIdLength = dataInputStream.readInt();
		if (sessionIdLength < 0) {
			throw new IOException("Invalid session id length: " + sessionIdLength);
		}
		int bufferSize = Math.min(sessionIdLength, 8192);
		ByteArrayOutputStream sessionIdOut = new ByteArrayOutputStream(bufferSize);
		byte [] buffer = new byte[bufferSize];
		int remaining = sessionIdLength;
		while (remaining > 0) {
			int chunk = Math.min(remaining, buffer.length);
			dataInputStream.readFully(buffer, 0, chunk);
			sessionIdOut.write(buffer, 0, chunk);
			remaining -= chunk;
		}
		return new String(sessionIdOut.toByteArray());
	}


	public void clearBackup() {
		if (!isStarted()) {
			return;
		}
		// For each primary that has copies here, this server's copies are dropped in two cases:
		// fail-over is on, no backups are listed for the primary, and the engine reports an
		// upgrade for it; or backups are listed and this server is not among them.
		List<String> primaryList = backupStation.getBackupServerList();
		String myServerName = localId.getServerName();

		for (String primaryServerName : primaryList) {
			List<String> backupServerList =
					dynamicRemoteEngine.getBackupServerList(primaryServerName);

			if ((managerConfig.getFailOverStrategy() != DistributedSessionManagerConfig.FAIL_OVER_TYPE.NONE) &&
					backupServerList.isEmpty() &&
					dynamicRemoteEngine.isUpgradePerformed(primaryServerName)) {
				backupStation.clearServerBackup(primaryServerName);
			}

			if ( (!backupServerList.isEmpty()) &&
					(!backupServerList.contains(myServerName))) {
				backupStation.clearServerBackup(primaryServerName);
			}
		}
	}

	/**
	 * Removes the local and backup copies at once. The removal requests to this server's backup
	 * servers run on a new thread, so the caller does not wait for them.
	 */
	public void removePrimarySession(final String internalId) {
		removeSession(internalId);
		removeBackupSession(internalId);

		new Thread() {
			@Override
			public void run() {
				destroyRemoteBackupSession(localId.getServerName(), internalId);
			}
		}.start();

		if (logger.isLoggable(SessionWasRemoved_1314_LEVEL)) {
			logger.log(SessionWasRemoved_1314_LEVEL, SessionWasRemoved_1314, new String[]{getInfo(), internalId});
		}
	}

	public boolean allowFailBack() {
		return managerConfig.allowFailBack();
	}

	public void addFailedServer(String serverName) {
		dynamicRemoteEngine.addFailedServer(serverName);
	}

	/**
	 * Promotes every copy this server holds for downedServer to a local session, sends all of them
	 * to this server's backup servers in one dump, and records their ids under downedServer so
	 * that failBack can return them later.
	 */
	public void upgradeBackupSession(String downedServer) {
		if (logger.isLoggable(UpgradeStarted_4301_LEVEL)) {
			logger.log(UpgradeStarted_4301_LEVEL, UpgradeStarted_4301, downedServer);
		}

		Collection<String> upgradeSessionIds = backupStation.getSessionIdFromServer(downedServer);
		String backupServer = dynamicRemoteEngine.getBackupServerName();
		Map<String, WebSession> upgradedSessionMap = new HashMap<String, WebSession>();
		ArrayList<String> failBackSessionList = new ArrayList<String>();

		for (String internalId : upgradeSessionIds) {
			JeusDistributableWebSession session = getUpgradeSession(downedServer, internalId);

			assert session != null;

			storeSession(internalId, session);

			if (logger.isLoggable(SessionUpgraded_4302_LEVEL)) {
				logger.log(SessionUpgraded_4302_LEVEL, SessionUpgraded_4302, internalId);
			}

			failBackSessionList.add(internalId);
			upgradedSessionMap.put(internalId, session);
		}

		// A failed dump is only logged; the ids are still recorded below.
		if (!upgradedSessionMap.isEmpty()) {
			try {
				if (remoteBackupManager != null) {
					remoteBackupManager.dumpBackup(upgradedSessionMap.entrySet(),
							dynamicRemoteEngine.getBackupServerList());
				}

				if (logger.isLoggable(UpgradeSessionDumpBackupToServer_4303_LEVEL)) {
					logger.log(UpgradeSessionDumpBackupToServer_4303_LEVEL, UpgradeSessionDumpBackupToServer_4303,
							new String[]{localId.toString(), backupServer});
				}
			} catch (Exception e) {
				if (logger.isLoggable(UpgradeSessionBackupToServerFailed_4371_LEVEL)) {
					logger.log(UpgradeSessionBackupToServerFailed_4371_LEVEL, UpgradeSessionBackupToServerFailed_4371,
							new String[]{localId.toString(), backupServer}, e);
				}
			}
		}

		backupStation.addUpgradeSessionListFromServer(downedServer, failBackSessionList);
	}

	/**
	 * Peer side of a handover: stores each valid received session as local and backs it up, then
	 * clears all copies this server held for serverFrom. A read failure ends the batch before that
	 * clear. Unlike addFailBackSessions, it does not check whether the manager is running.
	 */
	public void addHandoverSessions(int backupCount, List<ByteArray> serializedSessionList, String serverFrom) {
		String myBackupServer = getBackupServerName();
		int count = 0;
		for (int i = 0; i < backupCount; i++) {
			MemoryReplicateSession memoryReplicateSession;

			try {
				memoryReplicateSession = MemoryReplicateSession.getMemoryReplicateSession(serializedSessionList);
			} catch (Exception e) {
				if (logger.isLoggable(HandoverSessionReceiveFailed_4775_LEVEL)) {
					logger.log(HandoverSessionReceiveFailed_4775_LEVEL, HandoverSessionReceiveFailed_4775,
							new String[]{localId.toString(), serverFrom}, e);
				}
				return;
			}

			boolean valid = memoryReplicateSession.validate();
			if (valid) {
				JeusDistributableWebSession spreadSession = createJeusDistributableWebSessionType();
				spreadSession.initByMemoryReplicateSession(memoryReplicateSession);
				if (storeSession(spreadSession.getInternalId(), spreadSession) == null) {
					if (logger.isLoggable(HandoverSessionReceived_4721_LEVEL)) {
						logger.log(HandoverSessionReceived_4721_LEVEL, HandoverSessionReceived_4721,
								spreadSession.getInternalId());
					}
					count++;
				}

				try {
					if (remoteBackupManager != null) {
						remoteBackupManager.backupToRemote(spreadSession, false);
					}
				} catch (Exception e) {
					if (logger.isLoggable(HandoverSendingFailedButContinue_4713_LEVEL)) {
						logger.log(HandoverSendingFailedButContinue_4713_LEVEL, HandoverSendingFailedButContinue_4713,
								new String[]{localId.toString(), myBackupServer}, e);
					}
				}
			}
		}

		backupStation.clearServerBackup(serverFrom);
		if (logger.isLoggable(HandoverSessionReceiveDone_4724_LEVEL)) {
			logger.log(HandoverSessionReceiveDone_4724_LEVEL, HandoverSessionReceiveDone_4724,
					new String[]{serverFrom, String.valueOf(count)});
		}
	}

	/**
	 * Handles this server's own share of a handover from the in-memory list. Map entries that are
	 * not replication copies are removed, and file-passivated copies are destroyed in the backup
	 * station and skipped rather than stored.
	 */
	private void addHandoverSessionDirectly(String failedServerName, DistributedBackupList localHandoverSessionList) {
		String myBackupServer = getBackupServerName();
		int count = 0;
		Map backupSessions =  localHandoverSessionList.get();
		Iterator backupSessionIterator = backupSessions.values().iterator();
		while (backupSessionIterator.hasNext()) {
			Object value = backupSessionIterator.next();
			if (!(value instanceof MemoryReplicateSession)) {
				backupSessionIterator.remove();
				continue;
			}

			MemoryReplicateSession memoryReplicateSession = (MemoryReplicateSession) value;
			boolean valid = memoryReplicateSession.validate();
			if (valid) {
				String internalId = memoryReplicateSession.getInternalId();
				if (memoryReplicateSession.isFilePassivated()) {
					backupStation.destroy(failedServerName, internalId, false);
					if (logger.isLoggable(HandoverSkipPassivatedSession_4725_LEVEL)) {
						logger.log(HandoverSkipPassivatedSession_4725_LEVEL, HandoverSkipPassivatedSession_4725, internalId);
					}
					continue;
				}

				JeusDistributableWebSession spreadSession = createJeusDistributableWebSessionType();
				spreadSession.initByMemoryReplicateSession(memoryReplicateSession);
				if (storeSession(spreadSession.getInternalId(), spreadSession) == null) {
					count++;
				}

				try {
					if (remoteBackupManager != null) {
						remoteBackupManager.backupToRemote(spreadSession, false);
					}
				} catch (Exception e) {
					if (logger.isLoggable(HandoverSendingFailedButContinue_4713_LEVEL)) {
						logger.log(HandoverSendingFailedButContinue_4713_LEVEL, HandoverSendingFailedButContinue_4713,
								new String[]{localId.toString(), myBackupServer}, e);
					}
				}
			}
		}

		// Runs after the loop, so the failed server's remaining copies, including any skipped
		// ones, are cleared together.
		backupStation.clearServerBackup(failedServerName);

		if (logger.isLoggable(HandoverSessionReceiveDone_4724_LEVEL)) {
			logger.log(HandoverSessionReceiveDone_4724_LEVEL, HandoverSessionReceiveDone_4724,
					new String[]{failedServerName, String.valueOf(count)});
		}
	}

	/**
	 * Pushes one session to targetServer with SEND_SESSION. A serialization failure sends empty
	 * contents. When the engine reports the send as done, the local and backup copies here are
	 * removed, even if only a not-found notice went out; otherwise they stay and false is
	 * returned.
	 */
	public boolean sendSession(String internalId, String targetServer) {
		SessionPacket sendPacket =
				SessionPacket.makeSessionPacket(
						SEND_SESSION,
						isSharedSessionManager() ? targetServer : localId.getSmName());

		JeusDistributableWebSession session = getLocalSession(internalId, true);
		// fall back to the backup copy when the local session is not valid
		if(!validate(session)) {
			session = getBackupSession(internalId, false);
		}
		if(validate(session)) {
			List<ByteArray> serializedSession = new ArrayList<>();
			try {
				session.serializeSessionForMigration(serializedSession);
				sendPacket.setContentsList(serializedSession);

			} catch (Exception e) {
				if (logger.isLoggable(SessionSerializeFailed_2781_LEVEL)) {
					logger.log(SessionSerializeFailed_2781_LEVEL, SessionSerializeFailed_2781, session.getId(), e);
				}
				sendPacket.resetContents();
			}
		} else {
			// only the id is sent, flagged as not found
			sendPacket.setContentsList(new ByteArray(internalId.getBytes()));
			sendPacket.setFlag(NO_SESSION);
		}
		if (dynamicRemoteEngine.sendSessionPacket(targetServer, sendPacket)) {
			removeSession(internalId);
			removeBackupSession(internalId);
			return true;
		}
		return false;
	}

	/**
	 * Reply side of getSessionFully's broadcast: each answer is added to the aggregator registered
	 * under its session id. A NO_SESSION answer adds null, and a session answer is rebuilt and
	 * tagged with the sender as primary. Answers with no contents, answers that fail to rebuild,
	 * and answers arriving after the aggregator was removed are dropped.
	 */
	public void receiveSession(SessionPacket receivePacket, String from) {
		List<ByteArray> contentsList = receivePacket.getContentsList();
		if (contentsList == null || contentsList.isEmpty()) {
			return;
		}

		if ((receivePacket.getFlag() & NO_SESSION) != 0) {
			String sessionId = new String(receivePacket.getContent().getArray());
			MultiSyncAggregator<JeusDistributableWebSession> aggregator =
					dynamicRemoteEngine.multiSyncAggregatorMap.get(sessionId);

			if (aggregator != null) {
				aggregator.add(null);
			}
			return;
		}

		JeusDistributableWebSession session = createJeusDistributableWebSessionType();
		if (session == null) {
			return;
		}

		try {
			MemoryReplicateSession memoryReplicateSession =
					MemoryReplicateSession.getMemoryReplicateSession(contentsList);
			session.initByMemoryReplicateSession(memoryReplicateSession);
			session.setPrimaryServer(from);
			MultiSyncAggregator<JeusDistributableWebSession> aggregator =
					dynamicRemoteEngine.multiSyncAggregatorMap.get(session.getInternalId());

			if (aggregator != null) {
				aggregator.add(session);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
	}

	/**
	 * Handles an SCF remove from another server. The local copy is removed, and the backup copy
	 * too unless this server is a backup of the sender.
	 */
	public void removeSessionFromSCF(String internalId, String from) {
		removeSession(internalId);

		if (!dynamicRemoteEngine.getBackupServerList(from).contains(localId.getServerName())) {
			removeBackupSession(internalId);
		}
	}

	/**
	 * Sends an SCF remove for the session to every other current server, naming this server as the
	 * sender, without waiting for replies. Receivers that back up this server keep their backup
	 * copy, as removeSessionFromSCF shows.
	 */
	public void removeRemoteSessionFully(JeusDistributableWebSession session) {
		Set<String> allServers = dynamicRemoteEngine.getAllCurrentServers();
		allServers.remove(localId.getServerName());
		for (String targetServer : allServers) {
			dynamicRemoteEngine.sendSCFMessage(
					targetServer,
					SessionSCFService.makeSCFMessage(
							SessionSCFService.SCF_REMOVE_MESSAGE,
							localId.getServerName(),
							session.getInternalId()));
		}
	}
}
