package jeus.transport;

/**
 * Stands in for the host server's transport: one connection to one peer.
 */
public interface Transport {
    /**
     * The peer socket's address as "ip:port", unique per connection on the accepting side.
     */
    String getRemoteAddress();

    boolean isConnected();

    /**
     * Closes the connection.
     */
    void stop();
}
