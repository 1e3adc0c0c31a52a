package jeus.scf.event;

import jeus.scf.MemberInfo;

/**
 * Stands in for the host server's user message delivered within a group: the sender and the
 * bytes it sent.
 */
public class UserMessage {
    private final MemberInfo concerned;
    private final byte[] message;

    public UserMessage(MemberInfo concerned, byte[] message) {
        this.concerned = concerned;
        this.message = message;
    }

    /**
     * The sending member.
     */
    public MemberInfo getConcerned() {
        return concerned;
    }

    public byte[] getMessage() {
        return message;
    }
}
