package jeus.sessionmanager.stickyrouter;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import jeus.sessionmanager.servlet.impl.distributed.network.SessionNetworkConstants;
import jeus.util.server.JeusEnvironment;

/**
 * Reads and writes the sticky part of a session id. An external id is the internal id, a '.',
 * and the encoded "domain/server" of the server the id routes to. The encoding is URL-safe
 * base64 without padding, so the token holds no '.' and is safe in cookies and URLs.
 */
public class StickyRouter {

    /**
     * @return the id before its first '.', or the id itself when it has no sticky part
     */
    public String strip(String externalId) {
        int pos = externalId.indexOf(SessionNetworkConstants.STICKY_SESSION_ROUTING_SEPARATOR);
        return pos < 0 ? externalId : externalId.substring(0, pos);
    }

    /**
     * @return the server name the id routes to, or null when the id carries no "domain/server"
     * routing information this router wrote
     */
    public String getStickyServerName(String externalId) {
        int pos = externalId.indexOf(SessionNetworkConstants.STICKY_SESSION_ROUTING_SEPARATOR);
        if (pos < 0 || pos == externalId.length() - 1) {
            return null;
        }
        String sticky = decodeSticky(externalId.substring(pos + 1));
        int slash = sticky == null ? -1 : sticky.indexOf(SessionNetworkConstants.DOMAIN_STICKY_SEPARATOR);
        return slash < 0 ? null : sticky.substring(slash + 1);
    }

    public String encodeSticky(String domainAndServer) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(domainAndServer.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * @return the decoded "domain/server", or null when the token is not one this router wrote
     */
    public String decodeSticky(String token) {
        try {
            String decoded = new String(Base64.getUrlDecoder().decode(token), StandardCharsets.UTF_8);
            return encodeSticky(decoded).equals(token) ? decoded : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * @return the internal id routed to this server
     */
    public String augment(String internalId) {
        String sticky = JeusEnvironment.currentServerContext().getDomainName()
                + SessionNetworkConstants.DOMAIN_STICKY_SEPARATOR + JeusEnvironment.getCurrentServerName();
        return augment(internalId, SessionNetworkConstants.STICKY_SESSION_ROUTING_SEPARATOR + encodeSticky(sticky));
    }

    /**
     * Replaces any sticky part of the id with the given suffix, which starts with '.'.
     */
    public String augment(String id, String suffix) {
        return strip(id) + suffix;
    }
}
