package jeus.sessionmanager.servlet.impl.distributed.network.packet;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import jeus.net.connection.CrossConnectionException;
import jeus.sessionmanager.message.JeusMessage_Session_Distributed;
import jeus.sessionmanager.servlet.JeusSessionManagerConstants;
import jeus.sessionmanager.servlet.JeusWebSessionManager;
import jeus.sessionmanager.servlet.impl.distributed.JeusDistributedWebSessionManager;
import jeus.sessionmanager.servlet.impl.distributed.JeusPersistWebSessionManager;
import jeus.sessionmanager.servlet.impl.distributed.network.SessionNetworkConstants;
import jeus.sessionmanager.servlet.service.loginmanager.JeusLoginManager;
import jeus.transport.Request;
import jeus.transport.Transport;
import jeus.transport.jeus.JEUSPiggyBackRequest;
import jeus.util.ByteArray;
import jeus.util.logging.JeusLogger;

/**
 * Dispatches incoming session packets by opcode and keeps one map of handlers keyed by web context
 * name. Session managers use the plain name and login managers use name + "_LM".
 */
public abstract class DistributedPacketHandler implements SessionNetworkConstants {

    protected static final JeusLogger logger = JeusSessionManagerConstants.DISTRIBUTED_SESSION_LOGGER;

    /**
     * Values are raw Objects because session managers and login managers share this map; lookups
     * cast to the type they expect.
     */
    private ConcurrentHashMap managerMap;
    ConcurrentHashMap<String, String> remoteAddressMap;

    /**
     * Keys are a web context name for a dump backup or name + FAIL_BACK_SUFFIX for a fail back.
     * Values are the requesting server name, consumed by registerSessionManager.
     */
    ConcurrentHashMap<String, String> dumpBackupRequests;

    static final String FAIL_BACK_SUFFIX = "_FB";

    /**
     * A null map is replaced by an empty one. A passed map is used as is, so later registrations
     * also land in the caller's map.
     */
    DistributedPacketHandler(ConcurrentHashMap managerMap) {
        if (managerMap == null) {
            this.managerMap = new ConcurrentHashMap();
        } else {
            this.managerMap = managerMap;
        }

        dumpBackupRequests = new ConcurrentHashMap();
        remoteAddressMap = new ConcurrentHashMap();
    }

    /**
     * This method releases the registered managers.
     */
    public void destroy() {
        managerMap = null;
    }

    /**
     * This method handles the Session message passed by communication module.
     *
     * @param transport A transport instance.
     * @param request A Request instance.
     * @return The reply message, or null if there is nothing to reply.
     */
    public Object handleSessionRequest(Transport transport, Request request) {
        // Null until the peer has identified itself with a piggyback request, so logs and
        // failed-server reports can carry null.
        String serverName = remoteAddressMap.get(transport.getRemoteAddress());
        SessionPacket sessionPacket;

        try {
            sessionPacket = SessionPacket.recv(request.getMessage());
        } catch (Exception e) {
            // a piggyback request carries the name of the remote server
            if (request instanceof JEUSPiggyBackRequest) {
                // The raw message is taken as the peer's name and stored per remote address, so
                // later packets from that address can be attributed.
                serverName = (String) request.getMessage();
                if (logger.isLoggable(JeusMessage_Session_Distributed.ConnectionAllowedFrom_2101_LEVEL)) {
                    logger.log(JeusMessage_Session_Distributed.ConnectionAllowedFrom_2101_LEVEL,
                            JeusMessage_Session_Distributed.ConnectionAllowedFrom_2101, serverName);
                }
                setServerName(transport.getRemoteAddress(), serverName);
                return null;
            }

            // If the message is null, does not have correct header length
            if (logger.isLoggable(JeusMessage_Session_Distributed.HandleMessageFailed_2190_LEVEL)) {
                logger.log(JeusMessage_Session_Distributed.HandleMessageFailed_2190_LEVEL,
                        JeusMessage_Session_Distributed.HandleMessageFailed_2190, serverName,
                        new IOException("The message is null or has an invalid header length."));
            }

            // Any other unparsable message closes the connection. A failure while stopping is only
            // printed, so null is still returned.
            try {
                transport.stop();
            } catch (Throwable t) {
                t.printStackTrace();
            }
            return null;
        }

        try {
            // Handler exceptions are already turned into error packets inside handleSessionPacket.
            // What lands here comes from outside the handlers, e.g. a handler returning null,
            // which fails when the reply is serialized.
            return handleSessionPacket(sessionPacket, transport);
        } catch (Exception e) {
            if (logger.isLoggable(JeusMessage_Session_Distributed.HandleMessageFailed_2190_LEVEL)) {
                logger.log(JeusMessage_Session_Distributed.HandleMessageFailed_2190_LEVEL,
                        JeusMessage_Session_Distributed.HandleMessageFailed_2190, serverName, e);
            }
            try {
                transport.stop();
            } catch (Throwable t) {
                t.printStackTrace();
            }
            return null;
        }
    }

    /**
     * This method handles the Session request packet sent by clients.
     *
     * @param receivePacket A session request packet.
     * @param transport A transport instance.
     * @return The reply message, or null if the transport is not connected.
     */
    private ByteArray[] handleSessionPacket(SessionPacket receivePacket, Transport transport) {
        // Nothing is built or sent for a connection that is already closed.
        if (transport.isConnected() == false) {
            return null;
        }

        String serverName = remoteAddressMap.get(transport.getRemoteAddress());
        int opcode = receivePacket.getOpcode();
        SessionPacket returnedPacket;

        try {
            // Unknown opcodes get error code 1 and handler exceptions get error code 5. Both
            // replies still go back to the peer, and the connection stays open.
            switch (opcode) {
                case PING_REQ:
                    returnedPacket = handlePingSession(receivePacket, transport);
                    break;
                case BACKUP_SESSION:
                    returnedPacket = handleBackupSession(receivePacket, transport);
                    break;
                case UPDATE_SESSION:
                    returnedPacket = handleUpdateSession(receivePacket, transport);
                    break;
                case REMOVE_SESSION:
                    returnedPacket = handleRemoveSession(receivePacket, transport);
                    break;
                case FIND_SESSION:
                    returnedPacket = handleFindSession(receivePacket, transport);
                    break;
                case MIGRATE_SESSION:
                    returnedPacket = handleMigrateSession(receivePacket, transport);
                    break;
                case HANDOVER_SESSION:
                    returnedPacket = handleHandoverSession(receivePacket, transport);
                    break;
                case REQUEST_DUMP_BACKUP:
                    returnedPacket = handleRequestDumpBackup(receivePacket, transport);
                    break;
                case REQUEST_FAIL_BACK:
                    returnedPacket = handleRequestFailBack(receivePacket, transport);
                    break;
                case FAIL_BACK_SESSION:
                    returnedPacket = handleFailBackSession(receivePacket, transport);
                    break;
                case SEND_SESSION:
                    returnedPacket = handleSendSession(receivePacket, transport);
                    break;
                case REQ_LOGIN:
                    returnedPacket = handleRequestLogin(receivePacket, transport);
                    break;
                case REQ_LOGOUT:
                    returnedPacket = handleRequestLogout(receivePacket, transport);
                    break;
                case REQ_SESSION_ID:
                    returnedPacket = handleRequestSessionId(receivePacket, transport);
                    break;
                case LOGIN_INFO_BACKUP:
                    returnedPacket = handleLoginInfoBackup(receivePacket, transport);
                    break;
                default:
                    if (logger.isLoggable(JeusMessage_Session_Distributed.ConnectionHasInvalidOpcode_2180_LEVEL)) {
                        logger.log(JeusMessage_Session_Distributed.ConnectionHasInvalidOpcode_2180_LEVEL,
                                JeusMessage_Session_Distributed.ConnectionHasInvalidOpcode_2180,
                                new String[] {serverName, Integer.toHexString(opcode), receivePacket.getTargetName()});
                    }

                    returnedPacket = setErrorSessionPacket(receivePacket, opcode, EINVAL);
                    break;
            }
        } catch (Exception e) {
            if (logger.isLoggable(JeusMessage_Session_Distributed.ExceptionWhileProcessingPacket_2181_LEVEL)) {
                logger.log(JeusMessage_Session_Distributed.ExceptionWhileProcessingPacket_2181_LEVEL,
                        JeusMessage_Session_Distributed.ExceptionWhileProcessingPacket_2181,
                        new String[] {serverName, Integer.toHexString(opcode), receivePacket.getTargetName()}, e);
            }

            returnedPacket = setErrorSessionPacket(receivePacket, opcode, EUNEXPECTED);
        }

        // The handlers reuse the received packet as the reply, so this serializes that same, now
        // modified, instance.
        return returnedPacket.getByteArrayMessage();
    }

    //****************************************************************************
    // All packet handler method
    //****************************************************************************

    /**
     * This method handles the passed request packet for updating session. The received sessions are added to the
     * manager of the packet's target.
     *
     * @param receivePacket A SessionPacket instance, which contains updated session.
     * @param transport A Transport instance which passed a request packet.
     * @return The reply packet, or an error packet if the update could not be handled.
     */
    private SessionPacket handleUpdateSession(SessionPacket receivePacket, Transport transport) {
        String serverName = remoteAddressMap.get(transport.getRemoteAddress());

        // Check whether the connection is still open.
        if (transport.isConnected() == false) {
            if (logger.isLoggable(JeusMessage_Session_Distributed.MessageHandlerAlreadyDestroyed_2182_LEVEL)) {
                logger.log(JeusMessage_Session_Distributed.MessageHandlerAlreadyDestroyed_2182_LEVEL,
                        JeusMessage_Session_Distributed.MessageHandlerAlreadyDestroyed_2182,
                        new String[] {serverName, Integer.toHexString(259),
                                receivePacket.getTargetName()});
            }

            // Error code 4 is returned for a closed connection and error code 3 for a missing
            // manager. The same pair is used in handleFindSession.
            return setErrorSessionPacket(receivePacket, UPDATE_SESSION, EDESTROYED);
        }

        // Find manager instance of the packet's target.
        JeusPersistWebSessionManager manager = (JeusPersistWebSessionManager) findManagerFromPacket(receivePacket);
        if (manager == null) {
            if (logger.isLoggable(JeusMessage_Session_Distributed.MessageTargetSessionManagerCanNotFind_2183_LEVEL)) {
                logger.log(JeusMessage_Session_Distributed.MessageTargetSessionManagerCanNotFind_2183_LEVEL,
                        JeusMessage_Session_Distributed.MessageTargetSessionManagerCanNotFind_2183,
                        new String[] {serverName, Integer.toHexString(259),
                                receivePacket.getTargetName()});
            }

            return setErrorSessionPacket(receivePacket, UPDATE_SESSION, ENONAME);
        }

        // Add sessions into JeusPersistWebSessionManager of receivePacket's target name.
        List<ByteArray> serializedSessionList = receivePacket.getContentsList();
        // serverName is the sender as recorded for this address and may be null if the peer never
        // sent its name.
        manager.addSession(serializedSessionList, serverName);

        // Create reply packet and return it
        receivePacket.setOpcode(65799);
        receivePacket.resetContents();
        return receivePacket;
    }

    /**
     * This method handles the passed request packet for finding session. The lookup is delegated to the manager of the
     * packet's target. If the packet carries no session id, an empty reply packet is returned.
     *
     * @param receivePacket A SessionPacket instance, which contains the session id to find.
     * @param transport A Transport instance which passed a request packet.
     * @return The reply packet from the manager, an empty reply packet, or an error packet.
     */
    private SessionPacket handleFindSession(SessionPacket receivePacket, Transport transport) {
        String serverName = remoteAddressMap.get(transport.getRemoteAddress());

        // Check whether the connection is still open.
        if (transport.isConnected() == false) {
            if (logger.isLoggable(JeusMessage_Session_Distributed.MessageHandlerAlreadyDestroyed_2182_LEVEL)) {
                logger.log(JeusMessage_Session_Distributed.MessageHandlerAlreadyDestroyed_2182_LEVEL,
                        JeusMessage_Session_Distributed.MessageHandlerAlreadyDestroyed_2182,
                        new String[] {serverName, Integer.toHexString(256),
                                receivePacket.getTargetName()});
            }

            return setErrorSessionPacket(receivePacket, FIND_SESSION, EDESTROYED);
        }

        // Find manager instance of the packet's target.
        JeusPersistWebSessionManager manager = (JeusPersistWebSessionManager) findManagerFromPacket(receivePacket);
        if (manager == null) {
            if (logger.isLoggable(JeusMessage_Session_Distributed.MessageTargetSessionManagerCanNotFind_2183_LEVEL)) {
                logger.log(JeusMessage_Session_Distributed.MessageTargetSessionManagerCanNotFind_2183_LEVEL,
                        JeusMessage_Session_Distributed.MessageTargetSessionManagerCanNotFind_2183,
                        new String[] {serverName, Integer.toHexString(256),
                                receivePacket.getTargetName()});
            }

            return setErrorSessionPacket(receivePacket, FIND_SESSION, ENONAME);
        }

        // Find and send session
        boolean fromBackup = (receivePacket.getFlag() & FROM_BACKUP) != 0;
        boolean isFullSearch = (receivePacket.getFlag() & FULL_SEARCH) != 0;
        ByteArray bytes = receivePacket.getContent();
        // A null wrapper, a null array or zero bytes skips the lookup and answers with an empty
        // packet, opcode 65793 (257 + 65536).
        if (bytes == null || bytes.getArray() == null || bytes.getArray().length == 0) {
            // Create reply packet and return it
            receivePacket.setOpcode(65793);
            receivePacket.resetContents();
            return receivePacket;
        }
        // Decoded with the platform default charset, so the sender must encode the id compatibly.
        String sessionId = new String(bytes.getArray());
        // The manager builds the reply from receivePacket itself.
        return manager.findSession(sessionId, receivePacket, fromBackup, isFullSearch);
    }

    /*
     * Used only when no login manager is available.
     */
    protected SessionPacket handleLoginInfoBackup(SessionPacket receivePacket, Transport transport) {
        if (logger.isLoggable(JeusMessage_Session_Distributed.DoNotSupportLoginManager_4171_LEVEL)) {
            logger.log(JeusMessage_Session_Distributed.DoNotSupportLoginManager_4171_LEVEL,
                    JeusMessage_Session_Distributed.DoNotSupportLoginManager_4171);
        }
        // 131588 is 516 + 131072, the same opcode setErrorSessionPacket would give, but no error
        // code is set and contents are kept. Subclasses may override.
        receivePacket.setOpcode(131588);
        return receivePacket;
    }

    /*
     * Used only when no login manager is available.
     */
    protected SessionPacket handleRequestLogin(SessionPacket receivePacket, Transport transport) {
        if (logger.isLoggable(JeusMessage_Session_Distributed.DoNotSupportLoginManager_4171_LEVEL)) {
            logger.log(JeusMessage_Session_Distributed.DoNotSupportLoginManager_4171_LEVEL,
                    JeusMessage_Session_Distributed.DoNotSupportLoginManager_4171);
        }
        // 131584 is 512 + 131072; contents are kept and no error code is set.
        receivePacket.setOpcode(131584);
        return receivePacket;
    }

    /*
     * Used only when no login manager is available.
     */
    protected SessionPacket handleRequestLogout(SessionPacket receivePacket, Transport transport) {
        if (logger.isLoggable(JeusMessage_Session_Distributed.DoNotSupportLoginManager_4171_LEVEL)) {
            logger.log(JeusMessage_Session_Distributed.DoNotSupportLoginManager_4171_LEVEL,
                    JeusMessage_Session_Distributed.DoNotSupportLoginManager_4171);
        }
        // 131585 is 513 + 131072; contents are kept and no error code is set.
        receivePacket.setOpcode(131585);
        return receivePacket;
    }

    /*
     * Used only when no login manager is available.
     */
    protected SessionPacket handleRequestSessionId(SessionPacket receivePacket, Transport transport) {
        if (logger.isLoggable(JeusMessage_Session_Distributed.DoNotSupportLoginManager_4171_LEVEL)) {
            logger.log(JeusMessage_Session_Distributed.DoNotSupportLoginManager_4171_LEVEL,
                    JeusMessage_Session_Distributed.DoNotSupportLoginManager_4171);
        }
        // 131586 is 514 + 131072; contents are kept and no error code is set.
        receivePacket.setOpcode(131586);
        return receivePacket;
    }

    /**
     * Rewrites the passed packet in place rather than creating a new one. For example, opcode 263
     * with code 4 becomes opcode 131335 (263 + 131072), error code 4, and empty contents.
     */
    SessionPacket setErrorSessionPacket(SessionPacket receivePacket, int opcode, int errorCode) {
        receivePacket.setOpcode(opcode + EREPLY);
        receivePacket.setErrorCode(errorCode);
        receivePacket.resetContents();
        return receivePacket;
    }

    //****************************************************************************
    // All packet handler method(Abstract method).
    //****************************************************************************

    /**
     * This method handles empty request packet.
     *
     * @param receivePacket A SessionPacket instance.
     * @param transport A Transport instance who passed a request packet.
     * @return A SessionPacket instance.
     */
    public abstract SessionPacket handlePingSession(SessionPacket receivePacket, Transport transport);

    /**
     * This method handles a request packet for migrating Session.
     *
     * @param receivePacket A SessionPacket instance.
     * @param transport A Transport instance who passed a request packet.
     * @return A SessionPacket instance.
     */
    public abstract SessionPacket handleMigrateSession(SessionPacket receivePacket, Transport transport);

    /**
     * This method handles the passed request packet for backup session.
     *
     * @param receivePacket A SessionPacket instance, which contains session to be backuped.
     * @param transport A Transport instance which passed a request packet.
     * @return A SessionPacket instance which include the operation result.
     */
    public abstract SessionPacket handleBackupSession(SessionPacket receivePacket, Transport transport);

    /**
     * This method handles the passed request packet for handover session.
     *
     * @param receivePacket A SessionPacket instance.
     * @param transport A Transport instance which passed a request packet.
     * @return A SessionPacket instance which include the operation result.
     */
    abstract SessionPacket handleHandoverSession(SessionPacket receivePacket, Transport transport);

    /**
     * This method handles the passed request packet for fail back sessions.
     *
     * @param receivePacket A SessionPacket instance.
     * @param transport A Transport instance which passed a request packet.
     * @return A SessionPacket instance which include the operation result.
     */
    protected abstract SessionPacket handleFailBackSession(SessionPacket receivePacket, Transport transport);

    /**
     * This method handles the passed request packet for requesting fail back.
     *
     * @param receivePacket A SessionPacket instance.
     * @param transport A Transport instance which passed a request packet.
     * @return A SessionPacket instance which include the operation result.
     */
    protected abstract SessionPacket handleRequestFailBack(SessionPacket receivePacket, Transport transport);

    /**
     * This method handles the passed request packet for sending a session to the requesting node.
     *
     * @param receivePacket A SessionPacket instance.
     * @param transport A Transport instance which passed a request packet.
     * @return A SessionPacket instance which include the operation result.
     */
    public abstract SessionPacket handleSendSession(SessionPacket receivePacket, Transport transport);

    /**
     * This method handles the passed request packet for removing session.
     *
     * @param receivePacket A SessionPacket instance.
     * @param transport A Transport instance which passed a request packet.
     * @return A SessionPacket instance which include the operation result.
     */
    public abstract SessionPacket handleRemoveSession(SessionPacket receivePacket, Transport transport);

    /*
     * This method handles the passed request packet for requesting a dump backup.
     */
    protected abstract SessionPacket handleRequestDumpBackup(SessionPacket receivePacket, Transport transport);

    //****************************************************************************
    // Utility method
    //****************************************************************************

    /**
     * This method maps a remote address to the name of the connected server.
     *
     * @param remoteAddress The remote address of the connection.
     * @param serverName A server name connected to itself.
     */
    public void setServerName(String remoteAddress, String serverName) {
        // A later name for the same address replaces the earlier one.
        remoteAddressMap.put(remoteAddress, serverName);
    }

    /**
     * This method registers the manager and issues any pending dump backup or fail back request for it.
     *
     * @param manager A JeusWebSessionManager instance being added.
     */
    public void registerSessionManager(String webContextName, JeusWebSessionManager manager) {
        // Replaces any manager already registered under the same name.
        managerMap.put(webContextName, manager);

        // remove both reads and clears the pending request, so each stored dump backup request is
        // issued at most once.
        String requestedDumpBackupServer = dumpBackupRequests.remove(webContextName);
        if (requestedDumpBackupServer != null) {
            manager.requestRecovery(webContextName, requestedDumpBackupServer);
        }

        // The suffix lets a dump backup and a fail back be pending for the same context at once.
        // Both are issued if both are stored.
        requestedDumpBackupServer = dumpBackupRequests.remove(webContextName + FAIL_BACK_SUFFIX);
        if (requestedDumpBackupServer != null) {
            manager.requestFailBack(webContextName, requestedDumpBackupServer);
        }
    }

    /**
     * This method removes the manager with the passed name.
     *
     * @param webContextName A JeusWebSessionManager name which is identity of manager being deleted.
     */
    public void unRegisterSessionManager(String webContextName) {
        // Only the session manager entry is removed; a login manager under name + "_LM" stays
        // registered.
        managerMap.remove(webContextName);
    }

    /**
     * Returns the manager registered for the target name of the passed packet.
     *
     * @param receivePacket A session packet or message.
     * @return A JeusWebSessionManager instance which can handle a session of packet or message.
     *         In the case of failure of finding, it return null.
     */
    Object findManagerFromPacket(SessionPacket receivePacket) {
        if (receivePacket == null) {
            return null;
        }

        // ConcurrentHashMap rejects null keys, so a packet with a null target name throws
        // NullPointerException here.
        return managerMap.get(receivePacket.getTargetName());
    }

    /**
     * This method registers the passed login manager.
     *
     * @param loginManager A JeusLoginManager instance being added.
     */
    public void registerLoginManager(String webContextName, JeusLoginManager loginManager) {
        managerMap.put(webContextName + "_LM", loginManager);
    }

    /**
     * This method removes the login manager with the passed name.
     *
     * @param webContextName A JeusLoginManager name which is identity of manager being deleted.
     */
    public void unRegisterLoginManager(String webContextName) {
        managerMap.remove(webContextName + "_LM");
    }

    /**
     * Returns the JeusLoginManager instance which can handle the passed packet.
     *
     * @param receivePacket A session packet.
     * @return A JeusLoginManager instance which can handle a packet. In the case of failure of finding, it return null.
     */
    JeusLoginManager findLoginManagerFromPacket(SessionPacket receivePacket) {
        if (receivePacket == null) {
            return null;
        }

        // The cast throws if something other than a JeusLoginManager is stored under this key.
        return (JeusLoginManager) managerMap.get(receivePacket.getTargetName() + "_LM");
    }

    /**
     * This method get JeusLoginManager instance of specified web context.
     *
     * @param webContext of manager
     * @return A JeusLoginManager instance which can handle a packet. In the case of failure of finding, it return null.
     */
    public JeusLoginManager getLoginManager(String webContext) {
        // Without this check, null would be concatenated into the key "null_LM" and looked up.
        if (webContext == null) {
            return null;
        }

        return (JeusLoginManager) managerMap.get(webContext + "_LM");
    }

    public void handleException(Transport transport, Exception exception){
        String serverName = remoteAddressMap.get(transport.getRemoteAddress());

        // A cross connection is logged and dropped here, and no manager is told that the server
        // failed.
        if (exception != null && exception instanceof CrossConnectionException) {
            if (logger.isLoggable(JeusMessage_Session_Distributed.CloseAndIgnoreCrossConnection_2194_LEVEL)) {
                logger.log(JeusMessage_Session_Distributed.CloseAndIgnoreCrossConnection_2194_LEVEL,
                        JeusMessage_Session_Distributed.CloseAndIgnoreCrossConnection_2194,
                        new String[] {serverName, transport.getRemoteAddress()});
            }

            return;
        }

        if (logger.isLoggable(JeusMessage_Session_Distributed.ConnectionClosedFrom_2193_LEVEL)) {
            if (exception == null) {
                logger.log(JeusMessage_Session_Distributed.ConnectionClosedFrom_2193_LEVEL,
                        JeusMessage_Session_Distributed.ConnectionClosedFrom_2193,
                        new String[] {serverName, transport.getRemoteAddress()});
            } else {
                logger.log(JeusMessage_Session_Distributed.ConnectionClosedFrom_2193_LEVEL,
                        JeusMessage_Session_Distributed.ConnectionClosedFrom_2193,
                        new String[] {serverName, transport.getRemoteAddress()}, exception);
            }
        }

        // the failed connection is not tied to one application, so every distributed manager
        // is told about the failed server
        Object manager;
        // Iteration over ConcurrentHashMap values does not fail if managers register or unregister
        // meanwhile. Login managers are skipped by the instanceof check.
        Iterator iter = managerMap.values().iterator();
        while (iter.hasNext()) {

            manager = iter.next();

            // serverName may be null when the failed peer never identified itself.
            if (manager instanceof JeusDistributedWebSessionManager) {
                ((JeusDistributedWebSessionManager) manager).addFailedServer(serverName);
            }
        }
    }
}
