/*
 * Builds and parses the session-replication wire message, which is an array of ByteArray chunks:
 * element 0 is a fixed-size header holding magic, version, opcode, flag and error code; element 1
 * is the target name bytes; each later element is one content chunk. Senders create a packet
 * through the makeSessionPacket or makeLoginInfoBackupPacket factories, which stamp the default
 * magic and version, and then call getByteArrayMessage to get the chunk array. Receivers pass such
 * an array to recv, which reads the header back, rejects a wrong magic number, and rebuilds the
 * target name and content list. recv does not check the version; callers run checkVersion
 * separately.
 */
package jeus.sessionmanager.servlet.impl.distributed.network.packet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jeus.sessionmanager.message.JeusMessage_Session_Distributed;
import jeus.sessionmanager.servlet.impl.distributed.network.SessionNetworkConstants;
import jeus.util.ByteArray;
import jeus.util.ErrorMsgManager;
import jeus.util.cnet.NetUtil;
import jeus.util.stream.SessionByteArrayOutputStream;

/*
 * Header (20 bytes): magic 2byte, version 2byte, opcode 4byte, flag 4byte, errorCode 4byte
 * followed by the target name and the content byte arrays.
 */
public class SessionPacket implements SessionNetworkConstants {
    private short magicNumber;
    private short packet_version;
    private int opcode;
    private int flag;
    private int errorCode;
    private String targetName;
    private List<ByteArray> contentsList;

    /**
     * Used only by the factories, so outgoing packets carry the current MAGIC_NUMBER and
     * PACKET_VERSION. Opcode, flag and errorCode stay 0, and contents stay null, until they are
     * set.
     */
    private SessionPacket() {
        this.magicNumber = MAGIC_NUMBER;
        this.packet_version = PACKET_VERSION;
    }

    /**
     * Used on the receive path to keep the header values exactly as read, so checkMagic and
     * checkVersion can compare them later.
     */
    public SessionPacket(short magic, short version, int opcode) {
        this.magicNumber = magic;
        this.packet_version = version;
        this.opcode = opcode;
    }

    public static SessionPacket makeSessionPacket(int opcode, String targetName) {
        SessionPacket sessionPacket = new SessionPacket();
        sessionPacket.setOpcode(opcode);
        sessionPacket.setTargetName(targetName);
        return sessionPacket;
    }

    /**
     * The single chunk is wrapped into a fresh one-element list by setContentsList(ByteArray).
     */
    public static SessionPacket makeSessionPacket(int opcode, String targetName, ByteArray byteArray) {
        SessionPacket sessionPacket = makeSessionPacket(opcode, targetName);
        sessionPacket.setContentsList(byteArray);
        return sessionPacket;
    }

    /**
     * The list is stored as given, not copied, so later changes the caller makes to it appear in
     * the packet.
     */
    public static SessionPacket makeSessionPacket(int opcode, String targetName, List<ByteArray> byteArrayList) {
        SessionPacket sessionPacket = makeSessionPacket(opcode, targetName);
        sessionPacket.setContentsList(byteArrayList);
        return sessionPacket;
    }

    /**
     * The flag carries the login info count; the single content is what was written to the stream.
     */
    public static SessionPacket makeLoginInfoBackupPacket(String clusterName, int loginInfoCount, SessionByteArrayOutputStream outputStream) {
        SessionPacket packet = new SessionPacket();
        packet.setTargetName(clusterName);
        packet.setOpcode(LOGIN_INFO_BACKUP);
        // The stream's buffer may be longer than what was written, so only getCount() bytes are sent.
        packet.setContentsList(new ByteArray(outputStream.getByteArray(), 0, outputStream.getCount()));
        packet.setFlag(loginInfoCount);

        return packet;
    }

    /**
     * Returns only the first chunk. Missing or empty contents give a zero-length ByteArray rather
     * than null, so callers need no null check.
     */
    public ByteArray getContent() {
        if (contentsList != null && !contentsList.isEmpty()) {
            return contentsList.get(0);
        }
        return new ByteArray(new byte[0]);

    }

    public List<ByteArray> getContentsList() {
        return contentsList;
    }

    /**
     * After a reset, getByteArrayMessage produces only the header and target name chunks.
     */
    public void resetContents() {
        this.contentsList = null;
    }

    public void setContentsList(List<ByteArray> contentsList) {
        this.contentsList = contentsList;
    }

    /**
     * Reuses the existing list if there is one, so clearing it also empties a list earlier passed
     * to setContentsList(List). That list must be modifiable; the empty list recv stores for
     * content-less packets is not.
     */
    public void setContentsList(ByteArray byteArray) {
        if (contentsList == null) {
            contentsList = new ArrayList<ByteArray>();
        }
        contentsList.clear();
        contentsList.add(byteArray);
    }

    public String getTargetName() {
        return targetName;
    }

    public void setTargetName(String targetName) {
        this.targetName = targetName;
    }

    public int getMagic() {
        return magicNumber;
    }

    /**
     * The exception message includes the received magic number in hexadecimal.
     */
    public void checkMagic() throws IOException {
        if (!(this.magicNumber == MAGIC_NUMBER)) {
            throw new IOException(ErrorMsgManager.getLocalizedString(JeusMessage_Session_Distributed.MagicNumberMismatch_2185, Integer.toHexString(magicNumber)));
        }
    }

    /**
     * The exception message carries both the received version and the expected PACKET_VERSION.
     */
    public void checkVersion() throws IOException {
        int version = getVersion();

        if (version != PACKET_VERSION) {
            throw new IOException(ErrorMsgManager.getLocalizedString(JeusMessage_Session_Distributed.SessionProtocolVersionMismatch_2186, new String[]{String.valueOf(version), String.valueOf(PACKET_VERSION)}));
        }
    }

    /**
     * Indexes ERRCODE only for 0 through EMAX-1; any other code, such as -1, yields "unknown :
     * -1".
     */
    static String getErrorMessage(int no) {
        if (no >= 0 && no < EMAX)
            return ERRCODE[no];

        else
            return "unknown : " + no;
    }

    public int getOpcode() {
        return opcode;
    }

    public void setOpcode(int opcode) {
        this.opcode = opcode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getVersion() {
        return this.packet_version;
    }

    public int getFlag() {
        return this.flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    /**
     * The result has length 2 plus the content count; for example, two contents give four
     * elements: header, target name, content 0, content 1. targetName must be non-null. getBytes
     * uses the platform default charset, which recv also uses to decode, so both ends need the
     * same default.
     */
    public ByteArray[] getByteArrayMessage() {
        int byteArrayCount = 0;
        if (contentsList != null && !contentsList.isEmpty()) {
            byteArrayCount = contentsList.size();
        }
        ByteArray[] sendingMessage = new ByteArray[2 + byteArrayCount];
        // The header is rebuilt on every call, so it reflects the latest setOpcode, setFlag and
        // setErrorCode values.
        sendingMessage[0] = makeSessionPacketHeader();
        sendingMessage[1] = new ByteArray(this.targetName.getBytes());

        if (byteArrayCount > 0) {
            int messageIndex = 2;

            for (ByteArray byteArrayContent : contentsList) {
                sendingMessage[messageIndex] = byteArrayContent;
                messageIndex++;
            }
        }
        return sendingMessage;
    }

    /**
     * Fills a HEADER_SIZE byte array, writing each field at its HEADER_OFFSET_* position with
     * NetUtil.
     */
    private ByteArray makeSessionPacketHeader() {
        byte[] sessionPacketHeader = new byte[HEADER_SIZE];

        NetUtil.writeShort(sessionPacketHeader, HEADER_OFFSET_MAGIC, magicNumber);
        NetUtil.writeShort(sessionPacketHeader, HEADER_OFFSET_VERSION, packet_version);
        NetUtil.writeInt(sessionPacketHeader, HEADER_OFFSET_OPCODE, opcode);
        NetUtil.writeInt(sessionPacketHeader, HEADER_OFFSET_FLAG, flag);
        NetUtil.writeInt(sessionPacketHeader, HEADER_OFFSET_ERROR, errorCode);

        return new ByteArray(sessionPacketHeader);
    }

    /**
     * Reads all five header fields from chunk 0. checkMagic runs before flag and error code are
     * set, so a bad magic number aborts with IOException. The version is kept but not checked
     * here.
     */
    private static SessionPacket receiveSessionPacket(ByteArray receiveBytes) throws Exception {
        short magic = NetUtil.readShort(receiveBytes.getArray(), HEADER_OFFSET_MAGIC);
        short version = NetUtil.readShort(receiveBytes.getArray(), HEADER_OFFSET_VERSION);
        int opcode = NetUtil.readInt(receiveBytes.getArray(), HEADER_OFFSET_OPCODE);
        int flag = NetUtil.readInt(receiveBytes.getArray(), HEADER_OFFSET_FLAG);
        int error_code = NetUtil.readInt(receiveBytes.getArray(), HEADER_OFFSET_ERROR);

        SessionPacket sessionPacket = new SessionPacket(magic, version, opcode);
        sessionPacket.checkMagic();
        sessionPacket.setFlag(flag);
        sessionPacket.setErrorCode(error_code);

        return sessionPacket;
    }

    /**
     * The message must be a ByteArray[] with at least the header and target name elements;
     * anything else fails with a cast or index exception.
     */
    public static SessionPacket recv(Object message) throws Exception {
        ByteArray[] receiveBytes = ((ByteArray[]) message);
        SessionPacket receivePacket = receiveSessionPacket(receiveBytes[0]);
        receivePacket.setTargetName(new String(receiveBytes[1].getArray()));

        int arrayLength = receiveBytes.length;
        // Fewer than three elements means the packet has no content, and a shared immutable empty
        // list is stored; getContent then returns an empty ByteArray.
        if (arrayLength < 3) {
            receivePacket.setContentsList(Collections.EMPTY_LIST);
        } else {
            // Capacity equals the content count; for example, an array of length 5 yields three
            // contents, taken from indices 2 to 4 in order.
            List<ByteArray> serializedSession = new ArrayList<ByteArray>(arrayLength - 2);

            for (int index = 2; index < arrayLength; index++) {
                serializedSession.add(receiveBytes[index]);
            }
            receivePacket.setContentsList(serializedSession);
        }

        return receivePacket;
    }
}
