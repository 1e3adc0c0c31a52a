package jeus.sessionmanager.servlet;

import jeus.util.ByteArray;
import jeus.util.ByteUtil;
import jeus.util.logging.JeusLogger;

/**
 * Loggers and sizes shared by the session managers.
 */
public class JeusSessionManagerConstants {
    public static final JeusLogger SESSION_LOGGER = JeusLogger.getLogger("jeus.sessionmanager");

    public static final JeusLogger DISTRIBUTED_SESSION_LOGGER = JeusLogger.getLogger("jeus.sessionmanager.distributed");

    /**
     * Most bytes of serialized sessions put into one backup or fail-back packet.
     */
    public static final int MAX_BACKUP_BODY_SIZE = 4 * 1024 * 1024;

    /**
     * An attribute count of 0, as written for a session with no attribute to send. Never changed.
     */
    public static final ByteArray SIZE_ZERO_BYTE_ARRAY = new ByteArray(ByteUtil.convertToByte(0));
}
