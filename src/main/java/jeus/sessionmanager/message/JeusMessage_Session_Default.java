package jeus.sessionmanager.message;

import java.util.logging.Level;

import jeus.util.ErrorMsgManager;
import jeus.util.message.JeusMessage;

/**
 * Catalog of log entries shared by every session manager, in the same form as
 * JeusMessage_Session_Distributed: a non-final int id, base_LEVEL and base_MSG per entry.
 */
public class JeusMessage_Session_Default extends JeusMessage {

	public static final String moduleName = "SESSION";

	public static int LocalSessionIsEmpty_2002;
	public static final Level LocalSessionIsEmpty_2002_LEVEL = Level.FINEST;
	public static final String LocalSessionIsEmpty_2002_MSG = "<{0}> There is no local session to scavenge.";

	public static int SessionReroutingCookie_7100;
	public static final Level SessionReroutingCookie_7100_LEVEL = Level.FINE;
	public static final String SessionReroutingCookie_7100_MSG = "The session cookie is rerouted. requested id = {0}, new id = {1}, previous sticky = {2}, update server = {3}";

	public static int ERRORSessionAlreadyInvalidated_9203;
	public static final Level ERRORSessionAlreadyInvalidated_9203_LEVEL = Level.WARNING;
	public static final String ERRORSessionAlreadyInvalidated_9203_MSG = "The session has already been invalidated.";

	static {
		// Keep this block below every field, as in the other catalogs.
		ErrorMsgManager.init(JeusMessage_Session_Default.class);
	}
}
