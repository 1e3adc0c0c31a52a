package jeus.transport.jeus;

import jeus.transport.Request;

/**
 * Stands in for the host server's piggy-back request, whose message is the sending server's name.
 * The loopback transport sends that name as a one-way String message instead and never builds one.
 */
public class JEUSPiggyBackRequest extends Request {
    public JEUSPiggyBackRequest(String serverName) {
        super(serverName);
    }
}
