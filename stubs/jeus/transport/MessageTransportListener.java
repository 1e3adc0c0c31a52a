package jeus.transport;

/**
 * Stands in for the host server's listener of the connections accepted on the transport port.
 */
public interface MessageTransportListener {
    /**
     * A one-way message; the first one on every connection is the dialling server's name. Called
     * on the connection's reader thread, before any later frame of that connection is handled.
     */
    void onMessage(Transport transport, Object message) throws Exception;

    /**
     * A request, called on a worker thread; the return value (null included) is the reply.
     */
    Object onRequest(Transport transport, Request request) throws Exception;

    /**
     * Called once when the connection is gone; exception is null for an orderly close.
     */
    void onException(Transport transport, Exception exception);
}
