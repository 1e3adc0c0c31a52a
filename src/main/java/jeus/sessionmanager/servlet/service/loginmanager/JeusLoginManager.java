package jeus.sessionmanager.servlet.service.loginmanager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import jeus.scf.SCFContext;
import jeus.sessionmanager.message.JeusMessage_LoginManager;
import jeus.sessionmanager.servlet.JeusSessionManagerConstants;
import jeus.sessionmanager.servlet.config.DistributedSessionManagerConfig;
import jeus.sessionmanager.servlet.impl.distributed.network.SessionNetworkConstants;
import jeus.sessionmanager.servlet.impl.distributed.network.packet.SessionPacket;
import jeus.sessionmanager.servlet.impl.distributed.network.scf.SessionSCFService;
import jeus.sessionmanager.servlet.impl.distributed.network.transceiver.TransportSessionTransceiver;
import jeus.sessionmanager.servlet.impl.distributed.remote.DynamicRemoteWebEngineFactory;
import jeus.sessionmanager.servlet.service.loginmanager.duplicateloginhandler.logininformation.LoginInformation;
import jeus.util.ByteArray;
import jeus.util.cnet.NetUtil;
import jeus.util.logging.JeusLogger;
import jeus.util.stream.SessionByteArrayOutputStream;

/**
 * The cluster's table of logged-in users, kept on the login-manager servers.
 * <p>
 * One instance runs on the primary and one on the secondary login-manager server of a cluster,
 * and keeps, per login scope, which internal session each user is logged in with. A second login
 * of a user with another session invalidates the earlier session on every server of the cluster;
 * no other duplicate-login policy is configurable. Every change is sent, in order, by a backup
 * thread to the other login-manager server (the partner) with opcode 516, so that the partner can
 * take over; a partner that joins gets the whole table.
 * <p>
 * A backup packet carries one content: for each record, its length as a four-byte big-endian int
 * followed by the record as written by LoginInformation.writeInformation.
 */
public class JeusLoginManager {
    private static final JeusLogger logger = JeusSessionManagerConstants.DISTRIBUTED_SESSION_LOGGER;

    /**
     * The reply opcode to a login-info backup.
     */
    private static final int LOGIN_INFO_BACKUP_REPLY = SessionNetworkConstants.LOGIN_INFO_BACKUP + SessionNetworkConstants.REPLY;

    /**
     * The backup job that sends the whole table.
     */
    private static final Object WHOLE_TABLE = new Object();

    private final DistributedSessionManagerConfig config;
    private final TransportSessionTransceiver transceiver;

    /**
     * The other of the primary and secondary server, or null when this server is the only one
     * configured.
     */
    private final String partnerServer;

    /**
     * Scope to user id to internal session id. Guarded by itself.
     */
    private final Map<String, Map<String, String>> loginTables = new HashMap<String, Map<String, String>>();

    /**
     * LoginInformation records to send to the partner, or WHOLE_TABLE. Records are added while the
     * table is locked, so they are sent in the order the changes were made.
     */
    private final LinkedBlockingQueue<Object> backupJobs = new LinkedBlockingQueue<Object>();

    public JeusLoginManager(DistributedSessionManagerConfig config, TransportSessionTransceiver transceiver) {
        if (logger.isLoggable(JeusMessage_LoginManager._3500_LEVEL)) {
            logger.log(JeusMessage_LoginManager._3500_LEVEL, JeusMessage_LoginManager._3500);
        }
        this.config = config;
        this.transceiver = transceiver;

        String serverName = config.getServerName();
        String partner = null;
        if (serverName.equals(config.getPrimaryServerName())) {
            partner = config.getSecondaryServerName();
        } else if (serverName.equals(config.getSecondaryServerName())) {
            partner = config.getPrimaryServerName();
        }
        this.partnerServer = serverName.equals(partner) ? null : partner;

        Thread backupThread = new Thread(new BackupWork(), "LoginManagerBackup-" + config.getClusterName());
        backupThread.setDaemon(true);
        backupThread.start();

        if (logger.isLoggable(JeusMessage_LoginManager._3501_LEVEL)) {
            logger.log(JeusMessage_LoginManager._3501_LEVEL, JeusMessage_LoginManager._3501);
        }
    }

    /**
     * Records that the user is logged in with the record's session. If the user was logged in
     * with another session, that session is invalidated cluster-wide. The login is always
     * accepted.
     */
    public boolean login(LoginInformation information) {
        String scope = information.getScope();
        String userId = information.getUserId();
        String sessionId = information.getSessionId();
        String beforeSessionId;

        synchronized (loginTables) {
            beforeSessionId = loginTables.computeIfAbsent(scope, key -> new HashMap<String, String>()).put(userId, sessionId);
            if (!sessionId.equals(beforeSessionId)) {
                backupJobs.add(information);
            }
        }

        if (beforeSessionId == null || beforeSessionId.equals(sessionId)) {
            if (logger.isLoggable(JeusMessage_LoginManager._45001_LEVEL)) {
                logger.log(JeusMessage_LoginManager._45001_LEVEL, JeusMessage_LoginManager._45001,
                        new String[]{scope, userId, sessionId});
            }
        } else {
            if (logger.isLoggable(JeusMessage_LoginManager._45101_LEVEL)) {
                logger.log(JeusMessage_LoginManager._45101_LEVEL, JeusMessage_LoginManager._45101,
                        new String[]{scope, userId, beforeSessionId, sessionId});
            }
            if (logger.isLoggable(JeusMessage_LoginManager._45103_LEVEL)) {
                logger.log(JeusMessage_LoginManager._45103_LEVEL, JeusMessage_LoginManager._45103, scope, beforeSessionId);
            }
            invalidateSession(scope, beforeSessionId);
        }

        return true;
    }

    /**
     * Removes the user's record if it still names the record's session. A record that names
     * another session was replaced by a later login, and stays. The logout is always accepted.
     */
    public boolean logout(LoginInformation information) {
        String scope = information.getScope();
        String userId = information.getUserId();
        String sessionId = information.getSessionId();
        boolean removed;

        synchronized (loginTables) {
            removed = removeLogin(scope, userId, sessionId);
            if (removed) {
                backupJobs.add(information);
            }
        }

        if (removed) {
            if (logger.isLoggable(JeusMessage_LoginManager._45002_LEVEL)) {
                logger.log(JeusMessage_LoginManager._45002_LEVEL, JeusMessage_LoginManager._45002,
                        new String[]{scope, userId, sessionId});
            }
        } else {
            if (logger.isLoggable(JeusMessage_LoginManager._45003_LEVEL)) {
                logger.log(JeusMessage_LoginManager._45003_LEVEL, JeusMessage_LoginManager._45003,
                        new String[]{scope, userId, sessionId});
            }
        }

        return true;
    }

    /**
     * The internal session id the user is logged in with in the scope, or null.
     */
    public String getSessionId(String scope, String userId) {
        synchronized (loginTables) {
            Map<String, String> loginTable = loginTables.get(scope);
            return loginTable == null ? null : loginTable.get(userId);
        }
    }

    /**
     * Sends the whole table to the joined server if it is this login manager's partner.
     */
    public void checkBackupConnection(String joinedServer) {
        if (partnerServer != null && partnerServer.equals(joinedServer)) {
            backupJobs.add(WHOLE_TABLE);
        }
    }

    /**
     * Applies the records the partner sent: a login record is put as it is, since the partner has
     * already handled a duplicate, and a logout record removes the user's record if it still names
     * that session. Throws IllegalArgumentException on a malformed record; the records before it
     * stay applied.
     */
    public void updateLoginInfo(List<ByteArray> entries) {
        for (ByteArray entry : entries) {
            byte[] array = entry.getArray();
            int position = entry.getOffset();
            int end = position + entry.getLength();

            while (position < end) {
                if (end - position < 4) {
                    throw new IllegalArgumentException("A login information record is cut short.");
                }
                int length = NetUtil.readInt(array, position);
                position += 4;
                if (length < 0 || length > end - position) {
                    throw new IllegalArgumentException("A login information record is cut short.");
                }

                ByteArray record = new ByteArray(array, position, length);
                position += length;

                LoginInformation information = new LoginInformation();
                try {
                    information.readLoginInformation(record);
                } catch (Exception e) {
                    throw new IllegalArgumentException("A login information record cannot be read.", e);
                }
                information.setSerializedInformation(record);

                if (logger.isLoggable(JeusMessage_LoginManager._45204_LEVEL)) {
                    logger.log(JeusMessage_LoginManager._45204_LEVEL, JeusMessage_LoginManager._45204,
                            information.getScope(), information.getSessionId());
                }

                synchronized (loginTables) {
                    if (information.isLogout()) {
                        removeLogin(information.getScope(), information.getUserId(), information.getSessionId());
                    } else {
                        loginTables.computeIfAbsent(information.getScope(), key -> new HashMap<String, String>())
                                .put(information.getUserId(), information.getSessionId());
                    }
                }
            }
        }
    }

    /**
     * Call with loginTables locked.
     */
    private boolean removeLogin(String scope, String userId, String sessionId) {
        Map<String, String> loginTable = loginTables.get(scope);
        if (loginTable == null || !loginTable.remove(userId, sessionId)) {
            return false;
        }
        if (loginTable.isEmpty()) {
            loginTables.remove(scope);
        }
        return true;
    }

    /**
     * Sends SCF_REMOVE_FOR_LOGOUT_MESSAGE to the other members of the cluster, whose remote
     * engines destroy the session wherever it lives. The broadcast does not come back to this
     * server, so the message is also handed to the remote engine of this login manager's share
     * scope here, which does the same for a session on this server.
     */
    private void invalidateSession(String scope, String sessionId) {
        String message = SessionSCFService.makeSCFMessage(SessionSCFService.SCF_REMOVE_FOR_LOGOUT_MESSAGE, scope, sessionId);
        SCFContext clusterScfContext = config.getClusterSCF(config.getClusterName());
        try {
            clusterScfContext.sendMessage(SessionSCFService.SESSION_CLUSTER_KEY, message.getBytes());
        } catch (IOException e) {
            e.printStackTrace();
        }

        DynamicRemoteWebEngineFactory.createRemoteEngine(config.getSessionShareScope(), config)
                .handleMessageFromSCF(SessionSCFService.SCF_REMOVE_FOR_LOGOUT_MESSAGE, scope, sessionId);
    }

    /**
     * Same rule as the remote engine's for login-manager servers: judged by the domain-wide SCF.
     */
    private boolean isPartnerAlive() {
        SCFContext domainScfContext = config.getDomainSCF();
        return domainScfContext != null && domainScfContext.getCurrentAliveMemberNames().contains(partnerServer);
    }

    private void sendRecords(List<LoginInformation> records, boolean wholeTable) {
        if (partnerServer == null) {
            return;
        }
        if (!isPartnerAlive()) {
            if (logger.isLoggable(JeusMessage_LoginManager._45205_LEVEL)) {
                logger.log(JeusMessage_LoginManager._45205_LEVEL, JeusMessage_LoginManager._45205, partnerServer);
            }
            return;
        }

        SessionByteArrayOutputStream outputStream = new SessionByteArrayOutputStream();
        try {
            byte[] length = new byte[4];
            for (LoginInformation information : records) {
                ByteArray bytes = information.getSerializedInformation();
                if (bytes == null) {
                    bytes = information.writeInformation();
                }
                NetUtil.writeInt(length, 0, bytes.getLength());
                outputStream.write(length, 0, 4);
                outputStream.write(bytes.getArray(), bytes.getOffset(), bytes.getLength());
            }
        } catch (RuntimeException e) {
            if (logger.isLoggable(JeusMessage_LoginManager._45212_LEVEL)) {
                logger.log(JeusMessage_LoginManager._45212_LEVEL, JeusMessage_LoginManager._45212, e);
            }
            return;
        }

        String count = String.valueOf(records.size());
        if (wholeTable && logger.isLoggable(JeusMessage_LoginManager._45206_LEVEL)) {
            logger.log(JeusMessage_LoginManager._45206_LEVEL, JeusMessage_LoginManager._45206, partnerServer, count);
        }

        SessionPacket packet = SessionPacket.makeLoginInfoBackupPacket(config.getClusterName(), records.size(), outputStream);
        try {
            SessionPacket reply = transceiver.sendPacket(partnerServer, packet);
            if (reply == null || reply.getOpcode() != LOGIN_INFO_BACKUP_REPLY) {
                if (logger.isLoggable(JeusMessage_LoginManager._45211_LEVEL)) {
                    logger.log(JeusMessage_LoginManager._45211_LEVEL, JeusMessage_LoginManager._45211, partnerServer);
                }
                return;
            }
        } catch (Exception e) {
            if (logger.isLoggable(JeusMessage_LoginManager._45211_LEVEL)) {
                logger.log(JeusMessage_LoginManager._45211_LEVEL, JeusMessage_LoginManager._45211, partnerServer, e);
            }
            return;
        }

        if (wholeTable) {
            if (logger.isLoggable(JeusMessage_LoginManager._45207_LEVEL)) {
                logger.log(JeusMessage_LoginManager._45207_LEVEL, JeusMessage_LoginManager._45207, partnerServer, count);
            }
        } else {
            if (logger.isLoggable(JeusMessage_LoginManager._45208_LEVEL)) {
                logger.log(JeusMessage_LoginManager._45208_LEVEL, JeusMessage_LoginManager._45208, partnerServer);
            }
        }
    }

    /**
     * Takes the backup jobs one at a time and sends each to the partner: a record alone, or the
     * table as it is when the job is taken.
     */
    private class BackupWork implements Runnable {
        public void run() {
            try {
                while (true) {
                    Object job = backupJobs.take();
                    if (job == WHOLE_TABLE) {
                        List<LoginInformation> records = new ArrayList<LoginInformation>();
                        synchronized (loginTables) {
                            for (Map.Entry<String, Map<String, String>> scopeEntry : loginTables.entrySet()) {
                                for (Map.Entry<String, String> login : scopeEntry.getValue().entrySet()) {
                                    records.add(new LoginInformation(scopeEntry.getKey(), login.getKey(), login.getValue()));
                                }
                            }
                        }
                        if (!records.isEmpty()) {
                            sendRecords(records, true);
                        }
                    } else {
                        List<LoginInformation> records = new ArrayList<LoginInformation>(1);
                        records.add((LoginInformation) job);
                        sendRecords(records, false);
                    }
                }
            } catch (InterruptedException e) {
                if (logger.isLoggable(JeusMessage_LoginManager._45213_LEVEL)) {
                    logger.log(JeusMessage_LoginManager._45213_LEVEL, JeusMessage_LoginManager._45213, String.valueOf(backupJobs.size()));
                }
            }
        }
    }
}
