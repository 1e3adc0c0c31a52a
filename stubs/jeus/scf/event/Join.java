package jeus.scf.event;

import jeus.scf.MemberInfo;

/**
 * Stands in for the host server's event for a member entering a group. The member is already in
 * the group's alive set, with its member information, when the event is delivered.
 */
public class Join {
    private final MemberInfo concerned;
    private final boolean rejoin;

    public Join(MemberInfo concerned, boolean rejoin) {
        this.concerned = concerned;
        this.rejoin = rejoin;
    }

    public MemberInfo getConcerned() {
        return concerned;
    }

    /**
     * True if the member was seen in this group before (it comes back after a Leave or Fail).
     */
    public boolean isRejoin() {
        return rejoin;
    }
}
