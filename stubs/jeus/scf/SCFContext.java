package jeus.scf;

import java.io.IOException;
import java.util.Set;

import jeus.scf.listener.SCFListener;

/**
 * Stands in for the host server's view of one membership group: who is alive in it, and the
 * listeners and user messages of that group.
 */
public interface SCFContext {
    /**
     * Returns this server's own member information.
     */
    MemberInfo getMyInfo();

    /**
     * Returns a fresh, mutable copy of the names of the members alive in this group, this server
     * included.
     */
    Set<String> getCurrentAliveMemberNames();

    /**
     * Returns the member information of a member alive in this group (this server included) or
     * seen in it before, else null. The domain group answers for every configured server and
     * throws IllegalStateException for an unknown name.
     */
    MemberInfo getCurrentMemberInfo(String memberName);

    /**
     * Joins the group with this listener. A MembershipListener first receives a Join for every
     * member already alive, this server included; only then do the other members learn that this
     * server joined.
     */
    void registerListener(SCFListener listener);

    /**
     * Removes the listener. When the group's last listener goes, this server leaves the group.
     */
    void deregisterListener(SCFListener listener);

    /**
     * Sends the bytes to the component's listeners on every other alive member of the group.
     */
    void sendMessage(String component, byte[] message) throws IOException;

    /**
     * Sends the bytes to the component's listeners on one member; dropped if it is not alive in
     * the group or is this server.
     */
    void sendMessage(String component, String member, byte[] message) throws IOException;
}
