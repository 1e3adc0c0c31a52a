/*
 * Shared constants for the distributed session wire format: header layout, magic number and
 * version, opcodes, flag bits, error codes with printable names, routing separators and a
 * transceiver id.
 */
package jeus.sessionmanager.servlet.impl.distributed.network;

public interface SessionNetworkConstants {
    public static final short PACKET_VERSION = 1;

    /**
     * The offsets give 2-byte magic and version fields followed by opcode, flag and error fields
     * that each start 4 bytes apart, all within a 20-byte header.
     */
    public static final int    HEADER_SIZE = 20;
    public static final int    HEADER_OFFSET_MAGIC = 0;
    public static final int    HEADER_OFFSET_VERSION = 2;
    public static final int    HEADER_OFFSET_OPCODE = 4;
    public static final int    HEADER_OFFSET_FLAG = 8;
    public static final int    HEADER_OFFSET_ERROR = 12;

    public static final short MAGIC_NUMBER = 405;

    /* opcode */
    public static final int    PING_REQ = 5;
    /**
     * The session opcodes occupy 256 and up and the login opcodes 512 and up, while PING_REQ sits
     * below both ranges.
     */
    public static final int    MIGRATE_SESSION = 256;
    public static final int    FIND_SESSION = 257;
    public static final int    REMOVE_SESSION = 258;
    public static final int    BACKUP_SESSION = 259;
    public static final int    REQUEST_DUMP_BACKUP = 260;
    public static final int    SEND_SESSION = 265;
    public static final int    SEND_PERSISTENT_SESSION = 272;
    public static final int    FAIL_BACK_SESSION = 261;
    public static final int    REQUEST_FAIL_BACK = 262;
    public static final int    UPDATE_SESSION = 263;
    public static final int    HANDOVER_SESSION = 264;
    /**
     * Both values are single bits above every request opcode defined here, so they never collide
     * with opcode values, which are all under 0x10000.
     */
    public static final int    REPLY = 0x10000;
    public static final int    EREPLY = 0x20000;

    public static final int REQ_LOGIN = 512;
    public static final int REQ_LOGOUT = 513;
    public static final int REQ_SESSION_ID = 514;
    public static final int LOGIN_INFO_BACKUP = 516;
    public static final int LOGIN_INFO_BATCH_BACKUP = 517;
    public static final int LOGIN_INFO_BATCH_BACKUP_REMAIN = 518;

    /* flag */
    public static final int    SESSION_MIGRATED = 0x02;
    public static final int    FROM_BACKUP = 0x04;
    public static final int    FULL_SEARCH = 0x08;
    /**
     * Sets both bits, giving 0x0C.
     */
    public static final int    FULL_SEARCH_FROM_BACKUP = FROM_BACKUP | FULL_SEARCH;
    public static final int    NO_SESSION = 0x20;

    /* error */
    public static final int    ENOENT = 0;
    public static final int    EINVAL = 1;
    public static final int    EBADDEST = 2;
    public static final int    ENONAME = 3;
    public static final int    EDESTROYED = 4;
    public static final int    EUNEXPECTED = 5;
    public static final int    EMAX = 6;

    /**
     * Indexed by the error code values 0 to 5; EMAX, 6, equals the array's length and is the first
     * code with no name.
     */
    public static final String[]    ERRCODE = {
            "ENOENT",
            "EINVAL",
            "EBADDEST",
            "ENONAME",
            "EDESTROYED",
            "EUNEXPECTED"
    };

    /**
     * Three different separator characters, one for each routing form named here.
     */
    public static final char DEFAULT_SESSION_MANAGER_ROUTING_SEPARATOR = '-';
    public static final char STICKY_SESSION_ROUTING_SEPARATOR = '.';
    public static final char DOMAIN_STICKY_SEPARATOR = '/';

    public static final String SESSION_TRANSCEIVER_VIRTUAL_ID = "WebSession";
}
