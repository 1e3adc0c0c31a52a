/*
 * Keeps a static map from numeric session opcodes to readable names, filled once at class load;
 * decode turns a packet opcode into text. Each base opcode is registered together with two derived
 * codes, base+REPLY and base+EREPLY, whose names get the suffixes "_REPLY" and "_ERROR_REPLY".
 */
package jeus.sessionmanager.servlet.impl.distributed.network.packet;

import java.util.HashMap;

import jeus.sessionmanager.servlet.impl.distributed.network.SessionNetworkConstants;

public class SessionPacketOpcodeDecoder implements SessionNetworkConstants {
    /**
     * Written only by the static initializer in this class. decode returns null for any code not
     * registered.
     */
    public static final HashMap<Integer, String> OP_CODES = new HashMap<Integer, String>();

    static {
        //ping
        updateOpcode(PING_REQ, "PING_REQ");

        //migrate-session
        updateOpcode(MIGRATE_SESSION, "MIGRATE_SESSION");

        //find-session
        updateOpcode(FIND_SESSION, "FIND_SESSION");

        //remove-session
        updateOpcode(REMOVE_SESSION, "REMOVE_SESSION");

        //backup-session
        updateOpcode(BACKUP_SESSION, "BACKUP_SESSION");

        //request-dump-backup
        updateOpcode(REQUEST_DUMP_BACKUP, "REQUEST_DUMP_BACKUP");

        //failback-session
        OP_CODES.put(FAIL_BACK_SESSION, "FAIL_BACK_SESSION");
        // The failback entries are put one by one, but they produce the same three names that
        // updateOpcode would.
        OP_CODES.put(FAIL_BACK_SESSION + REPLY, "FAIL_BACK_SESSION_REPLY");
        OP_CODES.put(FAIL_BACK_SESSION + EREPLY, "FAIL_BACK_SESSION_ERROR_REPLY");

        //request-failback
        OP_CODES.put(REQUEST_FAIL_BACK, "REQUEST_FAIL_BACK");
        OP_CODES.put(REQUEST_FAIL_BACK + REPLY, "REQUEST_FAIL_BACK_REPLY");
        OP_CODES.put(REQUEST_FAIL_BACK + EREPLY, "REQUEST_FAIL_BACK_ERROR_REPLY");
    }

    /**
     * For example, PING_REQ yields "PING_REQ", "PING_REQ_REPLY" and "PING_REQ_ERROR_REPLY". If a
     * sum equals an already registered code, the later put overwrites the earlier name.
     */
    private static void updateOpcode(int opcode, String opString) {
        OP_CODES.put(opcode, opString);
        OP_CODES.put(opcode + REPLY, opString + "_REPLY");
        OP_CODES.put(opcode + EREPLY, opString + "_ERROR_REPLY");
    }

    public static String decode(int opcode) {
        return OP_CODES.get(opcode);
    }
}
