package jeus.transport;

/**
 * Stands in for the host server's request received over a transport; the listener's return value
 * is sent back as the reply.
 */
public class Request {
    private final Object message;

    public Request(Object message) {
        this.message = message;
    }

    /**
     * The decoded payload: null, a String or a ByteArray[].
     */
    public Object getMessage() {
        return message;
    }
}
