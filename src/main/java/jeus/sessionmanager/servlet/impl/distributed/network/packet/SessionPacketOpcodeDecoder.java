package jeus.sessionmanager.servlet.impl.distributed.network.packet;

import java.util.HashMap;

import jeus.sessionmanager.servlet.impl.distributed.network.SessionNetworkConstants;

public class SessionPacketOpcodeDecoder implements SessionNetworkConstants {
    /**
     * Each base opcode also maps base plus 0x10000 to its reply and base plus 0x20000 to its error
     * reply. For example, 256 maps 65792 to MIGRATE_SESSION_REPLY and 131328 to
     * MIGRATE_SESSION_ERROR_REPLY.
     */
    public static final HashMap<Integer, String> OP_CODES = new HashMap<Integer, String>();

    static {
        //ping
        updateOpcode(5, "PING_REQ");

        //migrate-session
        updateOpcode(256, "MIGRATE_SESSION");

        //find-session
        updateOpcode(257, "FIND_SESSION");

        //remove-session
        updateOpcode(258, "REMOVE_SESSION");

        //backup-session
        updateOpcode(259, "BACKUP_SESSION");

        //request-dump-backup
        updateOpcode(260, "REQUEST_DUMP_BACKUP");

        //failback-session
        OP_CODES.put(261, "FAIL_BACK_SESSION");
        // These are the same three entries updateOpcode would add, written out.
        OP_CODES.put(261 + 0x10000, "FAIL_BACK_SESSION_REPLY");
        OP_CODES.put(261 + 0x20000, "FAIL_BACK_SESSION_ERROR_REPLY");

        //request-failback
        OP_CODES.put(262, "REQUEST_FAIL_BACK");
        OP_CODES.put(262 + 0x10000, "REQUEST_FAIL_BACK_REPLY");
        OP_CODES.put(262 + 0x20000, "REQUEST_FAIL_BACK_ERROR_REPLY");
    }

    private static void updateOpcode(int opcode, String opString) {
        OP_CODES.put(opcode, opString);
        OP_CODES.put(opcode + 0x10000, opString + "_REPLY");
        OP_CODES.put(opcode + 0x20000, opString + "_ERROR_REPLY");
    }

    /**
     * Codes not registered here, such as the 516 used by login-info backup packets, decode to
     * null.
     */
    public static String decode(int opcode) {
        return OP_CODES.get(opcode);
    }
}
