package jeus.util;

import jeus.util.cnet.NetUtil;

/**
 * Stand-in for the host server's byte conversions: an int as 4 big-endian bytes, the same order
 * DataOutputStream.writeInt uses.
 */
public final class ByteUtil {
    private ByteUtil() {
    }

    public static byte[] convertToByte(int value) {
        return new byte[] { (byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value };
    }

    /**
     * Reads the first 4 bytes as a big-endian int.
     */
    public static int convertToInt(byte[] bytes) {
        return NetUtil.readInt(bytes, 0);
    }
}
