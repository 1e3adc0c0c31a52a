/*
 * Handles session-replication and login-manager requests that peer servers send over a Transport,
 * and turns each received SessionPacket into its reply in place. Most handlers follow the same
 * order. They resolve the peer's server name from the remote address and answer EDESTROYED if the
 * transport is no longer connected. They then look up the target manager named by the packet and
 * answer ENONAME if there is none. Otherwise they pass the packet's flag and contents to that
 * manager and overwrite the opcode with a reply code. The ping handler differs: when the target is
 * missing it records the requesting server in the inherited dumpBackupRequests map instead of
 * failing.
 */
package jeus.sessionmanager.servlet.impl.distributed.network.packet;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import jeus.sessionmanager.message.JeusMessage_Session_Distributed;
import jeus.sessionmanager.servlet.impl.distributed.JeusDistributedWebSessionManager;
import jeus.sessionmanager.servlet.impl.distributed.remote.DynamicRemoteWebEngine;
import jeus.sessionmanager.servlet.service.loginmanager.JeusLoginManager;
import jeus.sessionmanager.servlet.service.loginmanager.duplicateloginhandler.logininformation.LoginInformation;
import jeus.transport.Transport;
import jeus.util.ByteArray;

/**
 * Web-session subclass of DistributedPacketHandler. Each handler is an override that receives the
 * incoming packet plus the transport it arrived on, and returns the same packet object rewritten
 * as the reply.
 */
public class DistributedWebPacketHandler extends DistributedPacketHandler {

    /**
     * The manager map is handed to the base class unchanged; this class keeps no reference of its
     * own and relies on findManagerFromPacket and findLoginManagerFromPacket from the base.
     */
    public DistributedWebPacketHandler(ConcurrentHashMap managerMap) {
        super(managerMap);
    }

    /*-----------------------------------------------------------------------------------
     *
     * request et response
     *
     * -----------------------------------------------------------------------------------*/

    @Override
    protected SessionPacket handleRequestDumpBackup(SessionPacket receivePacket, Transport transport) {
        // The peer name is resolved before the connection check so that even the disconnected path
        // can log which server sent the request.
        String serverName = remoteAddressMap.get(transport.getRemoteAddress());
        // A closed transport means no reply can usefully be acted on, so the request is turned
        // into an EDESTROYED error for REQUEST_DUMP_BACKUP and no manager is touched.
        if (!transport.isConnected()) {
            if (logger.isLoggable(JeusMessage_Session_Distributed.MessageHandlerAlreadyDestroyed_2182_LEVEL)) {
                logger.log(JeusMessage_Session_Distributed.MessageHandlerAlreadyDestroyed_2182_LEVEL,
                        JeusMessage_Session_Distributed.MessageHandlerAlreadyDestroyed_2182,
                        new String[]{serverName, Integer.toHexString(REQUEST_DUMP_BACKUP), receivePacket.getTargetName()});
            }
            return setErrorSessionPacket(receivePacket, REQUEST_DUMP_BACKUP, EDESTROYED);
        }

        // The cast assumes the manager registered under the packet's target name is a
        // JeusDistributedWebSessionManager; any other type there would fail with a
        // ClassCastException before the null check.
        JeusDistributedWebSessionManager manager = (JeusDistributedWebSessionManager) findManagerFromPacket(receivePacket);
        if (manager == null) {
            if (logger.isLoggable(JeusMessage_Session_Distributed.MessageTargetSessionManagerCanNotFind_2183_LEVEL)) {
                logger.log(JeusMessage_Session_Distributed.MessageTargetSessionManagerCanNotFind_2183_LEVEL,
                        JeusMessage_Session_Distributed.MessageTargetSessionManagerCanNotFind_2183,
                        new String[]{serverName, Integer.toHexString(REQUEST_DUMP_BACKUP), receivePacket.getTargetName()});
            }

            return setErrorSessionPacket(receivePacket, REQUEST_DUMP_BACKUP,
                                         ENONAME);
        }

        // dumpBackup takes a list of destinations, so the single requesting peer is wrapped in a
        // one-element list and only that server receives the dump.
        List<String> targetServerList = new ArrayList<String>();
        targetServerList.add(serverName);

        manager.dumpBackup(targetServerList);

        // The request payload is cleared so the reply carries no contents, and the opcode is
        // replaced by the fixed success reply code for a dump backup.
        receivePacket.resetContents();
        receivePacket.setOpcode(65796);

        return receivePacket;
    }

    @Override
    protected SessionPacket handleRequestFailBack(SessionPacket receivePacket, Transport transport) {
        // Same guard order as the dump handler: peer name first for logging, then the connection
        // check, then the manager lookup, each failure producing an error reply tagged with
        // REQUEST_FAIL_BACK.
        String serverName = remoteAddressMap.get(transport.getRemoteAddress());
        if (!transport.isConnected()) {
            if (logger.isLoggable(JeusMessage_Session_Distributed.MessageHandlerAlreadyDestroyed_2182_LEVEL)) {
                logger.log(JeusMessage_Session_Distributed.MessageHandlerAlreadyDestroyed_2182_LEVEL,
                        JeusMessage_Session_Distributed.MessageHandlerAlreadyDestroyed_2182,
                        new String[]{serverName, Integer.toHexString(REQUEST_FAIL_BACK), receivePacket.getTargetName()});
            }
            return setErrorSessionPacket(receivePacket, REQUEST_FAIL_BACK, EDESTROYED);
        }

        JeusDistributedWebSessionManager manager = (JeusDistributedWebSessionManager) findManagerFromPacket(receivePacket);
        if (manager == null) {
            if (logger.isLoggable(JeusMessage_Session_Distributed.MessageTargetSessionManagerCanNotFind_2183_LEVEL)) {
                logger.log(JeusMessage_Session_Distributed.MessageTargetSessionManagerCanNotFind_2183_LEVEL,
                        JeusMessage_Session_Distributed.MessageTargetSessionManagerCanNotFind_2183,
                        new String[]{serverName, Integer.toHexString(REQUEST_FAIL_BACK),
                                     receivePacket.getTargetName()});
            }

            return setErrorSessionPacket(receivePacket, REQUEST_FAIL_BACK,
                                         ENONAME);
        }

        // The failback is started for the requesting server itself, identified only through the
        // remote-address lookup above, so an unmapped address passes whatever that lookup
        // returned.
        manager.failBack(serverName);

        // As with the dump request, the success reply is the emptied packet with a fixed opcode;
        // the failback result is not reported back in the reply.
        receivePacket.resetContents();
        receivePacket.setOpcode(65798);

        return receivePacket;
    }

    @Override
    public SessionPacket handlePingSession(SessionPacket receivePacket, Transport transport) {
        // Pings use the same connection guard, but a missing manager is not treated as an error
        // here.
        String serverName = remoteAddressMap.get(transport.getRemoteAddress());
        if (!transport.isConnected()) {
            if (logger.isLoggable(JeusMessage_Session_Distributed.MessageHandlerAlreadyDestroyed_2182_LEVEL)) {
                logger.log(JeusMessage_Session_Distributed.MessageHandlerAlreadyDestroyed_2182_LEVEL,
                        JeusMessage_Session_Distributed.MessageHandlerAlreadyDestroyed_2182,
                        new String[]{serverName, Integer.toHexString(PING_REQ), receivePacket.getTargetName()});
            }
            return setErrorSessionPacket(receivePacket, PING_REQ, EDESTROYED);
        }

        JeusDistributedWebSessionManager manager = (JeusDistributedWebSessionManager) findManagerFromPacket(receivePacket);
        // When this server has no manager for the target, the reply gets a distinct opcode rather
        // than an ENONAME error, and nothing is logged. The requester can tell "not here" from a
        // failure, and the request may be remembered for later.
        if (manager == null) {
            receivePacket.setOpcode(131077);

            // remember the requesting server for a dump backup (flag 2) or a failback dump backup (flag 3)
            int flag = receivePacket.getFlag();
            // Only the two check modes are recorded; any other flag value leaves
            // dumpBackupRequests untouched and just returns the not-found reply.
            if (flag == DynamicRemoteWebEngine.CHECK_MOD_DUMP_BACKUP) {
                // Entries are keyed by target name, so a second ping for the same target replaces
                // the server name recorded by an earlier one.
                dumpBackupRequests.put(receivePacket.getTargetName(), serverName);
            } else if (flag == DynamicRemoteWebEngine.CHECK_MOD_FAIL_BACK) {
                // The suffix keeps a failback request apart from a plain dump request for the same
                // target. For target "app", the two keys are "app" and "app" followed by
                // FAIL_BACK_SUFFIX, and both can be pending at once.
                dumpBackupRequests.put(receivePacket.getTargetName() + FAIL_BACK_SUFFIX, serverName);
            }

            return receivePacket;
        }

        // The manager exists, so the reply is a success opcode. Unlike most handlers, the contents
        // are not reset and go back as received.
        receivePacket.setOpcode(65541);
        return receivePacket;
    }

    @Override
    public SessionPacket handleMigrateSession(SessionPacket receivePacket, Transport transport) {
        String serverName = remoteAddressMap.get(transport.getRemoteAddress());
        if (!transport.isConnected()) {
            if (logger.isLoggable(JeusMessage_Session_Distributed.MessageHandlerAlreadyDestroyed_2182_LEVEL)) {
                logger.log(JeusMessage_Session_Distributed.MessageHandlerAlreadyDestroyed_2182_LEVEL,
                        JeusMessage_Session_Distributed.MessageHandlerAlreadyDestroyed_2182,
                        new String[]{serverName, Integer.toHexString(MIGRATE_SESSION), receivePacket.getTargetName()});
            }
            return setErrorSessionPacket(receivePacket, MIGRATE_SESSION, EDESTROYED);
        }

        JeusDistributedWebSessionManager manager = (JeusDistributedWebSessionManager) findManagerFromPacket(receivePacket);
        if (manager == null) {
            if (logger.isLoggable(JeusMessage_Session_Distributed.MessageTargetSessionManagerCanNotFind_2183_LEVEL)) {
                logger.log(JeusMessage_Session_Distributed.MessageTargetSessionManagerCanNotFind_2183_LEVEL,
                        JeusMessage_Session_Distributed.MessageTargetSessionManagerCanNotFind_2183,
                        new String[]{serverName, Integer.toHexString(MIGRATE_SESSION),
                                     receivePacket.getTargetName()});
            }

            return setErrorSessionPacket(receivePacket, MIGRATE_SESSION,
                                         ENONAME);
        }

        // The flag is a bit set: FROM_BACKUP and FULL_SEARCH are tested independently. A flag with
        // both bits set yields fromBackup and isFullSearch both true, and a flag of zero yields
        // both false.
        boolean fromBackup = (receivePacket.getFlag() & FROM_BACKUP) != 0;
        boolean isFullSearch = (receivePacket.getFlag() & FULL_SEARCH) != 0;
        // The packet content is expected to hold the session id as raw bytes.
        ByteArray bytes = receivePacket.getContent();

        // A missing or empty payload is answered with a fixed reply code and emptied contents,
        // without calling migrate, because there is no session id to look for.
        if (bytes == null || bytes.getArray() == null || bytes.getArray().length == 0) {
            receivePacket.setOpcode(65792);
            receivePacket.resetContents();

            return receivePacket;
        }

        // The id is decoded with the platform default charset, so sender and receiver must agree
        // on it for non-ASCII ids.
        String sessionId = new String(bytes.getArray());
        // The manager builds the reply itself from the received packet, so this handler does not
        // set an opcode or reset contents on this path.
        return manager.migrate(sessionId, receivePacket, fromBackup, isFullSearch);
    }

    @Override
    protected SessionPacket handleHandoverSession(SessionPacket receivePacket, Transport transport) {
        String serverName = remoteAddressMap.get(transport.getRemoteAddress());
        if (!transport.isConnected()) {
            if (logger.isLoggable(JeusMessage_Session_Distributed.MessageHandlerAlreadyDestroyed_2182_LEVEL)) {
                logger.log(JeusMessage_Session_Distributed.MessageHandlerAlreadyDestroyed_2182_LEVEL,
                        JeusMessage_Session_Distributed.MessageHandlerAlreadyDestroyed_2182,
                        new String[]{serverName, Integer.toHexString(HANDOVER_SESSION),
                                     receivePacket.getTargetName()});
            }

            // The error reply reuses the packet's own opcode rather than the HANDOVER_SESSION
            // constant, so the reply echoes whichever opcode arrived; the log message still names
            // HANDOVER_SESSION.
            return setErrorSessionPacket(receivePacket, receivePacket.getOpcode(), EDESTROYED);
        }

        JeusDistributedWebSessionManager manager = (JeusDistributedWebSessionManager) findManagerFromPacket(receivePacket);
        if (manager == null) {
            if (logger.isLoggable(JeusMessage_Session_Distributed.MessageTargetSessionManagerCanNotFind_2183_LEVEL)) {
                logger.log(JeusMessage_Session_Distributed.MessageTargetSessionManagerCanNotFind_2183_LEVEL,
                        JeusMessage_Session_Distributed.MessageTargetSessionManagerCanNotFind_2183,
                        new String[]{serverName, Integer.toHexString(HANDOVER_SESSION),
                                     receivePacket.getTargetName()});
            }

            // Same echoing of the received opcode for the missing-manager error.
            return setErrorSessionPacket(receivePacket, receivePacket.getOpcode(), ENONAME);
        }

        // For handovers the flag field carries the number of serialized sessions in the contents
        // list rather than option bits.
        int sessionCount = receivePacket.getFlag();
        // A count of zero or less skips the manager entirely; the reply is still a normal
        // acknowledgement, so an empty handover is not an error.
        if (sessionCount <= 0) {
            // The reply opcode is derived by adding REPLY to the request opcode instead of using a
            // fixed value, which ties the acknowledgement to whatever handover opcode was
            // received.
            receivePacket.setOpcode(receivePacket.getOpcode() + REPLY);
            receivePacket.resetContents();
            return receivePacket;
        }

        // The count and the list are passed separately. The manager receives both together with
        // the sender's name, so it can attribute the sessions to that peer.
        List<ByteArray> serializedSessionList = receivePacket.getContentsList();
        manager.addHandoverSessions(sessionCount, serializedSessionList, serverName);

        // The contents are cleared only after addHandoverSessions has taken the list, since
        // resetting first would hand the manager an emptied payload.
        receivePacket.setOpcode(receivePacket.getOpcode() + REPLY);
        receivePacket.resetContents();
        return receivePacket;
    }

    @Override
    public SessionPacket handleBackupSession(SessionPacket receivePacket, Transport transport) {
        String serverName = remoteAddressMap.get(transport.getRemoteAddress());
        if (!transport.isConnected()) {
            if (logger.isLoggable(JeusMessage_Session_Distributed.MessageHandlerAlreadyDestroyed_2182_LEVEL)) {
                logger.log(JeusMessage_Session_Distributed.MessageHandlerAlreadyDestroyed_2182_LEVEL,
                        JeusMessage_Session_Distributed.MessageHandlerAlreadyDestroyed_2182,
                        new String[]{serverName, Integer.toHexString(BACKUP_SESSION),
                                     receivePacket.getTargetName()});
            }
            // Backup requests follow the same guards, with errors tagged BACKUP_SESSION.
            return setErrorSessionPacket(receivePacket, BACKUP_SESSION, EDESTROYED);
        }

        JeusDistributedWebSessionManager manager = (JeusDistributedWebSessionManager) findManagerFromPacket(receivePacket);
        if (manager == null) {
            if (logger.isLoggable(JeusMessage_Session_Distributed.MessageTargetSessionManagerCanNotFind_2183_LEVEL)) {
                logger.log(JeusMessage_Session_Distributed.MessageTargetSessionManagerCanNotFind_2183_LEVEL,
                        JeusMessage_Session_Distributed.MessageTargetSessionManagerCanNotFind_2183,
                        new String[]{serverName, Integer.toHexString(BACKUP_SESSION),
                                     receivePacket.getTargetName()});
            }

            return setErrorSessionPacket(receivePacket, BACKUP_SESSION,
                                         ENONAME);
        }

        // As with handovers, the flag carries the session count. A count of zero or less is
        // acknowledged with the same fixed reply code as a real backup, so the sender cannot tell
        // the two apart.
        int sessionCount = receivePacket.getFlag();
        if (sessionCount <= 0) {
            receivePacket.setOpcode(65795);
            receivePacket.resetContents();
            return receivePacket;
        }

        List<ByteArray> serializedSessionList = receivePacket.getContentsList();
        // The sessions are stored as backups attributed to serverName, and the list is read before
        // resetContents below clears it.
        manager.addBackupSession(sessionCount, serializedSessionList, serverName);

        receivePacket.setOpcode(65795);
        receivePacket.resetContents();
        return receivePacket;
    }

    @Override
    protected SessionPacket handleFailBackSession(SessionPacket receivePacket, Transport transport) {
        String serverName = remoteAddressMap.get(transport.getRemoteAddress());
        if (!transport.isConnected()) {
            if (logger.isLoggable(JeusMessage_Session_Distributed.MessageHandlerAlreadyDestroyed_2182_LEVEL)) {
                logger.log(JeusMessage_Session_Distributed.MessageHandlerAlreadyDestroyed_2182_LEVEL,
                        JeusMessage_Session_Distributed.MessageHandlerAlreadyDestroyed_2182,
                        new String[]{serverName, Integer.toHexString(FAIL_BACK_SESSION),
                                     receivePacket.getTargetName()});
            }
            // Failback sessions use the same guard order, with errors tagged FAIL_BACK_SESSION.
            return setErrorSessionPacket(receivePacket, FAIL_BACK_SESSION, EDESTROYED);
        }

        JeusDistributedWebSessionManager manager = (JeusDistributedWebSessionManager) findManagerFromPacket(receivePacket);
        if (manager == null) {
            if (logger.isLoggable(JeusMessage_Session_Distributed.MessageTargetSessionManagerCanNotFind_2183_LEVEL)) {
                logger.log(JeusMessage_Session_Distributed.MessageTargetSessionManagerCanNotFind_2183_LEVEL,
                        JeusMessage_Session_Distributed.MessageTargetSessionManagerCanNotFind_2183,
                        new String[]{serverName, Integer.toHexString(FAIL_BACK_SESSION),
                                     receivePacket.getTargetName()});
            }

            return setErrorSessionPacket(receivePacket, FAIL_BACK_SESSION,
                                         ENONAME);
        }

        // The count from the flag is passed through whatever its value; unlike the backup and
        // handover handlers there is no early return for zero or less.
        int sessionCount = receivePacket.getFlag();
        List<ByteArray> serializedSessionList = receivePacket.getContentsList();
        manager.addFailBackSessions(sessionCount, serializedSessionList, serverName);

        // The reply is a fixed acknowledgement with no contents once the manager has taken the
        // list.
        receivePacket.setOpcode(65797);
        receivePacket.resetContents();
        return receivePacket;
    }

    @Override
    public SessionPacket handleSendSession(SessionPacket receivePacket, Transport transport) {
        String serverName = remoteAddressMap.get(transport.getRemoteAddress());
        if (!transport.isConnected()) {
            if (logger.isLoggable(JeusMessage_Session_Distributed.MessageHandlerAlreadyDestroyed_2182_LEVEL)) {
                logger.log(JeusMessage_Session_Distributed.MessageHandlerAlreadyDestroyed_2182_LEVEL,
                        JeusMessage_Session_Distributed.MessageHandlerAlreadyDestroyed_2182,
                        new String[]{serverName, Integer.toHexString(SEND_SESSION), receivePacket.getTargetName()});
            }

            // Send requests reuse the standard guards, with errors tagged SEND_SESSION.
            return setErrorSessionPacket(receivePacket, SEND_SESSION, EDESTROYED);
        }

        JeusDistributedWebSessionManager manager = (JeusDistributedWebSessionManager) findManagerFromPacket(receivePacket);
        if (manager == null) {
            if (logger.isLoggable(JeusMessage_Session_Distributed.MessageTargetSessionManagerCanNotFind_2183_LEVEL)) {
                logger.log(JeusMessage_Session_Distributed.MessageTargetSessionManagerCanNotFind_2183_LEVEL,
                        JeusMessage_Session_Distributed.MessageTargetSessionManagerCanNotFind_2183,
                        new String[]{serverName, Integer.toHexString(SEND_SESSION),
                                     receivePacket.getTargetName()});
            }

            return setErrorSessionPacket(receivePacket, SEND_SESSION,
                                         ENONAME);
        }

        // The whole packet is handed to the manager, which reads the payload itself. That is why
        // contents are reset only after this call returns.
        manager.receiveSession(receivePacket, serverName);

        // The acknowledgement carries no data; any outcome of receiveSession is not reflected in
        // the reply.
        receivePacket.setOpcode(65801);
        receivePacket.resetContents();
        return receivePacket;
    }

    @Override
    public SessionPacket handleRemoveSession(SessionPacket receivePacket, Transport transport) {
        String serverName = remoteAddressMap.get(transport.getRemoteAddress());
        if (!transport.isConnected()) {
            if (logger.isLoggable(JeusMessage_Session_Distributed.MessageHandlerAlreadyDestroyed_2182_LEVEL)) {
                logger.log(JeusMessage_Session_Distributed.MessageHandlerAlreadyDestroyed_2182_LEVEL,
                        JeusMessage_Session_Distributed.MessageHandlerAlreadyDestroyed_2182,
                        new String[]{serverName, Integer.toHexString(REMOVE_SESSION),
                                     receivePacket.getTargetName()});
            }

            // Remove requests reuse the standard guards, with errors tagged REMOVE_SESSION.
            return setErrorSessionPacket(receivePacket, REMOVE_SESSION, EDESTROYED);
        }

        JeusDistributedWebSessionManager manager = (JeusDistributedWebSessionManager) findManagerFromPacket(receivePacket);
        if (manager == null) {
            if (logger.isLoggable(JeusMessage_Session_Distributed.MessageTargetSessionManagerCanNotFind_2183_LEVEL)) {
                logger.log(JeusMessage_Session_Distributed.MessageTargetSessionManagerCanNotFind_2183_LEVEL,
                        JeusMessage_Session_Distributed.MessageTargetSessionManagerCanNotFind_2183,
                        new String[]{serverName, Integer.toHexString(REMOVE_SESSION),
                                     receivePacket.getTargetName()});
            }

            return setErrorSessionPacket(receivePacket, REMOVE_SESSION,
                                         ENONAME);
        }

        // The FROM_BACKUP bit decides which store the id is removed from. Only that bit is checked
        // here, so other flag bits are ignored.
        boolean fromBackup = (receivePacket.getFlag() & FROM_BACKUP) != 0;
        // The payload is the internal session id as raw bytes.
        byte[] receiveBytes = receivePacket.getContent().getArray();

        // An empty or null byte array removes nothing but is still acknowledged with the normal
        // success reply below.
        if (receiveBytes != null && receiveBytes.length > 0) {
            String internalId = new String(receiveBytes);
            // Removal from the backup store is logged with the sending server, while primary
            // removals are not logged here.
            if (fromBackup) {
                if (logger.isLoggable(JeusMessage_Session_Distributed.RemoveSessionReceived_1313_LEVEL)) {
                    logger.log(JeusMessage_Session_Distributed.RemoveSessionReceived_1313_LEVEL,
                            JeusMessage_Session_Distributed.RemoveSessionReceived_1313,
                            new String[]{serverName, internalId});
                }
                manager.removeBackupSession(internalId);
            } else {
                manager.removePrimarySession(internalId);
            }
        }

        // The same success opcode is used whether or not a session was actually removed.
        receivePacket.setOpcode(65794);
        receivePacket.resetContents();

        return receivePacket;
    }

    /*-----------------------------------------------------------------------------------
    *
    * Loginmanager request and handling. 
    *
    * -----------------------------------------------------------------------------------*/
    @Override
    protected SessionPacket handleRequestLogin(SessionPacket receivePacket, Transport transport) {
        // The login-manager handlers share the same guard order, but their error replies all use
        // the literal opcode 258 with setErrorSessionPacket instead of a named constant.
        String serverName = remoteAddressMap.get(transport.getRemoteAddress());
        if (!transport.isConnected()) {
            if (logger.isLoggable(JeusMessage_Session_Distributed.MessageHandlerAlreadyDestroyed_2182_LEVEL)) {
                logger.log(JeusMessage_Session_Distributed.MessageHandlerAlreadyDestroyed_2182_LEVEL,
                        JeusMessage_Session_Distributed.MessageHandlerAlreadyDestroyed_2182,
                        new String[]{serverName, Integer.toHexString(258),
                                     receivePacket.getTargetName()});
            }

            return setErrorSessionPacket(receivePacket, 258, EDESTROYED);
        }

        // The login manager is resolved from the packet by the base class, separately from the web
        // session managers used above.
        JeusLoginManager loginManager = this.findLoginManagerFromPacket(receivePacket);

        if (loginManager == null) {
            if (logger.isLoggable(JeusMessage_Session_Distributed.MessageTargetSessionManagerCanNotFind_2183_LEVEL)) {
                logger.log(JeusMessage_Session_Distributed.MessageTargetSessionManagerCanNotFind_2183_LEVEL,
                        JeusMessage_Session_Distributed.MessageTargetSessionManagerCanNotFind_2183,
                        new String[]{serverName, Integer.toHexString(258),
                                     receivePacket.getTargetName()});
            }

            return setErrorSessionPacket(receivePacket, 258, ENONAME);
        }

        // The payload is parsed before anything is changed. If parsing throws, the reply gets a
        // failure opcode with emptied contents and login is never called, so a malformed request
        // leaves login state untouched.
        LoginInformation information = new LoginInformation();
        try {
            information.readLoginInformation(receivePacket.getContent());
        } catch (Exception e) {
            receivePacket.setOpcode(131584);
            receivePacket.resetContents();

            return receivePacket;
        }

        // The parsed object also keeps the original serialized bytes, so the login manager has
        // both the decoded fields and the raw payload.
        information.setSerializedInformation(receivePacket.getContent());

        // Contents are reset only after login, because the serialized information set above is the
        // packet's own ByteArray.
        loginManager.login(information);
        receivePacket.setOpcode(66048);
        receivePacket.resetContents();

        return receivePacket;
    }

    @Override
    protected SessionPacket handleRequestLogout(SessionPacket receivePacket, Transport transport) {
        String serverName = remoteAddressMap.get(transport.getRemoteAddress());
        if (!transport.isConnected()) {
            if (logger.isLoggable(JeusMessage_Session_Distributed.MessageHandlerAlreadyDestroyed_2182_LEVEL)) {
                logger.log(JeusMessage_Session_Distributed.MessageHandlerAlreadyDestroyed_2182_LEVEL,
                        JeusMessage_Session_Distributed.MessageHandlerAlreadyDestroyed_2182,
                        new String[]{serverName, Integer.toHexString(258),
                                     receivePacket.getTargetName()});
            }

            return setErrorSessionPacket(receivePacket, 258, EDESTROYED);
        }

        JeusLoginManager loginManager = this.findLoginManagerFromPacket(receivePacket);

        if (loginManager == null) {
            if (logger.isLoggable(JeusMessage_Session_Distributed.MessageTargetSessionManagerCanNotFind_2183_LEVEL)) {
                logger.log(JeusMessage_Session_Distributed.MessageTargetSessionManagerCanNotFind_2183_LEVEL,
                        JeusMessage_Session_Distributed.MessageTargetSessionManagerCanNotFind_2183,
                        new String[]{serverName, Integer.toHexString(258),
                                     receivePacket.getTargetName()});
            }

            return setErrorSessionPacket(receivePacket, 258, ENONAME);
        }

        LoginInformation information = new LoginInformation();
        try {
            // Logout parses the payload exactly as login does; a parse failure answers with its
            // own failure opcode and skips logout.
            information.readLoginInformation(receivePacket.getContent());
        } catch (Exception e) {
            receivePacket.setOpcode(131585);
            receivePacket.resetContents();

            return receivePacket;
        }

        // As in login, the raw payload is attached to the parsed information before the login
        // manager sees it.
        information.setSerializedInformation(receivePacket.getContent());

        // On success the reply is a fixed logout acknowledgement with contents cleared.
        loginManager.logout(information);
        receivePacket.setOpcode(66049);
        receivePacket.resetContents();

        return receivePacket;
    }

    @Override
    protected SessionPacket handleRequestSessionId(SessionPacket receivePacket, Transport transport) {
        String serverName = remoteAddressMap.get(transport.getRemoteAddress());
        if (!transport.isConnected()) {
            if (logger.isLoggable(JeusMessage_Session_Distributed.MessageHandlerAlreadyDestroyed_2182_LEVEL)) {
                logger.log(JeusMessage_Session_Distributed.MessageHandlerAlreadyDestroyed_2182_LEVEL,
                        JeusMessage_Session_Distributed.MessageHandlerAlreadyDestroyed_2182,
                        new String[]{serverName, Integer.toHexString(258),
                                     receivePacket.getTargetName()});
            }
            // The session-id lookup uses the same guards and the same literal 258 for its error
            // replies.
            return setErrorSessionPacket(receivePacket, 258, EDESTROYED);
        }

        JeusLoginManager loginManager = this.findLoginManagerFromPacket(receivePacket);

        if (loginManager == null) {
            if (logger.isLoggable(JeusMessage_Session_Distributed.MessageTargetSessionManagerCanNotFind_2183_LEVEL)) {
                logger.log(JeusMessage_Session_Distributed.MessageTargetSessionManagerCanNotFind_2183_LEVEL,
                        JeusMessage_Session_Distributed.MessageTargetSessionManagerCanNotFind_2183,
                        new String[]{serverName, Integer.toHexString(258),
                                     receivePacket.getTargetName()});
            }
            return setErrorSessionPacket(receivePacket, 258, ENONAME);
        }

        // The request payload is text of the form "first,second", decoded with the platform
        // default charset.
        String message = new String(receivePacket.getContent().getArray());

        // Text without any comma is rejected with a failure opcode. Unlike the other error paths
        // here, the contents are not reset, so the request bytes go back unchanged.
        if (!message.contains(",")) {
            receivePacket.setOpcode(131586);
            return receivePacket;
        } else {
            // String.split drops trailing empty strings. "user,id" gives two parts and is
            // accepted, "a,b,c" gives three and is rejected, and "a," gives one ("a") and is
            // rejected as well.
            String[] splits = message.split(",");
            if (splits.length != 2) {
                receivePacket.setOpcode(131586);
                return receivePacket;
            }

            // The two parts are passed to getSessionId in order, and the returned id becomes the
            // reply's content.
            String sessionId = loginManager.getSessionId(splits[0], splits[1]);
            receivePacket.setOpcode(66050);
            // This handler replies with data: the contents list is set to the session id bytes
            // instead of being reset.
            receivePacket.setContentsList(new ByteArray(sessionId.getBytes()));

            return receivePacket;
        }
    }


    @Override
    protected SessionPacket handleLoginInfoBackup(SessionPacket receivePacket, Transport transport) {
        String serverName = remoteAddressMap.get(transport.getRemoteAddress());
        if (!transport.isConnected()) {
            if (logger.isLoggable(JeusMessage_Session_Distributed.MessageHandlerAlreadyDestroyed_2182_LEVEL)) {
                logger.log(JeusMessage_Session_Distributed.MessageHandlerAlreadyDestroyed_2182_LEVEL,
                        JeusMessage_Session_Distributed.MessageHandlerAlreadyDestroyed_2182,
                        new String[]{serverName, Integer.toHexString(258),
                                     receivePacket.getTargetName()});
            }

            // Login-info backup uses the same guards and literal error opcode as the other
            // login-manager handlers.
            return setErrorSessionPacket(receivePacket, 258, EDESTROYED);
        }

        JeusLoginManager loginManager = this.findLoginManagerFromPacket(receivePacket);

        if (loginManager == null) {
            if (logger.isLoggable(JeusMessage_Session_Distributed.MessageTargetSessionManagerCanNotFind_2183_LEVEL)) {
                logger.log(JeusMessage_Session_Distributed.MessageTargetSessionManagerCanNotFind_2183_LEVEL,
                        JeusMessage_Session_Distributed.MessageTargetSessionManagerCanNotFind_2183,
                        new String[]{serverName, Integer.toHexString(258),
                                     receivePacket.getTargetName()});
            }

            return setErrorSessionPacket(receivePacket, 258, ENONAME);
        }

        // The list of serialized entries is handed over as received; this handler does not parse
        // or count them.
        List<ByteArray> byteArrayList = receivePacket.getContentsList();

        loginManager.updateLoginInfo(byteArrayList);
        // The acknowledgement is set before resetContents, and updateLoginInfo has already taken
        // the list by then, so clearing it no longer affects that call.
        receivePacket.setOpcode(66052);

        receivePacket.resetContents();
        return receivePacket;
    }
}
