/*
 * Keeps one server's view of a distributed web-session cluster and carries its session traffic to
 * other members. Membership callbacks (onSessionManagerReady, onSessionManagerLeftByStop,
 * onSessionManagerLeftByFail) rebuild the DynamicBackupTable while holding its monitor. They then
 * run fail-back, upgrade or handover through the registered distributed session manager, and dump
 * local sessions to newly added backups. The request methods check liveness, send a SessionPacket
 * through the transceiver, and turn a null reply, an IOException or a particular reply opcode into
 * failure. Login, logout and session-id requests go to the current login-manager server, locally
 * or remotely, after waiting out any running take-over. The constructor builds the transceiver,
 * doStart configures the table and registers the SCF listeners, and doStop deregisters them.
 */
package jeus.sessionmanager.servlet.impl.distributed.remote;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import jeus.net.SocketID;
import jeus.scf.MemberInfo;
import jeus.scf.SCFContext;
import jeus.sessionmanager.message.JeusMessage_LoginManager;
import jeus.sessionmanager.message.JeusMessage_Session_Distributed;
import jeus.sessionmanager.servlet.JeusSessionManagerConstants;
import jeus.sessionmanager.servlet.JeusWebSessionManager;
import jeus.sessionmanager.servlet.config.DistributedSessionManagerConfig;
import jeus.sessionmanager.servlet.impl.distributed.JeusDistributedWebSessionManager;
import jeus.sessionmanager.servlet.impl.distributed.network.ServerLocationInfo;
import jeus.sessionmanager.servlet.impl.distributed.network.SessionNetworkConstants;
import jeus.sessionmanager.servlet.impl.distributed.network.async.MultiSyncAggregator;
import jeus.sessionmanager.servlet.impl.distributed.network.packet.SessionPacket;
import jeus.sessionmanager.servlet.impl.distributed.network.scf.LoginManagerMessageListener;
import jeus.sessionmanager.servlet.impl.distributed.network.scf.SessionSCFActiveEventListener;
import jeus.sessionmanager.servlet.impl.distributed.network.scf.SessionSCFService;
import jeus.sessionmanager.servlet.impl.distributed.network.transceiver.TransportSessionTransceiver;
import jeus.sessionmanager.servlet.impl.distributed.network.transceiver.TransportSessionTransceiverFactory;
import jeus.sessionmanager.servlet.impl.distributed.replication.DynamicBackupTable;
import jeus.sessionmanager.servlet.impl.distributed.session.JeusDistributableWebSession;
import jeus.sessionmanager.servlet.service.loginmanager.JeusLoginManager;
import jeus.sessionmanager.servlet.service.loginmanager.duplicateloginhandler.logininformation.LoginInformation;
import jeus.sessionmanager.servlet.util.lifecycle.LifeCycleSupport;
import jeus.util.ByteArray;
import jeus.util.ErrorMsgManager;
import jeus.util.logging.JeusLogger;
import jeus.util.server.JeusEnvironment;

/**
 * The engine passes itself to SessionSCFService and LoginManagerMessageListener in
 * startGMSService, so membership and SCF message callbacks arrive at the public handlers below.
 */
public class DynamicRemoteWebEngine extends LifeCycleSupport implements RemoteMonitoring, SessionNetworkConstants, SessionSCFActiveEventListener {
	protected static final JeusLogger logger = JeusSessionManagerConstants.DISTRIBUTED_SESSION_LOGGER;

	/**
	 * Values for the flag of a PING_REQ packet: checkingBackup sets CHECK_MOD_DUMP_BACKUP when
	 * asked for a dump-backup check, and checkServerIsReachable copies its checkingMode argument
	 * into the flag unchanged.
	 */
	public static final int CHECK_MOD_BACKUP = 1;
	public static final int CHECK_MOD_DUMP_BACKUP = 2;
	public static final int CHECK_MOD_FAIL_BACK = 3;
	public static final int CHECK_MOD_HANDOVER = 4;

	private TransportSessionTransceiver transceiver;
	private SessionSCFService sessionSCFService;
	private LoginManagerMessageListener loginManagerListener;
	/**
	 * The membership handlers and willUpdateBackupTable synchronize on this instance, so one
	 * rebuild and its follow-up fail-back, handover and dump steps finish before the next handler
	 * can start.
	 */
	private final DynamicBackupTable dynamicBackupTable = new DynamicBackupTable();
	/**
	 * Servers reported by addFailedServer. onSessionManagerReady treats a joining server found
	 * here as a new backup target even when the table did not change, and each handler that passes
	 * its version check clears the set.
	 */
	private Set<String> failedChecker = new HashSet<String>();
	private JeusDistributedWebSessionManager distributedWebSessionManager;
	private SCFContext scfContext;
	private SCFContext clusterScfContext;
	protected String serverName;
	private volatile String backupServerName = null;
	/**
	 * Snapshot of this server's backups, refreshed at the end of a completed makeBackupTable; the
	 * handlers subtract the list taken before the rebuild from it to find backups that need a
	 * dump.
	 */
	private List<String> backupServerList = new ArrayList<String>();
	protected DistributedSessionManagerConfig managerConfig;
	/**
	 * Name of the thread running doTakeOver, or null when no take-over runs; it is set under
	 * takeOverWaitingLock, and login requests block on that lock while it is non-null.
	 */
	private Object takeOverLeaderThreadName = null;
	private final Object takeOverWaitingLock = new Object();

	/**
	 * Server that receives login, logout and session-id requests; starts as the configured primary
	 * (possibly null) and is switched or cleared only by doTakeOver.
	 */
	private volatile String currentLoginManagerServer;
	/**
	 * Last candidate probed by doTakeOver; the fail-over path reuses it as the current server when
	 * that has been cleared to null.
	 */
	private volatile String beforeTriedServer;
	/**
	 * Set in the constructor when a primary or secondary login-manager server is configured; while
	 * false, login requests return false or null at once and doStart registers no cluster-wide
	 * listener.
	 */
	private boolean availableLoginManager = false;

	/**
	 * Raised by a membership handler only while it holds the table monitor and found at least one
	 * new backup, and lowered before that handler leaves; connectToBackup dumps sessions only
	 * while it is true.
	 */
	private volatile boolean dumpBackupAvailable;

	/**
	 * Aggregators keyed by session id; broadcastAndWaitReplyToGetSession reuses an existing entry,
	 * so a second lookup for the same id waits on the first broadcast instead of sending its own
	 * find messages.
	 */
	public Map<String, MultiSyncAggregator<JeusDistributableWebSession>> multiSyncAggregatorMap = new ConcurrentHashMap<String, MultiSyncAggregator<JeusDistributableWebSession>>();

	/**
	 * Scope and redundancy are set on the table before startGMSService registers the listeners
	 * whose membership events call makeBackupTable on it; redundancy comes from the
	 * jeus.sessionmanager.backup.redundancy property.
	 */
	protected void doStart(Object[] param) throws Throwable {
		dynamicBackupTable.setTableScope(managerConfig.getSessionShareScope());
		dynamicBackupTable.setBackupRedundancy(managerConfig.getProperty("jeus.sessionmanager.backup.redundancy", Integer.class));

		transceiver.start();
		startGMSService(availableLoginManager);
	}

	/**
	 * Deregisters the listeners and cleans up scheduled jobs; stopGMSService returns early when
	 * startGMSService never set scfContext.
	 */
	protected void doStop(Object[] param) throws Throwable {
		stopGMSService();
	}

	/**
	 * Package-private. Builds the transceiver for the configured network scope and registers the
	 * config under the share scope. Example: primary null and secondary named gives
	 * availableLoginManager true but no current login-manager server, so login requests return
	 * false until doTakeOver picks one.
	 */
	DynamicRemoteWebEngine(DistributedSessionManagerConfig managerConfig) {
		super();
		this.backupServerName = null;
		this.managerConfig = managerConfig;
		if (transceiver == null) {
			transceiver = TransportSessionTransceiverFactory.createSessionTransceiver(managerConfig.getNetworkScope(), managerConfig);
			transceiver.addSessionManagerConfig(managerConfig.getSessionShareScope(), managerConfig);
		}

		currentLoginManagerServer = managerConfig.getPrimaryServerName();
		if (managerConfig.getPrimaryServerName() != null || managerConfig.getSecondaryServerName() != null) {
			availableLoginManager = true;
		}
	}

	/**
	 * serverName is first assigned here, so isAlive, isLocal and the readdressing in the send
	 * methods depend on doStart having run. The SCF service gets the fail-over and restart delays
	 * and, when configured, skips the domain admin server.
	 */
	private void startGMSService(boolean useLoginManager) {
		scfContext = managerConfig.getClusterSCF(managerConfig.getSessionShareScope());
		serverName = scfContext.getMyInfo().getName();
		sessionSCFService = new SessionSCFService(managerConfig.getSessionShareScope(),
				scfContext, SessionSCFService.SESSION_CLUSTER_KEY, this, managerConfig.getFailOverDelay(), managerConfig.getRestartDelay());
		if (managerConfig.excludeDasInCluster()){
			sessionSCFService.addExcludeServerName(getAdminServerName());
		}
		scfContext.registerListener(sessionSCFService);
		// Login-manager messages travel on the cluster-name SCF context rather than the session
		// share scope, so a second listener is registered there.
		if (useLoginManager) {
			clusterScfContext = managerConfig.getClusterSCF(managerConfig.getClusterName());

			loginManagerListener = new LoginManagerMessageListener(SessionSCFService.SESSION_CLUSTER_KEY, this);
			clusterScfContext.registerListener(loginManagerListener);
		}
	}

	/**
	 * A null scfContext means startGMSService never ran; listeners are removed before the SCF
	 * service's scheduled jobs are cleaned up.
	 */
	private void stopGMSService() {
		if (scfContext == null) {
			return;
		}
		scfContext.deregisterListener(sessionSCFService);
		sessionSCFService.cleanUpScheduledFutureList(false);

		if (clusterScfContext != null && loginManagerListener != null) {
			clusterScfContext.deregisterListener(loginManagerListener);
		}
	}

	public String getBackupServer() {
		return getBackupServer(this.serverName);
	}

	/**
	 * Null before startGMSService has set scfContext; afterwards the table answers for any named
	 * server, not only this one.
	 */
	public String getBackupServer(String targetName) {
		if (scfContext == null) {
			return null;
		}
		return dynamicBackupTable.getBackupServer(targetName);
	}

	/**
	 * Returns an empty list rather than null before start, so isBackupAlive and the membership
	 * handlers can iterate and copy the result without a null check.
	 */
	public List<String> getBackupServerList(String targetName) {
		if (scfContext == null) {
			return Collections.emptyList();
		}
		return dynamicBackupTable.getBackupServerList(targetName);
	}

	public List<String> getBackupServerList() {
		return getBackupServerList(this.serverName);
	}

	/**
	 * Iterator over the table's backups for targetName; an empty iterator before start.
	 */
	public Iterator getPreviousBackupIterator(String targetName) {
		if (scfContext == null) {
			return Collections.emptyIterator();
		}
		return dynamicBackupTable.getBackupServerIterator(targetName);
	}

	/**
	 * The previous-backup list is read by checkingFailBackIsNeeded and upgrade to find servers
	 * that backed up the target before the latest rebuild.
	 */
	public List<String> getPreviousBackupServerList(String targetName) {
		if (scfContext == null) {
			return Collections.emptyList();
		}
		return dynamicBackupTable.getPreviousBackupServerList(targetName);
	}

	/**
	 * Unlike getBackupServer, this skips the scfContext guard and asks the table directly for this
	 * server's first backup.
	 */
	public String getBackupServerName() {
		return dynamicBackupTable.getBackupServer(this.serverName);
	}

	/**
	 * String form of this server's backup list, for example [s2, s3]; an empty list prints as [].
	 */
	public String getBackupServersName() {
		return getBackupServerList().toString();
	}

	/**
	 * Forces the opcode to UPDATE_SESSION before sending. An IOException is dropped and, like a
	 * null reply, gives false; a reply carrying the error opcode checked below is logged and gives
	 * false, any other reply gives true.
	 */
	public boolean updateSession(String targetServer, SessionPacket sendingPacket) {
		if (isAlive(targetServer) == false) {
			return false;
		}
		// A packet addressed to this server is readdressed to the receiving server; a packet
		// already naming another server keeps its target.
		if(sendingPacket.getTargetName().equals(this.serverName)) {
			sendingPacket.setTargetName(targetServer);
		}
		sendingPacket.setOpcode(UPDATE_SESSION);
		SessionPacket receivePacket = null;
		try {
			receivePacket = sendPacket(targetServer, sendingPacket);
		} catch (IOException ie) {
		}
		if (receivePacket == null) {
			return false;
		}
		if (receivePacket.getOpcode() == 131335) {
			if (logger.isLoggable(JeusMessage_Session_Distributed.ReceiveErrorPacket_3188_LEVEL)) {
				logger.log(JeusMessage_Session_Distributed.ReceiveErrorPacket_3188_LEVEL, JeusMessage_Session_Distributed.ReceiveErrorPacket_3188,
						new String[] { serverName, targetServer });
			}
			return false;
		}
		return true;
	}

	/**
	 * Sends only to the table's first backup for this server; use the two-argument form for any
	 * other target.
	 */
	public boolean backupSession(SessionPacket sendingPacket) {
		return backupSession(sendingPacket, getBackupServerName());
	}

	/**
	 * Same readdressing and reply handling as updateSession, but the caller's opcode is kept and
	 * an IOException is logged before returning false.
	 */
	public boolean backupSession(SessionPacket sendingPacket, String targetServer) {
		if (isAlive(targetServer) == false) {
			return false;
		}
		try {
			if(sendingPacket.getTargetName().equals(this.serverName)) {
				sendingPacket.setTargetName(targetServer);
			}
			SessionPacket receivePacket = sendPacket(targetServer, sendingPacket);
			if (receivePacket == null) {
				return false;
			}
			if (receivePacket.getOpcode() == 131331) {
				if (logger.isLoggable(JeusMessage_Session_Distributed.ReceiveErrorPacket_3188_LEVEL)) {
					logger.log(JeusMessage_Session_Distributed.ReceiveErrorPacket_3188_LEVEL, JeusMessage_Session_Distributed.ReceiveErrorPacket_3188,
							new String[] { serverName, targetServer });
				}
				return false;
			}
		} catch (IOException ioe) {
			if (logger.isLoggable(JeusMessage_Session_Distributed.RequestBackupFailed_3185_LEVEL)) {
				logger.log(JeusMessage_Session_Distributed.RequestBackupFailed_3185_LEVEL, JeusMessage_Session_Distributed.RequestBackupFailed_3185,
						new String[] { serverName, targetServer }, ioe);
			}
			return false;
		}
		return true;
	}

	/**
	 * Generic send whose failure test depends on the request's own opcode rather than on one fixed
	 * value. Example: a request with opcode 10 fails on a reply of 13, since 10 + 3 = 13; any
	 * other non-null reply succeeds.
	 */
	public boolean sendSessionPacket(String targetServer, SessionPacket sendingPacket) {
		if (isAlive(targetServer) == false) {
			return false;
		}
		try {
			if(sendingPacket.getTargetName().equals(this.serverName)) {
				sendingPacket.setTargetName(targetServer);
			}
			SessionPacket receivePacket = sendPacket(targetServer, sendingPacket);
			if (receivePacket == null) {
				return false;
			}
			// error replies carry the request opcode shifted by one of these offsets
			if (receivePacket.getOpcode() != (sendingPacket.getOpcode() + EREPLY)
					&& receivePacket.getOpcode() != (sendingPacket.getOpcode() + 3)) {
				return true;
			}
			if (logger.isLoggable(JeusMessage_Session_Distributed.ReceiveErrorPacket_3188_LEVEL)) {
				logger.log(JeusMessage_Session_Distributed.ReceiveErrorPacket_3188_LEVEL, JeusMessage_Session_Distributed.ReceiveErrorPacket_3188,
						new String[] { serverName, targetServer });
			}
			return false;
		} catch (IOException ioe) {
			if (logger.isLoggable(JeusMessage_Session_Distributed.SendingSessionPacketFailed_2195_LEVEL)) {
				logger.log(JeusMessage_Session_Distributed.SendingSessionPacketFailed_2195_LEVEL, JeusMessage_Session_Distributed.SendingSessionPacketFailed_2195,
						new String[] { serverName, targetServer, String.valueOf(sendingPacket.getOpcode()) }, ioe);
			}
			return false;
		}
	}

	/**
	 * Decides whether this server's first backup can take backups for managerName. For a manager
	 * that is neither the cluster name nor this server's name, a PING_REQ is sent; a null reply,
	 * an IOException or the reply opcode checked below means false.
	 */
	public boolean checkingBackup(String managerName, boolean isDumpBackup) {
		// Taken from the backup table, not from the backupServerName field.
		String backupServer = getBackupServerName();
		// When managerName is the cluster name or this server's name, no ping is sent and SCF
		// liveness of the backup alone answers.
		if (!managerName.equals(managerConfig.getClusterName()) && !managerName.equals(this.serverName)) {
			if (isAlive(backupServer)) {
				SessionPacket sendingPacket = SessionPacket.makeSessionPacket(PING_REQ, managerName);
				if (isDumpBackup) {
					sendingPacket.setFlag(CHECK_MOD_DUMP_BACKUP);
				}
				SessionPacket receivePacket;
				try {
					receivePacket = sendPacket(backupServer, sendingPacket);
				} catch (IOException e) {
					if (logger.isLoggable(JeusMessage_Session_Distributed.SessionManagerIsNotAlive_3115_LEVEL)) {
						logger.log(JeusMessage_Session_Distributed.SessionManagerIsNotAlive_3115_LEVEL,
								JeusMessage_Session_Distributed.SessionManagerIsNotAlive_3115, new String[] { serverName, managerName, backupServer });
					}
					return false;
				}
				if (receivePacket == null) {
					return false;
				}
				if (receivePacket.getOpcode() == 131077) {
					if (logger.isLoggable(JeusMessage_Session_Distributed.SessionManagerIsNotAlive_3115_LEVEL)) {
						logger.log(JeusMessage_Session_Distributed.SessionManagerIsNotAlive_3115_LEVEL,
								JeusMessage_Session_Distributed.SessionManagerIsNotAlive_3115, new String[] { serverName, managerName, backupServer });
					}
					return false;
				}
				return true;
			}
			return false;
		}
		return isAlive(backupServer);
	}

	/**
	 * Same ping rule as checkingBackup but for any target, with the caller's checkingMode as flag.
	 * A dead target or an IOException falls through to the shared log and false below, so an
	 * IOException is logged twice, once with its cause.
	 */
	public boolean checkServerIsReachable(String targetServerName, String managerName, int checkingMode) {
		if (!managerName.equals(managerConfig.getClusterName()) && !managerName.equals(this.serverName)) {
			if (isAlive(targetServerName)) {
				SessionPacket sendingPacket = SessionPacket.makeSessionPacket(PING_REQ, managerName);
				sendingPacket.setFlag(checkingMode);
				try {
					SessionPacket receivePacket = sendPacket(targetServerName, sendingPacket);
					if (receivePacket == null || receivePacket.getOpcode() == 131077) {
						if (logger.isLoggable(JeusMessage_Session_Distributed.SessionManagerIsNotAlive_3115_LEVEL)) {
							logger.log(JeusMessage_Session_Distributed.SessionManagerIsNotAlive_3115_LEVEL,
									JeusMessage_Session_Distributed.SessionManagerIsNotAlive_3115,
									new String[] { serverName, managerName, targetServerName });
						}
						return false;
					}
					return true;
				} catch (IOException ioe) {
					if (logger.isLoggable(JeusMessage_Session_Distributed.SessionManagerIsNotAlive_3115_LEVEL)) {
						logger.log(JeusMessage_Session_Distributed.SessionManagerIsNotAlive_3115_LEVEL,
								JeusMessage_Session_Distributed.SessionManagerIsNotAlive_3115,
								new String[] { serverName, managerName, targetServerName }, ioe);
					}
				}
			}
			if (logger.isLoggable(JeusMessage_Session_Distributed.SessionManagerIsNotAlive_3115_LEVEL)) {
				logger.log(JeusMessage_Session_Distributed.SessionManagerIsNotAlive_3115_LEVEL,
						JeusMessage_Session_Distributed.SessionManagerIsNotAlive_3115, new String[] { serverName, managerName, targetServerName });
			}
			return false;
		}
		return isAlive(targetServerName);
	}

	/**
	 * True as soon as any backup in this server's list is alive; an empty list or a null
	 * transceiver gives false.
	 */
	public boolean isBackupAlive() {
		if (transceiver == null) {
			return false;
		}

		boolean isAlive = false;
		for (String backupServer : getBackupServerList()) {
			isAlive = isAlive(backupServer);
			if (isAlive) {
				break;
			}
		}
		return isAlive;
	}

	/**
	 * Sends the packet unchanged, without readdressing; internalId appears only in log messages. A
	 * null reply or the error opcode checked below gives false.
	 */
	public boolean removeSession(String target, SessionPacket sendPacket, String internalId) {
		if (isAlive(target)) {
			try {
				if (logger.isLoggable(JeusMessage_Session_Distributed.RemoveSessionSending_1311_LEVEL)) {
					logger.log(JeusMessage_Session_Distributed.RemoveSessionSending_1311_LEVEL,
							JeusMessage_Session_Distributed.RemoveSessionSending_1311, new Object[] { target, internalId });
				}
				SessionPacket receivePacket = sendPacket(target, sendPacket);
				if (logger.isLoggable(JeusMessage_Session_Distributed.RemoveSessionSent_1312_LEVEL)) {
					logger.log(JeusMessage_Session_Distributed.RemoveSessionSent_1312_LEVEL, JeusMessage_Session_Distributed.RemoveSessionSent_1312,
							new Object[] { target, internalId });
				}
				if (receivePacket == null) {
					return false;
				}
				if (receivePacket.getOpcode() == 131330) {
					if (logger.isLoggable(JeusMessage_Session_Distributed.ReceiveErrorPacket_3188_LEVEL)) {
						logger.log(JeusMessage_Session_Distributed.ReceiveErrorPacket_3188_LEVEL, JeusMessage_Session_Distributed.ReceiveErrorPacket_3188,
								new String[] { serverName, target });
					}
					return false;
				}
				return true;
			} catch (IOException ioe) {
				if (logger.isLoggable(JeusMessage_Session_Distributed.RemoveSessionFailed_1382_LEVEL)) {
					logger.log(JeusMessage_Session_Distributed.RemoveSessionFailed_1382_LEVEL, JeusMessage_Session_Distributed.RemoveSessionFailed_1382,
							new String[] { target, internalId }, ioe);
				}
				return false;
			}
		}
		return false;
	}

	/**
	 * Returns 0 when the target is dead, the send throws, the reply is null or carries either
	 * opcode checked below; otherwise 1, or -1 when the reply's flag is -1.
	 */
	public int sendFailBackupSessions(String targetServer, SessionPacket sendPacket) {
		if (isAlive(targetServer)) {
			try {
				if(sendPacket.getTargetName().equals(this.serverName)) {
					sendPacket.setTargetName(targetServer);
				}
				SessionPacket receivePacket = sendPacket(targetServer, sendPacket);
				if (receivePacket == null || receivePacket.getOpcode() == 131333
						|| receivePacket.getOpcode() == 264) {
					if (logger.isLoggable(JeusMessage_Session_Distributed.ReceiveErrorPacket_3188_LEVEL)) {
						logger.log(JeusMessage_Session_Distributed.ReceiveErrorPacket_3188_LEVEL, JeusMessage_Session_Distributed.ReceiveErrorPacket_3188,
								new String[] { serverName, targetServer });
					}
					return 0;
				}
				// Only the flag of a successful reply separates 1 from -1; its meaning is left to
				// the caller.
				if (receivePacket.getFlag() != -1) {
					return 1;
				} else {
					return -1;
				}
			} catch (IOException ioe) {
				if (logger.isLoggable(JeusMessage_Session_Distributed.ReceiveErrorPacket_3188_LEVEL)) {
					logger.log(JeusMessage_Session_Distributed.ReceiveErrorPacket_3188_LEVEL, JeusMessage_Session_Distributed.ReceiveErrorPacket_3188,
							new String[] { serverName, targetServer });
				}
				return 0;
			}
		}
		return 0;
	}

	/**
	 * Returns the reply packet whatever its opcode, so the caller must inspect it; null only for a
	 * dead target, a null reply or an IOException, with managerName and internalId used for
	 * logging.
	 */
	public SessionPacket getRemoteSession(String managerName, String targetServer, SessionPacket sendPacket, String internalId) {
		if (isAlive(targetServer)) {
			try {
				SessionPacket receivePacket = sendPacket(targetServer, sendPacket);
				if (receivePacket != null) {
					return receivePacket;
				}
				if (logger.isLoggable(JeusMessage_Session_Distributed.FailToFindSession_1381_LEVEL)) {
					logger.log(JeusMessage_Session_Distributed.FailToFindSession_1381_LEVEL, JeusMessage_Session_Distributed.FailToFindSession_1381,
							new String[] { managerName, targetServer, internalId });
				}
				return null;
			} catch (IOException ioe) {
				if (logger.isLoggable(JeusMessage_Session_Distributed.FailToFindSession_1381_LEVEL)) {
					logger.log(JeusMessage_Session_Distributed.FailToFindSession_1381_LEVEL, JeusMessage_Session_Distributed.FailToFindSession_1381,
							new String[] { managerName, targetServer, internalId }, ioe);
				}
				return null;
			}
		}
		return null;
	}

	/**
	 * Like isAlive but checks the domain-wide SCF member list instead of the share-scope one; the
	 * login requests use it for their target server.
	 */
	private boolean isAliveInDomain(String target) {
		if (target == null || target.isEmpty()) {
			return false;
		}
		if (target.equals(serverName)) {
			return true;
		}
		SCFContext scfContext = managerConfig.getDomainSCF();
		return scfContext != null && scfContext.getCurrentAliveMemberNames().contains(target);
	}

	/**
	 * Liveness in the share-scope SCF view: null or empty names are dead, this server is alive,
	 * and before startGMSService any other name is dead because scfContext is null.
	 */
	public boolean isAlive(String target) {
		if(target == null || target.isEmpty()){
			return false;
		}
		if (target.equals(serverName)) {
			return true;
		}
		
		return scfContext != null && scfContext.getCurrentAliveMemberNames().contains(target);
	}

	public void onSessionManagerReady(String joinServer) {
		// The version is read before taking the monitor, so a rebuild by another handler between
		// this read and the lock also counts as a change below.
		int tableVersion = dynamicBackupTable.getBackupTableVersion();
		synchronized (dynamicBackupTable) {
			List<String> beforeBackupServerList = getBackupServerList();

			// Computed before makeBackupTable so it reflects the previous-backup list as it stood
			// before this rebuild.
			boolean needFailBack = checkingFailBackIsNeeded(joinServer);

			makeBackupTable();

			int afterTableVersion = dynamicBackupTable.getBackupTableVersion();
			// Nothing to do when the table is unchanged and the joiner is neither one of this
			// server's backups nor a server recorded by addFailedServer.
			if (tableVersion == afterTableVersion && !backupServerList.contains(joinServer) && !failedChecker.contains(joinServer)) {
				return;
			}

			List<String> addedBackupServerList = new ArrayList<String>(backupServerList);
			if (beforeBackupServerList != null) {
				addedBackupServerList.removeAll(beforeBackupServerList);
			}

			// A server recorded as failed that rejoins gets a dump even if it was already a
			// backup. Example: before [s2], after [s2], s2 in failedChecker gives added list [s2].
			if (failedChecker.contains(joinServer)) {
				addedBackupServerList.add(joinServer);
			}

			// Example: before [s2], after rebuild [s2, s3] gives added list [s3], so dumping is
			// enabled for s3 only.
			dumpBackupAvailable = !addedBackupServerList.isEmpty();

			if (needFailBack) {
				if (logger.isLoggable(JeusMessage_Session_Distributed.FailBackStart_3514_LEVEL)) {
					logger.log(JeusMessage_Session_Distributed.FailBackStart_3514_LEVEL, JeusMessage_Session_Distributed.FailBackStart_3514,
							new String[] { managerConfig.getSessionManagerName(), joinServer });
				}
				failBack(joinServer);
			}

			// The added list is a private copy, so connectToBackup may drop dead or unreachable
			// targets from it without touching backupServerList.
			connectToBackup(true, addedBackupServerList);

			if (!failedChecker.isEmpty()) {
				if (logger.isLoggable(JeusMessage_Session_Distributed.ClearFailedServerSet_1319_LEVEL)) {
					logger.log(JeusMessage_Session_Distributed.ClearFailedServerSet_1319_LEVEL, JeusMessage_Session_Distributed.ClearFailedServerSet_1319,
							failedChecker.toString());
				}
				failedChecker.clear();
			}

			// Runs after the dump and fail-back, then lets the cluster login manager check its
			// backup connection to the joiner.
			clearServerBackup();
			checkLoginManager(joinServer);

			// Lowered before the monitor is released so no later connectToBackup call outside a
			// handler dumps sessions.
			dumpBackupAvailable = false;
		}
	}

	/**
	 * Only when a login manager is registered under the cluster name is the joiner's backup
	 * connection checked.
	 */
	private void checkLoginManager(String joinServer) {
		JeusLoginManager loginManager = (JeusLoginManager) transceiver.getLoginManager(managerConfig.getClusterName());
		if (loginManager == null) {
			return;
		}

		loginManager.checkBackupConnection(joinServer);
	}

	/**
	 * A reconnect is handled exactly like a fresh join.
	 */
	public void onSessionManagerReconnect(String joinServer) {
		onSessionManagerReady(joinServer);
	}

	/**
	 * upgrade runs first, against the table still listing the departed server's backups; then the
	 * table is rebuilt, handover works on the new table, and previous-backup entries may be
	 * dropped. New backups get a dump, the failed set is cleared, and the departed server's
	 * scheduled SCF job is removed.
	 */
	public void onSessionManagerLeftByStop(String stoppedServerName) {
		int tableVersion = dynamicBackupTable.getBackupTableVersion();
		synchronized (dynamicBackupTable) {
			// Copied so the diff below compares against this server's backups as they were before
			// the rebuild.
			List<String> previousBackupServerList = new ArrayList<String>(getBackupServerList());
			
			upgrade(stoppedServerName);

			makeBackupTable();
			handover(stoppedServerName);
			clearPreviousBackupServerList(stoppedServerName);

			int afterTableVersion = dynamicBackupTable.getBackupTableVersion();
			if (tableVersion == afterTableVersion) {
				return;
			}

			List<String> addedBackupServerList = new ArrayList<String>(backupServerList);
			addedBackupServerList.removeAll(previousBackupServerList);

			dumpBackupAvailable = !addedBackupServerList.isEmpty();
			connectToBackup(true, addedBackupServerList);

			if (!failedChecker.isEmpty()) {
				if (logger.isLoggable(JeusMessage_Session_Distributed.ClearFailedServerSet_1319_LEVEL)) {
					logger.log(JeusMessage_Session_Distributed.ClearFailedServerSet_1319_LEVEL, JeusMessage_Session_Distributed.ClearFailedServerSet_1319,
							failedChecker.toString());
				}
				failedChecker.clear();
			}

			clearServerBackup();
			dumpBackupAvailable = false;
			// Removing the job makes isUpgradePerformed report true for this server.
			sessionSCFService.removeScheduledJob(stoppedServerName);
		}
	}

	/**
	 * The body matches onSessionManagerLeftByStop step for step: upgrade, rebuild, handover,
	 * optional previous-list clearing, dump to new backups, then removal of the failed server's
	 * scheduled job.
	 */
	public void onSessionManagerLeftByFail(String failedServerName) {
		int tableVersion = dynamicBackupTable.getBackupTableVersion();
		synchronized (dynamicBackupTable) {
			List<String> previousBackupServerList = new ArrayList<String>(getBackupServerList());

			upgrade(failedServerName);

			makeBackupTable();
			handover(failedServerName);
			clearPreviousBackupServerList(failedServerName);

			int afterTableVersion = dynamicBackupTable.getBackupTableVersion();
			if (tableVersion == afterTableVersion) {
				return;
			}

			List<String> addedBackupServerList = new ArrayList<String>(backupServerList);
			addedBackupServerList.removeAll(previousBackupServerList);

			dumpBackupAvailable = !addedBackupServerList.isEmpty();
			connectToBackup(true, addedBackupServerList);

			if (!failedChecker.isEmpty()) {
				if (logger.isLoggable(JeusMessage_Session_Distributed.ClearFailedServerSet_1319_LEVEL)) {
					logger.log(JeusMessage_Session_Distributed.ClearFailedServerSet_1319_LEVEL, JeusMessage_Session_Distributed.ClearFailedServerSet_1319,
							failedChecker.toString());
				}
				failedChecker.clear();
			}

			clearServerBackup();
			dumpBackupAvailable = false;
			sessionSCFService.removeScheduledJob(failedServerName);
		}
	}

	/**
	 * Drops the departed server's previous-backup entries only when the
	 * jeus.sessionmanager.ignore.previous.backup.list property is true.
	 */
	private void clearPreviousBackupServerList(String server) {
		if (managerConfig.getProperty("jeus.sessionmanager.ignore.previous.backup.list", Boolean.class)) {
			dynamicBackupTable.clearPreviousBackupServerList(server);
		}
	}

	/**
	 * Fail-back is needed only when the config allows it and this server appears among the
	 * joiner's previous backups. Example: joiner s1 with previous backups [s2, s3] gives true on
	 * s3, which then calls failBack(s1).
	 */
	private boolean checkingFailBackIsNeeded(String joinServerName) {
		if (!managerConfig.allowFailBack()) {
			if (logger.isLoggable(JeusMessage_Session_Distributed.FailBackSkipped_3504_LEVEL)) {
				logger.log(JeusMessage_Session_Distributed.FailBackSkipped_3504_LEVEL, JeusMessage_Session_Distributed.FailBackSkipped_3504,
						new String[] { serverName, joinServerName, joinServerName });
			}
			return false;
		}
		return getPreviousBackupServerList(joinServerName).contains(serverName);
	}

	public Map getConnectionStatus() {
		return transceiver.getConnectionStatus();
	}

	public long getConnectionCount() {
		return transceiver.getConnectionCount();
	}

	/**
	 * Null before start; otherwise the table's own printed summary.
	 */
	public String getBackupTableInfo() {
		if (scfContext == null) {
			return null;
		}
		return dynamicBackupTable.printSimpleTable();
	}

	/**
	 * Builds the table from the alive members of the share-scope SCF, without the domain admin
	 * server when it is excluded. A member without current info, or any Throwable while reading
	 * info, returns early so the table and backupServerList keep their previous contents.
	 */
	private void makeBackupTable() {
		if (scfContext == null) {
			return;
		}
		List<String> servers = new ArrayList<String>(scfContext.getCurrentAliveMemberNames());
		if (managerConfig.excludeDasInCluster()){
			servers.remove(getAdminServerName());
		}
		List<ServerLocationInfo> serverRoutingInfoList = new ArrayList<ServerLocationInfo>();
		try {
			for (String memberName : servers) {
				MemberInfo currentMemberInfo = scfContext.getCurrentMemberInfo(memberName);
				if (currentMemberInfo != null) {
					serverRoutingInfoList.add(new ServerLocationInfo(memberName, currentMemberInfo.getPhysicalInformation()));
				} else {
					return;
				}
			}
		} catch (Throwable t) {
			return;
		}
		// A non-null result from the table is logged at INFO.
		String result = dynamicBackupTable.makeBackupTable(serverRoutingInfoList);
		if (result != null && logger.isLoggable(Level.INFO)) {
			logger.info(result);
		}
		// Refreshes the snapshot that the membership handlers diff against.
		backupServerList = getBackupServerList();
	}

	/**
	 * Host name from the configured socket address, or null when none is configured. If that
	 * lookup throws IllegalStateException, the host recorded in SessionSCFService.NODE_INFO_MAP is
	 * used instead, or null when absent.
	 */
	private String getTargetHost(String target) {
		InetSocketAddress address;
		try {
			address = managerConfig.getServerINetSocketAddress(target);
			if (address == null) {
				return null;
			}
		} catch (IllegalStateException e) {
			SocketID socketID = SessionSCFService.NODE_INFO_MAP.get(target);
			if (socketID != null) {
				return socketID.getHost();
			}
			return null;
		}
		return address.getHostName();
	}

	/**
	 * Dumps to this server's full backup list, but only after connecting to backupServerName;
	 * needs both the caller's request and dumpBackupAvailable.
	 */
	private void connectToBackup(boolean needDumpBackup) {
		if (backupServerName == null) {
			return;
		}
		if (isAlive(backupServerName) == false) {
			return;
		}
		if (transceiver == null) {
			return;
		}
		if (needDumpBackup && dumpBackupAvailable) {
			if (transceiver.checkAndConnectToTarget(backupServerName)) {
				dumpBackup(this.distributedWebSessionManager);
			}
		}
	}

	/**
	 * Filters targetServerList in place through its iterator, removing servers that are dead or
	 * cannot be connected, then dumps to what remains; dumpBackup is called even when the list
	 * ends up empty.
	 */
	private void connectToBackup(boolean needDumpBackup, List<String> targetServerList) {
		if (transceiver == null) {
			return;
		}
		if (needDumpBackup && dumpBackupAvailable) {
			Iterator<String> targetServerListIterator = targetServerList.listIterator(0);
			while (targetServerListIterator.hasNext()) {
				String targetServer = targetServerListIterator.next();
				if (isAlive(targetServer) == false || transceiver.checkAndConnectToTarget(targetServer) == false) {
					targetServerListIterator.remove();
				}
			}
			dumpBackup(this.distributedWebSessionManager, targetServerList);
		}
	}

	/**
	 * The manager must be a JeusDistributedWebSessionManager or the cast throws. It becomes the
	 * target of fail-back, handover, upgrade, dump and SCF message handling, and a later
	 * registration replaces it.
	 */
	public void registerSessionManager(JeusWebSessionManager manager) {
		if (manager == null) {
			return;
		}
		this.distributedWebSessionManager = (JeusDistributedWebSessionManager) manager;
		transceiver.registerSessionManager(manager.getName(), manager);
	}

	/**
	 * Removes only the transceiver registration, and only for a non-empty name; the
	 * distributedWebSessionManager field keeps its reference.
	 */
	public void unRegisterSessionManager(JeusWebSessionManager manager) {
		if (manager == null) {
			return;
		}
		if (manager.getName() != null && manager.getName().isEmpty() == false) {
			transceiver.unRegisterSessionManager(manager.getName());
		}
	}

	/**
	 * Every remote send in this class goes through here. A null target or transceiver becomes an
	 * IOException with the engine-destroyed message, so the callers' IOException handling covers
	 * it.
	 */
	private SessionPacket sendPacket(String target, SessionPacket sendingPacket) throws IOException {
		if (target == null || transceiver == null) {
			throw new IOException(ErrorMsgManager.getLocalizedString(JeusMessage_Session_Distributed.RemoteEngineAlreadyDestroyed_1508));
		}

		return transceiver.sendPacket(target, sendingPacket);
	}

	private String getAdminServerName() {
		return JeusEnvironment.currentServerContext().getDomainAdminServerName();
	}

	/**
	 * Empty set before start; otherwise the set returned by the share-scope SCF context.
	 */
	public Set<String> getAllCurrentServers() {
		if (this.scfContext == null)
			return Collections.emptySet();
		return this.scfContext.getCurrentAliveMemberNames();
	}

	/**
	 * Both overloads hand a server list to the distributed manager's dumpBackup; this one sends to
	 * every backup of this server, the other to an explicit list.
	 */
	private void dumpBackup(JeusWebSessionManager manager) {
		((JeusDistributedWebSessionManager) manager).dumpBackup(getBackupServerList());
	}

	private void dumpBackup(JeusWebSessionManager manager, List<String> targetServerList) {
		((JeusDistributedWebSessionManager) manager).dumpBackup(targetServerList);
	}

	/**
	 * Sends the packet unchanged; a dead target, a null reply, an IOException or the opcode
	 * checked below gives false, with the last two logged.
	 */
	public boolean requestDumpBackup(String targetServer, SessionPacket sendPacket) {
		if (isAlive(targetServer)) {
			try {
				SessionPacket receivePacket = sendPacket(targetServer, sendPacket);
				if (receivePacket == null) {
					return false;
				}
				if (receivePacket.getOpcode() == 131332) {
					if (logger.isLoggable(JeusMessage_Session_Distributed.RequestDumpBackupFailed_3184_LEVEL)) {
						logger.log(JeusMessage_Session_Distributed.RequestDumpBackupFailed_3184_LEVEL,
								JeusMessage_Session_Distributed.RequestDumpBackupFailed_3184, new String[] { serverName, targetServer });
					}
					return false;
				}
				return true;
			} catch (IOException ioe) {
				if (logger.isLoggable(JeusMessage_Session_Distributed.RequestDumpBackupFailed_3184_LEVEL)) {
					logger.log(JeusMessage_Session_Distributed.RequestDumpBackupFailed_3184_LEVEL, JeusMessage_Session_Distributed.RequestDumpBackupFailed_3184,
							new String[] { serverName, targetServer }, ioe);
				}
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Same shape as requestDumpBackup but with its own failure opcode and log message.
	 */
	public boolean requestFailBack(String targetServer, SessionPacket sendPacket) {
		if (isAlive(targetServer) == false) {
			return false;
		}
		try {
			SessionPacket receivePacket = sendPacket(targetServer, sendPacket);
			if (receivePacket == null) {
				return false;
			}
			if (receivePacket.getOpcode() == 131334) {
				if (logger.isLoggable(JeusMessage_Session_Distributed.RequestFailBackFailed_3571_LEVEL)) {
					logger.log(JeusMessage_Session_Distributed.RequestFailBackFailed_3571_LEVEL,
							JeusMessage_Session_Distributed.RequestFailBackFailed_3571, new String[] { serverName, targetServer });
				}
				return false;
			}
		} catch (IOException ioe) {
			if (logger.isLoggable(JeusMessage_Session_Distributed.RequestFailBackFailed_3571_LEVEL)) {
				logger.log(JeusMessage_Session_Distributed.RequestFailBackFailed_3571_LEVEL, JeusMessage_Session_Distributed.RequestFailBackFailed_3571,
						new String[] { serverName, targetServer }, ioe);
			}
			return false;
		}
		return true;
	}

	/**
	 * Returns false at once without login support, then waits out a running take-over. A local
	 * login manager decides directly; otherwise a REQ_LOGIN packet carrying the serialized login
	 * information is sent, and only the opcode checked below returns true.
	 */
	public boolean requestLogin(LoginInformation information) {
		if (!availableLoginManager()) {
			return false;
		}

		checkAndWaitTakeOver();

		// Read once into a local so a concurrent take-over switching the volatile field cannot
		// change the target within this request.
		String targetServer = currentLoginManagerServer;

		if (targetServer == null) {
			return false;
		}

		String clusterName = managerConfig.getClusterName();

		// isLocal throws NullPointerException before startGMSService has set serverName.
		if (isLocal(targetServer)) {
			JeusLoginManager loginManager = getLoginManager(clusterName);

			if (loginManager == null) {
				if (logger.isLoggable(JeusMessage_Session_Distributed.FinSessionManagerFailed_4172_LEVEL)) {
					logger.log(JeusMessage_Session_Distributed.FinSessionManagerFailed_4172_LEVEL, JeusMessage_Session_Distributed.FinSessionManagerFailed_4172);
				}
				return false;
			}

			return loginManager.login(information);

		} else {
			SessionPacket sendPacket = SessionPacket.makeSessionPacket(REQ_LOGIN, clusterName, information.writeInformation());

			// Checked against the domain-wide member list, not the share-scope list used for
			// session traffic.
			if (isAliveInDomain(targetServer)) {
				try {
					SessionPacket receivePacket = sendPacket(targetServer, sendPacket);
					if (receivePacket == null) {

						if (logger.isLoggable(JeusMessage_Session_Distributed.RequestLoginTryFailed_4173_LEVEL)) {
							logger.log(JeusMessage_Session_Distributed.RequestLoginTryFailed_4173_LEVEL,
									JeusMessage_Session_Distributed.RequestLoginTryFailed_4173, new String[] { information.getUserId(), targetServer });
						}
						return false;
					}

					// Any other non-null reply opcode means the login was refused, and gives false
					// without a log.
					if (receivePacket.getOpcode() == 66048) {
						return true;
					}
					return false;
				} catch (IOException ioe) {
					if (logger.isLoggable(JeusMessage_Session_Distributed.RequestLoginTryFailed_4173_LEVEL)) {
						logger.log(JeusMessage_Session_Distributed.RequestLoginTryFailed_4173_LEVEL,
								JeusMessage_Session_Distributed.RequestLoginTryFailed_4173, new String[] { information.getUserId(), targetServer });
					}
					return false;
				}
			} else {
				if (logger.isLoggable(JeusMessage_Session_Distributed.RequestLoginTryFailed_4173_LEVEL)) {
					logger.log(JeusMessage_Session_Distributed.RequestLoginTryFailed_4173_LEVEL, JeusMessage_Session_Distributed.RequestLoginTryFailed_4173,
							new String[] { information.getUserId(), targetServer });
				}

				return false;
			}
		}
	}

	/**
	 * Same routing as requestLogin with REQ_LOGOUT; the information is attached as the contents
	 * list after the packet is made, and a missing local login manager gives false without a log.
	 */
	public boolean requestLogout(LoginInformation loginInformation) {
		if (!availableLoginManager()) {
			return false;
		}

		checkAndWaitTakeOver();

		String targetServer = currentLoginManagerServer;
		if (targetServer == null) {
			return false;
		}

		String clusterName = managerConfig.getClusterName();

		if (isLocal(targetServer)) {
			JeusLoginManager loginManager = getLoginManager(managerConfig.getClusterName());
			return loginManager != null && loginManager.logout(loginInformation);
		} else {
			SessionPacket sendPacket = SessionPacket.makeSessionPacket(REQ_LOGOUT, clusterName);
			sendPacket.setContentsList(loginInformation.writeInformation());

			if (isAliveInDomain(targetServer)) {
				try {
					SessionPacket receivePacket = sendPacket(targetServer, sendPacket);
					if (receivePacket == null) {
						if (logger.isLoggable(JeusMessage_Session_Distributed.RequestLogoutTryFailed_4176_LEVEL)) {
							logger.log(JeusMessage_Session_Distributed.RequestLogoutTryFailed_4176_LEVEL,
									JeusMessage_Session_Distributed.RequestLogoutTryFailed_4176, new String[] { loginInformation.getUserId(), targetServer });
						}

						return false;
					}

					if (receivePacket.getOpcode() == 66049) {
						return true;
					}
					return false;
				} catch (IOException ioe) {
					if (logger.isLoggable(JeusMessage_Session_Distributed.RequestLogoutTryFailed_4176_LEVEL)) {
						logger.log(JeusMessage_Session_Distributed.RequestLogoutTryFailed_4176_LEVEL,
								JeusMessage_Session_Distributed.RequestLogoutTryFailed_4176, new String[] { loginInformation.getUserId(), targetServer });
					}

					return false;
				}
			} else {
				if (logger.isLoggable(JeusMessage_Session_Distributed.RequestLogoutTryFailed_4176_LEVEL)) {
					logger.log(JeusMessage_Session_Distributed.RequestLogoutTryFailed_4176_LEVEL,
							JeusMessage_Session_Distributed.RequestLogoutTryFailed_4176, new String[] { loginInformation.getUserId(), targetServer });
				}

				return false;
			}
		}

	}

	/**
	 * Returns the session id the login manager holds for scope and userId, or null on any failure
	 * or unexpected reply.
	 */
	public String requestLoginSessionId(String scope, String userId) {
		if (!availableLoginManager()) {
			return null;
		}

		checkAndWaitTakeOver();
		String targetServer = currentLoginManagerServer;
		if (targetServer == null) {
			return null;
		}

		String clusterName = managerConfig.getClusterName();

		if (isLocal(targetServer)) {
			JeusLoginManager loginManager = getLoginManager(managerConfig.getClusterName());
			return loginManager == null ? null : loginManager.getSessionId(scope, userId);
		} else {
			SessionPacket sendPacket = SessionPacket.makeSessionPacket(REQ_SESSION_ID, clusterName);
			// The query travels as the bytes of scope + "," + userId, for example "app,user1",
			// encoded with the platform default charset.
			sendPacket.setContentsList(new ByteArray((scope + "," + userId).getBytes()));

			if (isAliveInDomain(targetServer)) {
				try {
					SessionPacket receivePacket = sendPacket(targetServer, sendPacket);
					if (receivePacket == null) {
						if (logger.isLoggable(JeusMessage_Session_Distributed.RequestLoginNameTryFailed_4175_LEVEL)) {
							logger.log(JeusMessage_Session_Distributed.RequestLoginNameTryFailed_4175_LEVEL,
									JeusMessage_Session_Distributed.RequestLoginNameTryFailed_4175, new String[] { userId, targetServer });
						}

						return null;
					}

					if (receivePacket.getOpcode() != 66050) {
						return null;
					}

					// The reply content is decoded with the platform default charset, matching the
					// encoding of the request.
					return new String(receivePacket.getContent().getArray());
				} catch (IOException ioe) {
					if (logger.isLoggable(JeusMessage_Session_Distributed.RequestLoginNameTryFailed_4175_LEVEL)) {
						logger.log(JeusMessage_Session_Distributed.RequestLoginNameTryFailed_4175_LEVEL,
								JeusMessage_Session_Distributed.RequestLoginNameTryFailed_4175, new String[] { userId, targetServer });
					}

					return null;
				}
			} else {
				if (logger.isLoggable(JeusMessage_Session_Distributed.RequestLoginNameTryFailed_4175_LEVEL)) {
					logger.log(JeusMessage_Session_Distributed.RequestLoginNameTryFailed_4175_LEVEL,
							JeusMessage_Session_Distributed.RequestLoginNameTryFailed_4175, new String[] { userId, targetServer });
				}
				return null;
			}
		}
	}

	/**
	 * Throws NullPointerException while serverName is still null, that is before startGMSService.
	 */
	private boolean isLocal(String targetServer) {
		return serverName.equals(targetServer);
	}

	private JeusLoginManager getLoginManager(String sessionManagerName) {
		return (JeusLoginManager) transceiver.getLoginManager(sessionManagerName);
	}

	/**
	 * The unlocked read skips the lock in the common case, and the read under takeOverWaitingLock
	 * catches a leader that finished in between. It waits once for the leader's notifyAll and then
	 * returns; an interrupt restores the thread's interrupt flag and returns.
	 */
	private void checkAndWaitTakeOver() {
		if (takeOverLeaderThreadName == null) {
			return;
		} else {
			synchronized (takeOverWaitingLock) {
				if (takeOverLeaderThreadName == null) {
					return;
				} else {
					try {
						takeOverWaitingLock.wait();
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
				}
			}
		}
	}

	private boolean availableLoginManager() {
		return availableLoginManager;
	}

	/**
	 * Requires a registered session manager; called only from onSessionManagerReady when fail-back
	 * is needed.
	 */
	private void failBack(String targetServerName) {
		distributedWebSessionManager.failBack(targetServerName);
	}

	private void clearServerBackup() {
		if (distributedWebSessionManager != null) {
			distributedWebSessionManager.clearBackup();
		}
	}

	/**
	 * The message must be a decimal integer: Integer.valueOf runs outside the try, so a
	 * non-numeric message throws NumberFormatException to the caller. Exceptions from the handlers
	 * inside the switch are logged and not rethrown.
	 */
	public void handleMessageFromSCF(String message, String memberName, String uid) {
		int messageCode = Integer.valueOf(message);

		try {
			switch (messageCode) {
			// A find request sends session uid to memberName and is dropped when either is null.
			case SessionSCFService.FIND_PREFIX_INT:
				if (uid == null || memberName == null) {
					break;
				}
				if (distributedWebSessionManager != null) {
					distributedWebSessionManager.sendSession(uid, memberName);
				}
				break;

			case SessionSCFService.REMOVE_PREFIX_INT:
				if (distributedWebSessionManager != null) {
					distributedWebSessionManager.removeSessionFromSCF(uid, memberName);
				}
				break;

			// Destroys the session locally through destroyByGMSNotify; only uid is used.
			case SessionSCFService.REMOVE_FOR_LOGOUT_PREFIX_INT:
				if (distributedWebSessionManager != null) {
					distributedWebSessionManager.destroyByGMSNotify(uid);
				}
				break;

			default:
				if (logger.isLoggable(JeusMessage_Session_Distributed.ScfMessageInvalidCode_3580_LEVEL)) {
					logger.log(JeusMessage_Session_Distributed.ScfMessageInvalidCode_3580_LEVEL, JeusMessage_Session_Distributed.ScfMessageInvalidCode_3580, message);
				}
				break;
			}
		} catch (Exception e) {
			if (logger.isLoggable(JeusMessage_Session_Distributed.ScfMessageHandleFailed_3581_LEVEL)) {
				logger.log(JeusMessage_Session_Distributed.ScfMessageHandleFailed_3581_LEVEL,
						JeusMessage_Session_Distributed.ScfMessageHandleFailed_3581, message, e);
			}
		}
	}

	/**
	 * The first thread to find no leader under the lock records its name and runs doTakeOver, then
	 * clears the name and wakes waiters in finally, even if doTakeOver throws. Other threads wait
	 * once and return without a take-over of their own; if the leader finished between the checks,
	 * the loop retries and the thread may lead.
	 */
	public void takeOver(boolean isMonitoring) {
		while (true) {
			synchronized (takeOverWaitingLock) {
				if (takeOverLeaderThreadName == null) {
					takeOverLeaderThreadName = Thread.currentThread().getName();
				}
			}

			// Leadership is checked by thread name outside the lock; the name was written under
			// the lock just above.
			if (Thread.currentThread().getName().equals(takeOverLeaderThreadName)) {
				try {
					doTakeOver(isMonitoring);
				} finally {
					takeOverLeaderThreadName = null;
					synchronized (takeOverWaitingLock) {
						takeOverWaitingLock.notifyAll();
					}
				}
				return;
			} else {
				// Re-checked under the lock so a leader that finished after the name comparison is
				// not waited for.
				synchronized (takeOverWaitingLock) {
					if (takeOverLeaderThreadName == null) {
						continue;
					}

					try {
						takeOverWaitingLock.wait();
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
					return;
				}
			}
		}
	}

	/**
	 * Monitoring mode tries to move back to the primary and never clears the current server.
	 * Fail-over mode alternates between the two configured servers. Example: current primary P
	 * gives candidate secondary S; S alive makes S current, S dead clears it, and the next call
	 * resumes from S and tries P.
	 */
	private void doTakeOver(boolean isMonitoring) {
		if (isMonitoring) {
			// Already on the primary, so monitoring stops here; the log only records that the
			// primary is alive.
			if (currentLoginManagerServer != null && currentLoginManagerServer.equals(managerConfig.getPrimaryServerName())) {
				if (isAliveInDomain(currentLoginManagerServer) && logger.isLoggable(JeusMessage_LoginManager._45218_LEVEL)) {
					logger.log(JeusMessage_LoginManager._45218_LEVEL, JeusMessage_LoginManager._45218, currentLoginManagerServer);
				}
				return;
			}
			beforeTriedServer = managerConfig.getPrimaryServerName();
		} else {
			// A cleared current server is restored from the last candidate so the alternation
			// below picks the other one.
			if (currentLoginManagerServer == null) {
				currentLoginManagerServer = beforeTriedServer;
			}

			// With neither a current nor a previous candidate, fail-over starts from the primary.
			if (currentLoginManagerServer == null) {
				beforeTriedServer = managerConfig.getPrimaryServerName();
			} else if (currentLoginManagerServer.equals(managerConfig.getPrimaryServerName())) {
				beforeTriedServer = managerConfig.getSecondaryServerName();
			} else {
				beforeTriedServer = managerConfig.getPrimaryServerName();
			}
		}

		// isAliveInDomain returns false for a null candidate, so a null candidate reaches the
		// early return below.
		if (isAliveInDomain(beforeTriedServer)) {
			currentLoginManagerServer = beforeTriedServer;
			if (isMonitoring) {
				if (logger.isLoggable(JeusMessage_LoginManager._45214_LEVEL)) {
					logger.log(JeusMessage_LoginManager._45214_LEVEL, JeusMessage_LoginManager._45214, beforeTriedServer);
				}
			} else {
				if (logger.isLoggable(JeusMessage_LoginManager._45216_LEVEL)) {
					logger.log(JeusMessage_LoginManager._45216_LEVEL, JeusMessage_LoginManager._45216, beforeTriedServer);
				}
			}

		} else {
			// No candidate was configured, so there is nothing to log or change.
			if (beforeTriedServer == null) {
				return;
			}

			if (isMonitoring) {
				if (logger.isLoggable(JeusMessage_LoginManager._45215_LEVEL)) {
					logger.log(JeusMessage_LoginManager._45215_LEVEL, JeusMessage_LoginManager._45215, beforeTriedServer);
				}
			} else {
				// Only fail-over mode clears the current server, which makes login requests return
				// false until a later take-over finds a live one.
				currentLoginManagerServer = null;
				if (logger.isLoggable(JeusMessage_LoginManager._45217_LEVEL)) {
					logger.log(JeusMessage_LoginManager._45217_LEVEL, JeusMessage_LoginManager._45217, beforeTriedServer);
				}
			}
		}
	}

	/**
	 * Duplicates are ignored, so the log records each server once until a membership handler
	 * clears the set.
	 */
	public void addFailedServer(String failedServer) {
		if (failedChecker.contains(failedServer)) {
			return;
		}
		failedChecker.add(failedServer);
		if (logger.isLoggable(JeusMessage_Session_Distributed.AddScfFailServer_1317_LEVEL)) {
			logger.log(JeusMessage_Session_Distributed.AddScfFailServer_1317_LEVEL, JeusMessage_Session_Distributed.AddScfFailServer_1317,
					new String[] { failedServer, failedChecker.toString() });
		}
	}

	/**
	 * If a lookup for the same session id is registered, waits on its aggregator for the read
	 * timeout and returns it. Otherwise an aggregator sized to the number of targets is registered
	 * before any message goes out.
	 */
	public MultiSyncAggregator<JeusDistributableWebSession> broadcastAndWaitReplyToGetSession(String sessionId, Set<String> targetServerList) {
		MultiSyncAggregator<JeusDistributableWebSession> aggregator = multiSyncAggregatorMap.get(sessionId);
		if (aggregator != null) {
			aggregator.waitReply(managerConfig.getReadTimeout());
			return aggregator;
		}

		// Example: three target servers give an aggregator expecting three replies, collected into
		// a new list.
		aggregator = new MultiSyncAggregator<JeusDistributableWebSession>(targetServerList.size(), new ArrayList<JeusDistributableWebSession>());
		multiSyncAggregatorMap.put(sessionId, aggregator);

		for (String server : targetServerList) {
			// Each find message names this server and the session id, so the receiver can send the
			// session back here.
			sendSCFMessage(server, SessionSCFService.makeSCFMessage(SessionSCFService.SCF_FIND_MESSAGE, serverName, sessionId));
		}
		aggregator.waitReply(managerConfig.getReadTimeout());
		return aggregator;
	}

	/**
	 * Requires startGMSService to have created sessionSCFService.
	 */
	public void sendSCFMessage(String targetServer, String message) {
		sessionSCFService.sendMessage(targetServer, message);
	}

	/**
	 * Under the handover strategy the departed server's backups are spread over the new table, as
	 * upgrade does for the upgrade strategy. Runs after makeBackupTable.
	 */
	private void handover(String departedServer) {
		if (managerConfig.getFailOverStrategy() == DistributedSessionManagerConfig.FAIL_OVER_TYPE.HANOVER) {
			distributedWebSessionManager.handoverSession(departedServer);
		}
	}

	/**
	 * Under the upgrade strategy, the first entry in the departed server's backup list that is
	 * this server or another alive server decides the outcome; only this server triggers
	 * upgradeBackupSession. If no entry decides, the previous-backup list is walked the same way.
	 * Example: [s2 dead, s3 this] makes s3 upgrade; [s4 alive, s3] does nothing.
	 */
	private void upgrade(String targetServer) {
		// Both lists are copied regardless of strategy, before the caller rebuilds the table.
		List<String> backupServerList = new ArrayList<String>(getBackupServerList(targetServer));
		List<String> previousBackupServerList = new ArrayList<String>(getPreviousBackupServerList(targetServer));
		if (managerConfig.getFailOverStrategy() == DistributedSessionManagerConfig.FAIL_OVER_TYPE.UPGRADE) {
			boolean upgradePerformed = false;

			for (String backupServer : backupServerList) {
				if (isAlive(backupServer) && !backupServer.equals(serverName)) {
					upgradePerformed = true;
					break;
				} else if (backupServer.equals(serverName)) {
					distributedWebSessionManager.upgradeBackupSession(targetServer);
					upgradePerformed = true;
					break;
				}
			}

			// The previous list matters when the current list names only dead servers other than
			// this one.
			if (!upgradePerformed) {
				for (String backupServer : previousBackupServerList) {
					if (isAlive(backupServer) && !backupServer.equals(serverName)) {
						break;
					} else if (backupServer.equals(serverName)) {
						distributedWebSessionManager.upgradeBackupSession(targetServer);
						break;
					}
				}
			}
		}
	}

	/**
	 * True once the SCF service has no scheduled job for server; the departure handlers remove
	 * that job at their end.
	 */
	public boolean isUpgradePerformed(String server) {
		return !sessionSCFService.hasScheduledJob(server);
	}

	/**
	 * Taking the table monitor makes the answer wait for a running membership handler; true while
	 * the SCF service still has any scheduled job.
	 */
	public boolean willUpdateBackupTable() {
		synchronized (dynamicBackupTable) {
			return sessionSCFService.hasAnyScheduledJob();
		}
	}
}
