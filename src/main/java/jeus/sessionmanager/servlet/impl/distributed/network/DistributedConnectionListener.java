/*
 * Receives transport callbacks for distributed sessions through one shared instance and hands the
 * work to a single packet handler, which is built with a null argument. onMessage treats a
 * non-empty String as the name of a peer server and records it against the transport's remote
 * address. onRequest passes each request that has a payload to the handler and returns the
 * handler's reply. The register and lookup methods write to and read from that same handler, so a
 * manager registered here is the one later requests reach.
 */
package jeus.sessionmanager.servlet.impl.distributed.network;

import jeus.sessionmanager.message.JeusMessage_Session_Distributed;
import jeus.sessionmanager.servlet.JeusSessionManagerConstants;
import jeus.sessionmanager.servlet.JeusWebSessionManager;
import jeus.sessionmanager.servlet.impl.distributed.network.packet.DistributedPacketHandler;
import jeus.sessionmanager.servlet.impl.distributed.network.packet.DistributedWebPacketHandler;
import jeus.sessionmanager.servlet.service.loginmanager.JeusLoginManager;
import jeus.transport.MessageTransportListener;
import jeus.transport.Request;
import jeus.transport.Transport;
import jeus.util.logging.JeusLogger;

public class DistributedConnectionListener implements MessageTransportListener {
	private static final JeusLogger logger = JeusSessionManagerConstants.DISTRIBUTED_SESSION_LOGGER;
	private DistributedPacketHandler handler;

	private static volatile DistributedConnectionListener SINGLETON;

	/**
	 * Double-checked locking: the volatile field lets the fast path see a fully built instance,
	 * and the class lock makes sure only one instance is created when several threads call this
	 * first at the same time.
	 */
	public static DistributedConnectionListener getInstance() {
		if (SINGLETON == null) {
			synchronized (DistributedConnectionListener.class) {
				if (SINGLETON == null) {
					SINGLETON = new DistributedConnectionListener(new DistributedWebPacketHandler(null));
				}
			}
		}
		return SINGLETON;
	}

	private DistributedConnectionListener(DistributedPacketHandler handler) {
		this.handler = handler;
	}

	public void onMessage(Transport transport, Object message) throws Exception {
		// A null message is logged together with a new Exception so that the log entry carries a
		// stack trace, and it is then dropped.
		if (message == null) {
			if (logger.isLoggable(JeusMessage_Session_Distributed.SocketStreamNoValid_2188_LEVEL)) {
				logger.log(JeusMessage_Session_Distributed.SocketStreamNoValid_2188_LEVEL, JeusMessage_Session_Distributed.SocketStreamNoValid_2188, new Exception("failed to handle a message"));
			}
			return;
		}

		String serverName;
		// Messages that are not Strings, and empty Strings, are ignored without any log entry, so
		// only a real name changes the address-to-server mapping.
		if (message instanceof String && !(serverName = (String) message).isEmpty()) {
			if (logger.isLoggable(JeusMessage_Session_Distributed.ConnectionAllowedFrom_2101_LEVEL)) {
				logger.log(JeusMessage_Session_Distributed.ConnectionAllowedFrom_2101_LEVEL, JeusMessage_Session_Distributed.ConnectionAllowedFrom_2101, serverName);
			}
			handler.setServerName(transport.getRemoteAddress(), serverName);
		}
	}

	public Object onRequest(Transport transport, Request request) throws Exception {
		// A request with no payload never reaches the handler, and the caller gets null back
		// instead of a reply object.
		if (request.getMessage() == null) {
			if (logger.isLoggable(JeusMessage_Session_Distributed.SocketStreamNoValid_2188_LEVEL)) {
				logger.log(JeusMessage_Session_Distributed.SocketStreamNoValid_2188_LEVEL, JeusMessage_Session_Distributed.SocketStreamNoValid_2188, new Exception("failed to handle a message"));
			}
			return null;
		}

		return handler.handleSessionRequest(transport, request);
	}

	public void onException(Transport transport, Exception exception) {
		handler.handleException(transport, exception);
	}

	public void registerSessionManager(String applicationName, JeusWebSessionManager manager) {
		handler.registerSessionManager(applicationName, manager);
	}
	
	public void registerLoginManager(String name, JeusLoginManager loginManager) {
		handler.registerLoginManager(name, loginManager);
	}

	public void unRegisterSessionManager(String name) {
		handler.unRegisterSessionManager(name);
	}
	
	public JeusLoginManager getLoginManager(String name) {
		return handler.getLoginManager(name);
	}

	/**
	 * Records the same address-to-server mapping that onMessage does, but with both values given
	 * by the caller rather than taken from the transport.
	 */
	public void registerAddress(String remoteAddress, String targetServer) {
		handler.setServerName(remoteAddress, targetServer);
	}
}
