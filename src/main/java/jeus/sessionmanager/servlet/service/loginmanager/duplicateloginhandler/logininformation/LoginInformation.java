package jeus.sessionmanager.servlet.service.loginmanager.duplicateloginhandler.logininformation;

import jeus.util.ByteArray;

/**
 * One login or logout of a user with a session.
 */
public class LoginInformation {
    private static final String TODO = "Login manager: cluster-wide login, logout and duplicate-login detection";

    public LoginInformation() {
    }

    public LoginInformation(String scope, String userId, String internalSessionId) {
        throw new UnsupportedOperationException(TODO);
    }

    public LoginInformation(String scope, String userId, String internalSessionId, boolean logout) {
        throw new UnsupportedOperationException(TODO);
    }

    public String getUserId() {
        throw new UnsupportedOperationException(TODO);
    }

    public ByteArray writeInformation() {
        throw new UnsupportedOperationException(TODO);
    }

    public void readLoginInformation(ByteArray bytes) throws Exception {
        throw new UnsupportedOperationException(TODO);
    }

    public void setSerializedInformation(ByteArray bytes) {
        throw new UnsupportedOperationException(TODO);
    }
}
