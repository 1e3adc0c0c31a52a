package jeus.util;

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
        return ((bytes[0] & 0xff) << 24) | ((bytes[1] & 0xff) << 16) | ((bytes[2] & 0xff) << 8) | (bytes[3] & 0xff);
    }
}
