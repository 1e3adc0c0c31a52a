package jeus.net.connection;

import java.io.IOException;

/**
 * Stands in for the host server's exception for a duplicate connection between the same two
 * servers. The loopback transport keeps one outbound connection per direction and never raises it.
 */
public class CrossConnectionException extends IOException {
}
