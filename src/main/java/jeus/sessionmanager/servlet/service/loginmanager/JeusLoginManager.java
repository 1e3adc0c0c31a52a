package jeus.sessionmanager.servlet.service.loginmanager;

import java.util.List;

import jeus.sessionmanager.servlet.service.loginmanager.duplicateloginhandler.logininformation.LoginInformation;
import jeus.util.ByteArray;

/**
 * The cluster's table of logged-in users, kept on the login-manager servers.
 */
public class JeusLoginManager {
    private static final String TODO = "Login manager: cluster-wide login, logout and duplicate-login detection";

    public boolean login(LoginInformation information) {
        throw new UnsupportedOperationException(TODO);
    }

    public boolean logout(LoginInformation information) {
        throw new UnsupportedOperationException(TODO);
    }

    public String getSessionId(String scope, String userId) {
        throw new UnsupportedOperationException(TODO);
    }

    public void checkBackupConnection(String joinedServer) {
        throw new UnsupportedOperationException(TODO);
    }

    public void updateLoginInfo(List<ByteArray> entries) {
        throw new UnsupportedOperationException(TODO);
    }
}
