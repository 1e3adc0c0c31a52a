/*
 * Checks the session packet format and the handler's error answers. overTheWire turns a packet
 * into its byte-array parts, copies each part into a fresh array holding only its own bytes, and
 * parses the copies. A reader that relied on the sender's arrays or offsets would therefore fail
 * here. The handler test uses a small transport whose open flag records whether the handler
 * stopped it.
 */
package jeus.sessionmanager.servlet.impl.distributed.network.packet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import jeus.transport.Request;
import jeus.transport.Transport;
import jeus.util.ByteArray;
import jeus.util.stream.SessionByteArrayOutputStream;

/**
 * The session packet on the wire: what is sent is what the receiver reads, and a failed
 * request is answered with its error reply.
 */
public class SessionPacketTest {

    /** Each part as the transport delivers it: only its own bytes, in a fresh array. */
    private static SessionPacket overTheWire(SessionPacket packet) throws Exception {
        ByteArray[] sent = packet.getByteArrayMessage();
        ByteArray[] received = new ByteArray[sent.length];
        for (int i = 0; i < sent.length; i++) {
            received[i] = new ByteArray(bytes(sent[i]));
        }
        return SessionPacket.recv(received);
    }

    private static byte[] bytes(ByteArray content) {
        // Copies from offset to offset plus length, so only the part's own bytes are compared, not
        // the rest of its backing array.
        return Arrays.copyOfRange(content.getArray(), content.getOffset(), content.getOffset() + content.getLength());
    }

    @Test
    public void packetSurvivesTheWire() throws Exception {
        // 259 is larger than one byte can hold, so the check also covers an opcode wider than a
        // byte.
        SessionPacket packet = SessionPacket.makeSessionPacket(259, "app1",
                Arrays.asList(new ByteArray(new byte[]{1, 2, 3}), new ByteArray(new byte[]{4, 5})));
        // The flag is set after construction and must come back apart from the opcode.
        packet.setFlag(2);

        SessionPacket received = overTheWire(packet);
        assertEquals(259, received.getOpcode());
        assertEquals(2, received.getFlag());
        assertEquals("app1", received.getTargetName());
        assertEquals(2, received.getContentsList().size());
        // The two content parts, of different lengths, come back in order with their own lengths.
        assertArrayEquals(new byte[]{1, 2, 3}, bytes(received.getContentsList().get(0)));
        assertArrayEquals(new byte[]{4, 5}, bytes(received.getContentsList().get(1)));
    }

    @Test
    public void loginInfoBackupPacketCarriesTheStreamBytes() throws Exception {
        SessionByteArrayOutputStream out = new SessionByteArrayOutputStream();
        out.write(new byte[]{7, 8, 9});

        // Target c1 and flag 1 go in, and the bytes written to the stream become the single
        // content.
        SessionPacket received = overTheWire(SessionPacket.makeLoginInfoBackupPacket("c1", 1, out));
        // 516 is the opcode this maker gives the login info backup packet.
        assertEquals(516, received.getOpcode());
        assertEquals(1, received.getFlag());
        assertEquals("c1", received.getTargetName());
        assertArrayEquals(new byte[]{7, 8, 9}, bytes(received.getContent()));
    }

    @Test
    public void failedRequestsAreAnsweredWithTheErrorReply() throws Exception {
        boolean[] open = {true};
        // Only the address, connection state and stop are overridden; stop clears open so the test
        // can see when the handler drops the connection.
        Transport transport = new Transport() {
            public String getRemoteAddress() {
                return "127.0.0.1:50000";
            }

            public boolean isConnected() {
                return open[0];
            }

            public void stop() {
                open[0] = false;
            }
        };
        DistributedWebPacketHandler handler = new DistributedWebPacketHandler(null);

        SessionPacket unknown = SessionPacket.makeSessionPacket(999, "app1", new ByteArray(new byte[]{1}));
        SessionPacket reply = SessionPacket.recv(handler.handleSessionRequest(transport, new Request(unknown.getByteArrayMessage())));
        // An unknown opcode 999 is answered with opcode 999 + 0x20000, which is 132071, error
        // EINVAL and no contents.
        assertEquals(999 + 0x20000, reply.getOpcode());
        assertEquals("EINVAL", SessionPacket.getErrorMessage(reply.getErrorCode()));
        assertTrue(reply.getContentsList().isEmpty());

        SessionPacket migrate = SessionPacket.makeSessionPacket(256, "app1", new ByteArray("SID1".getBytes()));
        // A request with opcode 256 carrying SID1 is answered with the reply the decoder names
        // MIGRATE_SESSION_ERROR_REPLY, with error ENONAME.
        reply = SessionPacket.recv(handler.handleSessionRequest(transport, new Request(migrate.getByteArrayMessage())));
        assertEquals("MIGRATE_SESSION_ERROR_REPLY", SessionPacketOpcodeDecoder.decode(reply.getOpcode()));
        assertEquals("ENONAME", SessionPacket.getErrorMessage(reply.getErrorCode()));
        // Error replies leave the connection open.
        assertTrue(open[0]);

        // A request that is not a packet gets no reply, and the handler stops the transport.
        assertNull(handler.handleSessionRequest(transport, new Request("not a packet")));
        assertFalse(open[0]);
    }
}
