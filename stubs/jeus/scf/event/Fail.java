package jeus.scf.event;

import jeus.scf.MemberInfo;

/**
 * Stands in for the host server's event for a member's failure as seen by a group (its
 * connection dropped or its heartbeats stopped). The member is already out of the group's
 * alive set when the event is delivered.
 */
public class Fail {
    private final MemberInfo concerned;

    public Fail(MemberInfo concerned) {
        this.concerned = concerned;
    }

    public MemberInfo getConcerned() {
        return concerned;
    }
}
