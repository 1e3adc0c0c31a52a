package jeus.util.properties;

/**
 * Stand-in for the host server's network properties: the largest message body, in bytes, that
 * the transport carries in one frame.
 */
public final class JeusNetProperties {
    public static final int MESSAGE_MAX_SIZE = 16 * 1024 * 1024;

    private JeusNetProperties() {
    }
}
