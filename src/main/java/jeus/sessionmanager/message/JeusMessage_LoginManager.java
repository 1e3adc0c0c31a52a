/*
 * Defines the log messages of the login manager module as triplets of an int code field, a
 * java.util.logging Level and a message pattern with numbered placeholders such as {0}. The 35xx
 * group covers service start and unexport, and the 45xxx group covers session-based login,
 * duplicate-login handling, login backup and take-over. The int fields are non-final and not
 * assigned here, so they stay zero unless set through the class handed to ErrorMsgManager.init in
 * the static block.
 */
package jeus.sessionmanager.message;

import java.util.logging.Level;

import jeus.util.ErrorMsgManager;

@SuppressWarnings("unused")
public class JeusMessage_LoginManager {
    /**
     * Module label for this message group, kept as a plain constant alongside the numbered
     * messages.
     */
    public static final String moduleName = "LoginManager";

    // ***** Lifecycle Messages *****
    public static int _3500;
    /**
     * The start sequence logs at FINE, the started state at INFO and the failure at SEVERE, so
     * only the outcome shows at default INFO logging.
     */
    public static final Level _3500_LEVEL = Level.FINE;
    public static final String _3500_MSG = "The jeus login manager service starting.";

    public static int _3501;
    public static final Level _3501_LEVEL = Level.INFO;
    public static final String _3501_MSG = "The jeus login manager service started.";

    public static int _3502;
    public static final Level _3502_LEVEL = Level.SEVERE;
    public static final String _3502_MSG = "The jeus login manager service failed to start.";

    public static int _3503;
    public static final Level _3503_LEVEL = Level.SEVERE;
    /**
     * The single placeholder carries the failure detail appended after the fixed text.
     */
    public static final String _3503_MSG = "Unexporting the jeus login manager service failed. {0}";

    // ***** Session Based Login Manager *****

    public static int _45001;
    public static final Level _45001_LEVEL = Level.FINE;
    /**
     * Placeholder order is a leading label, then user id, then session id, so callers must pass
     * arguments in that order.
     */
    public static final String _45001_MSG = "{0}: Request login success user id = {1} , session id = {2}";

    public static int _45101;
    public static final Level _45101_LEVEL = Level.INFO;
    /**
     * Takes four arguments: label, user id, the existing session id and the incoming session id,
     * in that order.
     */
    public static final String _45101_MSG = "{0}: Duplicated login detected. user id = {1} , old session id = {2}, new session id = {3}";

    public static int _45002;
    public static final Level _45002_LEVEL = Level.FINE;
    public static final String _45002_MSG = "{0}: Request logout success user id = {1} , session id = {2}";

    public static int _45003;
    public static final Level _45003_LEVEL = Level.FINE;
    /**
     * The two literals are joined into one compile-time constant, so the pattern still has only
     * three placeholders.
     */
    public static final String _45003_MSG = "{0}: Request logout success login user id = {1} , session id = {2}: " +
                                            "It may be occurred by duplicated login";


    public static int _45102;
    public static final Level _45102_LEVEL = Level.INFO;
    /**
     * Two placeholders: the label and the id of the new session that is to be dropped.
     */
    public static final String _45102_MSG = "{0} LoginManager Ignore after login.  new login session id = {1} will removed";

    public static int _45103;
    public static final Level _45103_LEVEL = Level.INFO;
    public static final String _45103_MSG = "{0}: LoginManager will invalidate the before session. id ={1}";

    public static int _45104;
    public static final Level _45104_LEVEL = Level.INFO;
    public static final String _45104_MSG = "{0}: LoginManager Allow Duplicated Login.";

    public static int _45204;
    public static final Level _45204_LEVEL = Level.FINE;
    public static final String _45204_MSG = "{0}: Start to update session information. id={1}";


    public static int _45205;
    public static final Level _45205_LEVEL = Level.FINEST;
    /**
     * The leading "<login-manager>" is literal text, not a placeholder, so this pattern takes only
     * the backup server name as {0}.
     */
    public static final String _45205_MSG = "<login-manager>: Did not send the backup. The backup server({0}) is not available.";

    public static int _45206;
    public static final Level _45206_LEVEL = Level.FINE;
    /**
     * Takes the backup server name as {0} and the number of entries being sent as {1}.
     */
    public static final String _45206_MSG = "<login-manager> Beginning to send backup login information to the backup server({0}). count = {1}";

    public static int _45207;
    public static final Level _45207_LEVEL = Level.FINE;
    public static final String _45207_MSG = "<login-manager> Successfully sent a backup login information to the backup server({0}). count = {1}";

    public static int _45208;
    public static final Level _45208_LEVEL = Level.FINE;
    public static final String _45208_MSG = "<login-manager> Successfully sent a backup login information to the backup server({0}).";

    public static int _45211;
    public static final Level _45211_LEVEL = Level.WARNING;
    public static final String _45211_MSG = "<login-manager> Sending the backup login information to {0} failed.";


    public static int _45212;
    public static final Level _45212_LEVEL = Level.WARNING;
    /**
     * Has no placeholders, so it is logged without arguments.
     */
    public static final String _45212_MSG = "Serializing the login information failed.";

    public static int _45213;
    public static final Level _45213_LEVEL = Level.FINE;
    /**
     * The single argument is the number of backup jobs still queued when the thread stopped.
     */
    public static final String _45213_MSG = "<login-manager>: The backup thread was terminate by an interrupt. Remaining backup jobs: {0}.";

    public static int _45214;
    public static final Level _45214_LEVEL = Level.INFO;
    /**
     * Messages 45214 to 45218 report take-over results and each takes a server name as {0}.
     */
    public static final String _45214_MSG = "<remote-engine>take over by monitor done, primary server({0}) is current login manager. ";

    public static int _45215;
    public static final Level _45215_LEVEL = Level.INFO;
    public static final String _45215_MSG = "<remote-engine>take over by monitor skipped, primary server({0}) is not available.";

    public static int _45216;
    public static final Level _45216_LEVEL = Level.INFO;
    public static final String _45216_MSG = "<remote-engine>take over done, server({0}) is current login manager. ";

    public static int _45217;
    public static final Level _45217_LEVEL = Level.INFO;
    public static final String _45217_MSG = "<remote-engine>take over failed, server({0}) is not available.";

    public static int _45218;
    public static final Level _45218_LEVEL = Level.INFO;
    public static final String _45218_MSG = "<remote-engine>current login manager is ({0}). ";

    static {
        // Static initializers run in textual order, so every constant above is already assigned
        // when the class is passed to ErrorMsgManager.init.
        ErrorMsgManager.init(JeusMessage_LoginManager.class);
    }

}
