package jeus.sessionmanager.servlet.service.loginmanager.duplicateloginhandler.logininformation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import jeus.util.ByteArray;

/**
 * One login or logout of a user with a session.
 * <p>
 * The serialized form, as written by writeInformation and read by readLoginInformation, is the
 * scope, the user id and the internal session id, each as a modified UTF-8 string with a two-byte
 * length, followed by the logout flag as one byte.
 */
public class LoginInformation {
    private String scope;
    private String userId;
    private String internalSessionId;
    private boolean logout;

    /**
     * The bytes this record was read from, kept so that it can be forwarded as received.
     */
    private ByteArray serializedInformation;

    public LoginInformation() {
    }

    public LoginInformation(String scope, String userId, String internalSessionId) {
        this(scope, userId, internalSessionId, false);
    }

    public LoginInformation(String scope, String userId, String internalSessionId, boolean logout) {
        this.scope = scope;
        this.userId = userId;
        this.internalSessionId = internalSessionId;
        this.logout = logout;
    }

    public String getScope() {
        return scope;
    }

    public String getUserId() {
        return userId;
    }

    public String getSessionId() {
        return internalSessionId;
    }

    public boolean isLogout() {
        return logout;
    }

    /**
     * Serializes the fields into an array of exactly the record's length.
     */
    public ByteArray writeInformation() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeUTF(scope);
            out.writeUTF(userId);
            out.writeUTF(internalSessionId);
            out.writeBoolean(logout);
            out.flush();
        } catch (IOException e) {
            // A ByteArrayOutputStream does not throw; only a string longer than 65535 bytes does.
            throw new UncheckedIOException(e);
        }
        return new ByteArray(bytes.toByteArray());
    }

    /**
     * Reads the fields from the bytes of the given view; throws if they end before the record
     * does or are not valid modified UTF-8.
     */
    public void readLoginInformation(ByteArray bytes) throws Exception {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.getArray(), bytes.getOffset(), bytes.getLength()));
        scope = in.readUTF();
        userId = in.readUTF();
        internalSessionId = in.readUTF();
        logout = in.readBoolean();
    }

    public void setSerializedInformation(ByteArray bytes) {
        this.serializedInformation = bytes;
    }

    /**
     * The bytes set by setSerializedInformation, or null if none were set.
     */
    public ByteArray getSerializedInformation() {
        return serializedInformation;
    }
}
