package jeus.scf.event;

import jeus.scf.MemberInfo;

/**
 * Stands in for the host server's event for a member's clean departure from a group (it
 * stopped, or its last listener in the group left). The member is already out of the
 * group's alive set when the event is delivered.
 */
public class Leave {
    private final MemberInfo concerned;

    public Leave(MemberInfo concerned) {
        this.concerned = concerned;
    }

    public MemberInfo getConcerned() {
        return concerned;
    }
}
