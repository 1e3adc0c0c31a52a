/*
 * Holds the log message catalog for distributed session management. Each entry is a triple that
 * shares one name stem, such as SessionFoundLocal_1301: a public static int id, a
 * java.util.logging Level constant ending in _LEVEL, and a pattern string ending in _MSG whose
 * numbered placeholders like {0} are filled by arguments in index order. Nothing here formats or
 * writes a log record; the class only holds these values. Its static initializer hands the class
 * object to ErrorMsgManager.init. Java runs static initializers in textual order, so every LEVEL
 * and MSG constant is already set when that call runs, while the int ids still hold 0 unless that
 * call assigns them.
 */
package jeus.sessionmanager.message;

import java.util.logging.Level;

import jeus.util.ErrorMsgManager;
import jeus.util.message.JeusMessage;

/**
 * The three members of an entry are linked only by their shared stem and the _LEVEL and _MSG
 * suffixes; no declaration ties them together otherwise. The int fields are neither final nor
 * initialized, so each starts at Java's default 0.
 */
public class JeusMessage_Session_Distributed extends JeusMessage {

	/**
	 * A compile-time constant String, so its value is copied into any class that reads it at
	 * compile time; changing it requires recompiling those readers. Nothing in this class reads
	 * it.
	 */
	public static final String moduleName = "D_SESSION";

	//////////////////////////////////////////////////////////////////////////
	// all-category
	//////////////////////////////////////////////////////////////////////////
	public static int DynamicBackupTableName_0301;
	/**
	 * FINEST is the lowest named standard level (300), so any logger set above FINEST discards
	 * this entry, as it does the two property entries that follow.
	 */
	public static final Level DynamicBackupTableName_0301_LEVEL = Level.FINEST;
	/**
	 * The pattern has no placeholders, so it renders the same fixed label whatever arguments are
	 * supplied.
	 */
	public static final String DynamicBackupTableName_0301_MSG = "Dynamic Session Backup Table";
	
	public static int SessionManagerProperty_1001;
	public static final Level SessionManagerProperty_1001_LEVEL = Level.FINEST;
	/**
	 * Takes a key in {0} and a value in {1}. The only difference from the 1002 pattern is the
	 * trailing note naming where the value came from: the target cluster setting here, and the
	 * session cluster setting or a default there.
	 */
	public static final String SessionManagerProperty_1001_MSG = "Apply property: Key- {0} , Value- {1}. ( target cluster setting ).";
	
	public static int SessionClusterProperty_1002;
	public static final Level SessionClusterProperty_1002_LEVEL = Level.FINEST;
	public static final String SessionClusterProperty_1002_MSG = "Apply property: Key- {0} , Value- {1}. ( session cluster setting or default ).";
	
	public static int SessionPlainTextLog_1101;
	/**
	 * At INFO (800) this entry passes a logger set to INFO, unlike the FINEST entries above it.
	 */
	public static final Level SessionPlainTextLog_1101_LEVEL = Level.INFO;
	/**
	 * The whole pattern is the single placeholder {0}, so the logged text is exactly the first
	 * argument as rendered and formatting adds nothing around it.
	 */
	public static final String SessionPlainTextLog_1101_MSG = "{0}";
	
	public static int SessionRoutingInit_1102;
	public static final Level SessionRoutingInit_1102_LEVEL = Level.FINE;
	/**
	 * Takes three arguments: {0} inside angle brackets, the routing in {1}, and the info in {2}.
	 * At FINE (500) it is dropped by a logger set to INFO.
	 */
	public static final String SessionRoutingInit_1102_MSG = "<{0}> Initialized the session routing = {1}, info = {2}";
	
	public static int SessionManagerInitDelayStart_1103;
	public static final Level SessionManagerInitDelayStart_1103_LEVEL = Level.INFO;
	/**
	 * Forms a start and done pair with 1104. Both take {0} in angle brackets and a time in {1},
	 * which the text labels as seconds. Both are INFO, so a logger at one level shows both or
	 * neither.
	 */
	public static final String SessionManagerInitDelayStart_1103_MSG = "<{0}> Waiting for stabilization of session manager cluster is start. time(sec)= {1}";
	
	public static int SessionManagerInitDelayDone_1104;
	public static final Level SessionManagerInitDelayDone_1104_LEVEL = Level.INFO;
	public static final String SessionManagerInitDelayDone_1104_MSG = "<{0}> Waiting for stabilization of session manager cluster is done. time(sec)= {1}";
	
	public static int SessionMustHaveRoutingInfo_1181;
	public static final Level SessionMustHaveRoutingInfo_1181_LEVEL = Level.INFO;
	/**
	 * {0} and {1} together identify the manager inside parentheses, and {2} is the ID that lacks
	 * routing info. The pattern contains a literal apostrophe before "s session", which is plain
	 * text here.
	 */
	public static final String SessionMustHaveRoutingInfo_1181_MSG = "The distributed manager({0},{1})'s session must be routing. The ID({2}) does not include routing info.";
	
	public static int InvalidSessionManagerType_1182;
	/**
	 * WARNING is 900 and the pattern has no placeholders, so it logs one fixed sentence above
	 * INFO.
	 */
	public static final Level InvalidSessionManagerType_1182_LEVEL = Level.WARNING;
	public static final String InvalidSessionManagerType_1182_MSG = "invalid Session Manager Type.";
	
	public static int SessionManagerInitDelayException_1184;
	public static final Level SessionManagerInitDelayException_1184_LEVEL = Level.INFO;
	/**
	 * Reports an exception at INFO rather than WARNING; {0} is in angle brackets and {1} follows
	 * the word "by".
	 */
	public static final String SessionManagerInitDelayException_1184_MSG = "<{0}> Exception occurred while Waiting for stabilization of session manager. by {1}";
	//////////////////////////////////////////////////////////////////////////
	// getting-category
	//////////////////////////////////////////////////////////////////////////
	public static int SessionFoundLocal_1301;
	/**
	 * Entries 1301 to 1303 are all FINE (500). A logger at INFO (800) drops them, while
	 * FailToFindSession_1381 at WARNING (900) still passes.
	 */
	public static final Level SessionFoundLocal_1301_LEVEL = Level.FINE;
	public static final String SessionFoundLocal_1301_MSG = "<{0}> Finding the session({1})...it was found locally.";
	
	public static int StartFindSessionFromRemote_1302;
	public static final Level StartFindSessionFromRemote_1302_LEVEL = Level.FINE;
	/**
	 * Takes the same two arguments as 1301 and 1303: {0} in angle brackets and the session id in
	 * {1}.
	 */
	public static final String StartFindSessionFromRemote_1302_MSG = "<{0}> Finding the session({1})... trying the remote server...";
	
	public static int SessionFoundRemote_1303;
	public static final Level SessionFoundRemote_1303_LEVEL = Level.FINE;
	public static final String SessionFoundRemote_1303_MSG = "<{0}> Finding the session({1})... it was found remote Server...";
	
	public static int _37063;
	/**
	 * The name has no descriptive stem, only a number.
	 */
	public static final Level _37063_LEVEL = Level.FINE;
	/**
	 * Unlike 1301, this pattern puts spaces inside the brackets and a colon after them ("< {0}
	 * >:"), so output from the two entries differs in that spacing even for equal arguments.
	 */
	public static final String _37063_MSG = "< {0} >: Finding the session({1})...it was found in local memory.";
	
	public static int FailToFindSession_1381;
	public static final Level FailToFindSession_1381_LEVEL = Level.WARNING;
	/**
	 * Takes three arguments: {0} in angle brackets, the source in {1}, and the session id in {2}.
	 */
	public static final String FailToFindSession_1381_MSG = "<{0}> Getting the session from {1} failed. sessionId = {2}";
	
	//////////////////////////////////////////////////////////////////////////
	// removing-category
	//////////////////////////////////////////////////////////////////////////
	public static int RemoveSessionSending_1311;
	public static final Level RemoveSessionSending_1311_LEVEL = Level.FINE;
	/**
	 * Entries 1311, 1312 and 1313 share one argument layout: the peer in {0} and the id in {1}.
	 * They differ only in the verb, being sent, was sent and was received.
	 */
	public static final String RemoveSessionSending_1311_MSG = "The REMOVE_SESSION message is being sent to {0}. id = {1}";
	
	public static int RemoveSessionSent_1312;
	public static final Level RemoveSessionSent_1312_LEVEL = Level.FINE;
	public static final String RemoveSessionSent_1312_MSG = "The REMOVE_SESSION message was sent to {0}. id = {1}";
	
	public static int RemoveSessionReceived_1313;
	public static final Level RemoveSessionReceived_1313_LEVEL = Level.FINE;
	/**
	 * For a received message, {0} is the sender, because the text reads "from {0}" where 1311 and
	 * 1312 read "to {0}".
	 */
	public static final String RemoveSessionReceived_1313_MSG = "The REMOVE_SESSION message was received from {0}. id = {1}";
	
	public static int SessionWasRemoved_1314;
	public static final Level SessionWasRemoved_1314_LEVEL = Level.FINE;
	/**
	 * {0} in angle brackets names the reporting side and {1} is the removed session's id.
	 */
	public static final String SessionWasRemoved_1314_MSG = "<{0}> The session was removed. id = {1}";
	
	public static int RemoveInvalidBackupSession_1315;
	public static final Level RemoveInvalidBackupSession_1315_LEVEL = Level.FINE;
	/**
	 * The single argument is labelled "key" in the text rather than "id".
	 */
	public static final String RemoveInvalidBackupSession_1315_MSG = "Removing the invalid backup session. key = {0}";
	
	public static int RemoveSessionFailed_1382;
	public static final Level RemoveSessionFailed_1382_LEVEL = Level.WARNING;
	/**
	 * Uses the same three-argument layout as 1381 ({0} in angle brackets, the source in {1}, the
	 * session id in {2}) for removal instead of getting.
	 */
	public static final String RemoveSessionFailed_1382_MSG = "<{0}> Removing the session from {1} failed. sessionId = {2}";
	
	public static int SessionWillRemovedFrom_1316;
	public static final Level SessionWillRemovedFrom_1316_LEVEL = Level.FINE;
	/**
	 * Takes four arguments: {0} and {1} identify the manager in parentheses, {2} is the session,
	 * and {3} is where it will be destroyed from.
	 */
	public static final String SessionWillRemovedFrom_1316_MSG = "The distributed manager({0},{1}) will destroy the session({2}) from {3}.";
	
	public static int GetSessionFailed_1383;
	public static final Level GetSessionFailed_1383_LEVEL = Level.WARNING;
	/**
	 * Also takes three arguments, but {0} sits inside RemoteEngine(...), {1} is the session and
	 * {2} is the source, which is a different order from 1381.
	 */
	public static final String GetSessionFailed_1383_MSG = "<RemoteEngine({0})> Getting the session({1}) from {2} failed.";
	
	public static int AddScfFailServer_1317;
	public static final Level AddScfFailServer_1317_LEVEL = Level.FINE;
	/**
	 * {0} is the failed server in angle brackets and {1} is the set that follows it in the text.
	 */
	public static final String AddScfFailServer_1317_MSG = "<RemoteEngine> add failed server<{0}> . Set = {1} ";
	
	public static int ServerIsFailedBefore_1318;
	public static final Level ServerIsFailedBefore_1318_LEVEL = Level.FINEST;
	/**
	 * Entries 1318 and 1319 are FINEST (300), the most verbose level in this catalog, and each
	 * takes one argument in angle brackets.
	 */
	public static final String ServerIsFailedBefore_1318_MSG = "<RemoteEngine> backup-table does not changed. but server<{0}> is failed before.";
	
	public static int ClearFailedServerSet_1319;
	public static final Level ClearFailedServerSet_1319_LEVEL = Level.FINEST;
	public static final String ClearFailedServerSet_1319_MSG = "<RemoteEngine> clearing failed server set <{0}> after dump backup.";
	
	//////////////////////////////////////////////////////////////////////////
	// find-session-category
	//////////////////////////////////////////////////////////////////////////
	public static int SessionFoundBackupStore_1304;
	public static final Level SessionFoundBackupStore_1304_LEVEL = Level.FINE;
	/**
	 * {0} in angle brackets and the session in {1}; unlike 1305, it names no server.
	 */
	public static final String SessionFoundBackupStore_1304_MSG = "<{0}> Finding the session({1})... it was found in backup store...";
	
	public static int SessionFoundRemoteServer_1305;
	public static final Level SessionFoundRemoteServer_1305_LEVEL = Level.FINE;
	/**
	 * Takes a third argument, {2}, for the server where the session was found.
	 */
	public static final String SessionFoundRemoteServer_1305_MSG = "<{0}> Finding the session({1})... it was found server({2})...";
	
	//////////////////////////////////////////////////////////////////////////
	// remove-scavege-category
	//////////////////////////////////////////////////////////////////////////
	public static int StartSessionScavenge_1501;
	public static final Level StartSessionScavenge_1501_LEVEL = Level.FINE;
	/**
	 * A single FINE argument in angle brackets, so the start of each check is hidden from a logger
	 * set to INFO.
	 */
	public static final String StartSessionScavenge_1501_MSG = "<{0}> Starting session checking...";
	
	public static int LocalSessionScavenged_1502;
	public static final Level LocalSessionScavenged_1502_LEVEL = Level.INFO;
	/**
	 * Takes six arguments, {0} to {5}. For example, arguments ("m", 10, 8, 2, 7, 1) render as "<m>
	 * Local sessions were scavenged. total=10, valid=8, invalid=2. ( Active=7, passivated=1 )".
	 * The pattern does not check that the counts add up.
	 */
	public static final String LocalSessionScavenged_1502_MSG = "<{0}> Local sessions were scavenged. total={1}, valid={2}, invalid={3}. ( Active={4}, passivated={5} )";
	
	public static int BackupSessionScavenged_1503;
	public static final Level BackupSessionScavenged_1503_LEVEL = Level.INFO;
	/**
	 * Same six-argument layout as 1502; only the word Backup differs, so the same example
	 * arguments give the same text with "Backup" in place of "Local".
	 */
	public static final String BackupSessionScavenged_1503_MSG = "<{0}> Backup sessions were scavenged. total={1}, valid={2}, invalid={3}. ( Active={4}, passivated={5} )";
	
	public static int LocalSessionPassivateByCount_1504;
	public static final Level LocalSessionPassivateByCount_1504_LEVEL = Level.INFO;
	/**
	 * Entries 1504 to 1507 share three arguments: {0} in angle brackets, the threshold in {1} and
	 * the passivated count in {2}. They differ only in local versus backup and count versus
	 * memory.
	 */
	public static final String LocalSessionPassivateByCount_1504_MSG = "<{0}> Local sessions were passivated by count threshold( threshold={1}, passivated={2} ).";
	
	public static int BackupSessionPassivateByCount_1505;
	public static final Level BackupSessionPassivateByCount_1505_LEVEL = Level.INFO;
	public static final String BackupSessionPassivateByCount_1505_MSG = "<{0}> Backup sessions were passivated by count threshold( threshold={1}, passivated={2} ).";
	
	public static int LocalSessionPassivateByMemory_1506;
	public static final Level LocalSessionPassivateByMemory_1506_LEVEL = Level.INFO;
	public static final String LocalSessionPassivateByMemory_1506_MSG = "<{0}> Local sessions were passivated by memory threshold( threshold={1}, passivated={2} ).";
	
	public static int BackupSessionPassivateByMemory_1507;
	public static final Level BackupSessionPassivateByMemory_1507_LEVEL = Level.INFO;
	/**
	 * Memory variant for backup sessions. The unit of {1} is not stated in the text, so the
	 * caller's value is printed as given.
	 */
	public static final String BackupSessionPassivateByMemory_1507_MSG = "<{0}> Backup sessions were passivated by memory threshold( threshold={1}, passivated={2} ).";
	
	public static int RemoteEngineAlreadyDestroyed_1508;
	public static final Level RemoteEngineAlreadyDestroyed_1508_LEVEL = Level.WARNING;
	/**
	 * WARNING with no placeholders.
	 */
	public static final String RemoteEngineAlreadyDestroyed_1508_MSG = "RemoteEngine is already destroyed";
	
	public static int LocalSessionPassivateByTimeout_1509;
	public static final Level LocalSessionPassivateByTimeout_1509_LEVEL = Level.INFO;
	/**
	 * For 1509 and 1510, the text labels {1} as msec, so a caller passing 30000 produces
	 * "timeout=30000 msec".
	 */
	public static final String LocalSessionPassivateByTimeout_1509_MSG = "<{0}> Local sessions were passivated by timeout( timeout={1} msec, passivated={2} ).";
	
	public static int BackupSessionPassivateByTimeout_1510;
	public static final Level BackupSessionPassivateByTimeout_1510_LEVEL = Level.INFO;
	public static final String BackupSessionPassivateByTimeout_1510_MSG = "<{0}> Backup sessions were passivated by timeout( timeout={1} msec, passivated={2} ).";
	
	//////////////////////////////////////////////////////////////////////////
	// reading/writing-category
	//////////////////////////////////////////////////////////////////////////
	public static int ConnectionAllowedFrom_2101;
	public static final Level ConnectionAllowedFrom_2101_LEVEL = Level.INFO;
	/**
	 * The single argument is the peer, placed in angle brackets.
	 */
	public static final String ConnectionAllowedFrom_2101_MSG = "The connection from <{0}> was allowed.";
	
	public static int ConnectionHasInvalidOpcode_2180;
	public static final Level ConnectionHasInvalidOpcode_2180_LEVEL = Level.WARNING;
	/**
	 * The characters 0x are literal text in the pattern. The digits come from {1} exactly as the
	 * argument renders, so the pattern itself performs no hexadecimal conversion. {2} follows the
	 * label "target".
	 */
	public static final String ConnectionHasInvalidOpcode_2180_MSG = "The connection({0}) has an invalid opcode: 0x{1}, target : {2} ";
	
	public static int ExceptionWhileProcessingPacket_2181;
	public static final Level ExceptionWhileProcessingPacket_2181_LEVEL = Level.WARNING;
	/**
	 * Entries 2181 to 2183 share three arguments: the connection in {0}, the opcode digits after a
	 * literal 0x in {1}, and a name in {2}.
	 */
	public static final String ExceptionWhileProcessingPacket_2181_MSG = "A connection({0}) exception occurred while processing the packet. opcode = 0x{1}, name={2}";
	
	public static int MessageHandlerAlreadyDestroyed_2182;
	public static final Level MessageHandlerAlreadyDestroyed_2182_LEVEL = Level.WARNING;
	public static final String MessageHandlerAlreadyDestroyed_2182_MSG = "A connection({0}) exception occurred. The message handler has already been destroyed. opcode = 0x{1}, name={2}";
	
	public static int MessageTargetSessionManagerCanNotFind_2183;
	public static final Level MessageTargetSessionManagerCanNotFind_2183_LEVEL = Level.WARNING;
	public static final String MessageTargetSessionManagerCanNotFind_2183_MSG = "The connection({0}) was unable to find the session manager. opcode = 0x{1}, name={2}";
	
	public static int ConnectionReadTimeoutOccurred_2184;
	public static final Level ConnectionReadTimeoutOccurred_2184_LEVEL = Level.WARNING;
	/**
	 * {0} in angle brackets and opcode digits in {1} after a literal 0x; there is no name argument
	 * here.
	 */
	public static final String ConnectionReadTimeoutOccurred_2184_MSG = "<{0}> A read timeout occurred. opcode = 0x{1}";
	
	public static int MagicNumberMismatch_2185;
	public static final Level MagicNumberMismatch_2185_LEVEL = Level.WARNING;
	public static final String MagicNumberMismatch_2185_MSG = "A magic number mismatch occurred: {0}";
	
	public static int SessionProtocolVersionMismatch_2186;
	public static final Level SessionProtocolVersionMismatch_2186_LEVEL = Level.WARNING;
	/**
	 * {0} in angle brackets names the peer, and {1} is the local version, labelled "our version"
	 * in the text.
	 */
	public static final String SessionProtocolVersionMismatch_2186_MSG = "<{0}> The protocol version is not supported(our version={1}).";
	
	public static int MessageIsNullOrInvalidHeader_2187;
	public static final Level MessageIsNullOrInvalidHeader_2187_LEVEL = Level.WARNING;
	/**
	 * Entries 2187, 2188 and 2189 have no placeholders, so each logs a fixed WARNING sentence.
	 */
	public static final String MessageIsNullOrInvalidHeader_2187_MSG = "The message is null or has an invalid header length.";
	
	public static int SocketStreamNoValid_2188;
	public static final Level SocketStreamNoValid_2188_LEVEL = Level.WARNING;
	public static final String SocketStreamNoValid_2188_MSG = "The message or socket stream is not valid.";
	
	public static int UnexpectedExceptionWhileReply_2189;
	public static final Level UnexpectedExceptionWhileReply_2189_LEVEL = Level.WARNING;
	public static final String UnexpectedExceptionWhileReply_2189_MSG = "An unexpected exception occurred while reading the reply message. The connection will be disconnected.";
	
	public static int HandleMessageFailed_2190;
	public static final Level HandleMessageFailed_2190_LEVEL = Level.WARNING;
	/**
	 * The single argument names the connection. The text states it will be disconnected, but this
	 * class only supplies the wording.
	 */
	public static final String HandleMessageFailed_2190_MSG = "Handling the message received from the {0} connection failed. The connection will be disconnected.";
	
	public static int ConnectionInitFailed_2191;
	public static final Level ConnectionInitFailed_2191_LEVEL = Level.INFO;
	/**
	 * Logged at INFO even though it reports a failure; {0} follows "by".
	 */
	public static final String ConnectionInitFailed_2191_MSG = "Connection init failed. by {0} ";
	
	public static int ConnectionAlreadyClosed_2192;
	public static final Level ConnectionAlreadyClosed_2192_LEVEL = Level.WARNING;
	public static final String ConnectionAlreadyClosed_2192_MSG = "The connection has already been closed or disconnected: {0}. The packet will be ignored.";

	public static int ConnectionClosedFrom_2193;
	public static final Level ConnectionClosedFrom_2193_LEVEL = Level.INFO;
	/**
	 * {0} is the peer and {1} appears in parentheses after it.
	 */
	public static final String ConnectionClosedFrom_2193_MSG = "The connection from {0}( {1} ) has been closed.";
	
	public static int CloseAndIgnoreCrossConnection_2194;
	public static final Level CloseAndIgnoreCrossConnection_2194_LEVEL = Level.INFO;
	/**
	 * {0} appears twice, once in angle brackets and once after "from". The first argument
	 * therefore fills both positions, and {1} is used once.
	 */
	public static final String CloseAndIgnoreCrossConnection_2194_MSG = "<{0}> The connection from {0}( {1} )  has been closed, but the close sign will be ignored because a cross connection exception occurred.";
	
	public static int SendingSessionPacketFailed_2195;
	public static final Level SendingSessionPacketFailed_2195_LEVEL = Level.FINE;
	/**
	 * Uses a "{0}:" prefix instead of angle brackets and a literal 0x before {2}. At FINE (500)
	 * this failure is hidden from a logger at INFO.
	 */
	public static final String SendingSessionPacketFailed_2195_MSG = "{0}: Sending session packet failed. server = {1}, opcode = 0x{2}";
	
	//////////////////////////////////////////////////////////////////////////
	// passivating-category
	//////////////////////////////////////////////////////////////////////////
	public static int PassivateFilesPathInit_2401;
	public static final Level PassivateFilesPathInit_2401_LEVEL = Level.FINE;
	/**
	 * One argument, the passivation file path.
	 */
	public static final String PassivateFilesPathInit_2401_MSG = "PassivatedSessionFiles: passivation file path = {0}";
	
	public static int PassivatedSessionAlreadyDestroyed_2402;
	public static final Level PassivatedSessionAlreadyDestroyed_2402_LEVEL = Level.FINE;
	/**
	 * One argument, the session id. At FINE, this skip is hidden from a logger at INFO.
	 */
	public static final String PassivatedSessionAlreadyDestroyed_2402_MSG = "<PassivationManager> The session({0}) has already been destroyed. Continuing to the next session.";
	
	public static int SerializeForPassivate_2403;
	public static final Level SerializeForPassivate_2403_LEVEL = Level.FINEST;
	/**
	 * Takes three arguments: the id in {0}, the validity in {1}, and a length in {2}. At FINEST it
	 * appears only when the most verbose logging is on.
	 */
	public static final String SerializeForPassivate_2403_MSG = "<PassivationManager> Serializing the session. id = {0}, isValid ? {1}, len = {2}";
	
	public static int MemorySessionFilePassivated_2404;
	public static final Level MemorySessionFilePassivated_2404_LEVEL = Level.FINE;
	public static final String MemorySessionFilePassivated_2404_MSG = "<PassivationManager> Memory session is file passivate ( id= {0} ).";
	
	public static int PassivateFilesInitFailed_2480;
	public static final Level PassivateFilesInitFailed_2480_LEVEL = Level.SEVERE;
	/**
	 * The only entry in this class at SEVERE (1000), the highest standard level. It has no
	 * placeholders.
	 */
	public static final String PassivateFilesInitFailed_2480_MSG = "Initializing the PassivatedSessionFiles failed.";
	
	public static int PassivateFilesLoadFailed_2481;
	public static final Level PassivateFilesLoadFailed_2481_LEVEL = Level.WARNING;
	public static final String PassivateFilesLoadFailed_2481_MSG = "Loading the session from the local PassivatedSessionFiles failed.";
	
	public static int PassivateFilesStoreFailed_2482;
	public static final Level PassivateFilesStoreFailed_2482_LEVEL = Level.WARNING;
	public static final String PassivateFilesStoreFailed_2482_MSG = "Storing the session to the local PassivatedSessionFiles failed.";
	
	public static int PassivateFilesCreatePathFailed_2483;
	public static final Level PassivateFilesCreatePathFailed_2483_LEVEL = Level.INFO;
	/**
	 * Entries 2483 and 2484 are INFO rather than WARNING; their text says the path falls back to a
	 * default. Each takes one argument, a path or a name.
	 */
	public static final String PassivateFilesCreatePathFailed_2483_MSG = "PassivatedSessionFiles: Creating the path failed. path = {0}. Changing to the default path.";
	
	public static int PassivateFilesCreateFailedByAlreadyExist_2484;
	public static final Level PassivateFilesCreateFailedByAlreadyExist_2484_LEVEL = Level.INFO;
	public static final String PassivateFilesCreateFailedByAlreadyExist_2484_MSG = "PassivatedSessionFiles: Creating the path failed because the file already exists. name = {0}. Changing to the default path";
	
	public static int BackupPassivateFilesLoadFailed_2485;
	public static final Level BackupPassivateFilesLoadFailed_2485_LEVEL = Level.WARNING;
	/**
	 * One argument in angle brackets; the backup counterpart to 2481, which has none.
	 */
	public static final String BackupPassivateFilesLoadFailed_2485_MSG = "<{0}> Loading the session from the backup PassivatedSessionFiles failed.";
	
	
	public static int SerializeForPassivateFailed_2486;
	public static final Level SerializeForPassivateFailed_2486_LEVEL = Level.WARNING;
	/**
	 * One argument, the session id, placed in parentheses.
	 */
	public static final String SerializeForPassivateFailed_2486_MSG = "<PassivationManager> Serializing the session({0}) failed.";
	
	//////////////////////////////////////////////////////////////////////////
	// serializing-category
	//////////////////////////////////////////////////////////////////////////
	public static int BackupSessionSerialize_2701;
	public static final Level BackupSessionSerialize_2701_LEVEL = Level.FINEST;
	/**
	 * {0} is the id and {1} the byte length. At FINEST it is logged per session only when the most
	 * verbose level is enabled.
	 */
	public static final String BackupSessionSerialize_2701_MSG = "<BackupManager> Serializing the backup session. id = {0}, bytes length = {1}";
	
	public static int SessionSerializeFailed_2781;
	public static final Level SessionSerializeFailed_2781_LEVEL = Level.WARNING;
	public static final String SessionSerializeFailed_2781_MSG = "The distributed manager failed to serialize the session({0}).";
	
	public static int AttributeNotSerializable_2782;
	public static final Level AttributeNotSerializable_2782_LEVEL = Level.WARNING;
	/**
	 * {0} is the attribute name and {1} its value, each inside parentheses.
	 */
	public static final String AttributeNotSerializable_2782_MSG = "The attribute is not serializable : name({0}) value({1}).";
	
	public static int AttributeSerializeFailed_2783;
	public static final Level AttributeSerializeFailed_2783_LEVEL = Level.WARNING;
	/**
	 * Takes two arguments, the attribute name and the object. 2784 takes a single cause after
	 * "by".
	 */
	public static final String AttributeSerializeFailed_2783_MSG = "Serializing the attribute failed: name = {0}. object: {1}.";
	
	public static int AttributeReadFailed_2784;
	public static final Level AttributeReadFailed_2784_LEVEL = Level.WARNING;
	public static final String AttributeReadFailed_2784_MSG = "reading passivated attribute is failed. by {0} ";
	
	public static int BackupSessionSerializeFailed_2785;
	public static final Level BackupSessionSerializeFailed_2785_LEVEL = Level.WARNING;
	public static final String BackupSessionSerializeFailed_2785_MSG = "<BackupManager> Serializing the session({0}) failed.";
	
	//////////////////////////////////////////////////////////////////////////
	// backup-category
	//////////////////////////////////////////////////////////////////////////
	public static int BackupIsNotAvailable_3101;
	public static final Level BackupIsNotAvailable_3101_LEVEL = Level.FINEST;
	/**
	 * One argument, the id. At FINEST, a skipped backup stays silent unless the most verbose
	 * logging is on.
	 */
	public static final String BackupIsNotAvailable_3101_MSG = "Did not send the backup session (id={0}). The backup is not available.";
	
	public static int BackupThreadInterrupt_3181;
	public static final Level BackupThreadInterrupt_3181_LEVEL = Level.FINE;
	/**
	 * 3181 and 3182 both take the remaining job count in {0}, but at different levels: FINE for an
	 * interrupt and INFO for an exception.
	 */
	public static final String BackupThreadInterrupt_3181_MSG = "<DistributedBackupThread> The backup thread terminated by an interrupt. Remaining backup jobs: {0}.";
	
	public static int BackupThreadException_3182;
	public static final Level BackupThreadException_3182_LEVEL = Level.INFO;
	public static final String BackupThreadException_3182_MSG = "<DistributedBackupThread> The backup canceled by Exception. The remaining backup jobs: {0}.";

	public static int DumpBackupThreadException_3183;
	public static final Level DumpBackupThreadException_3183_LEVEL = Level.INFO;
	/**
	 * No placeholders.
	 */
	public static final String DumpBackupThreadException_3183_MSG = "<DumpBackupThread> The dump backup thread terminated by Exception.";

	public static int BackupThreadStopByAvailable_3102;
	public static final Level BackupThreadStopByAvailable_3102_LEVEL = Level.INFO;
	/**
	 * One argument, the job count.
	 */
	public static final String BackupThreadStopByAvailable_3102_MSG = "<DistributedBackupThread> The backup ignored, because backup session manager is not available. jobs: {0}.";
	
	public static int ReceiveBackupSession_3103;
	public static final Level ReceiveBackupSession_3103_LEVEL = Level.INFO;
	/**
	 * Takes two arguments: the sender in angle brackets and the count.
	 */
	public static final String ReceiveBackupSession_3103_MSG = "Successfully received backup sessions from <{0}> . count = {1}";
	
	public static int BackupProcessingInfo_3104;
	public static final Level BackupProcessingInfo_3104_LEVEL = Level.FINE;
	/**
	 * Takes five arguments. For example, ("m", "b1", 50, 100, 200) renders "<m> Successfully sent
	 * backup session(s) to the backup server( b1 ). count = 50, proceed( 100 / 200 )". It is FINE,
	 * while the final 3105 is INFO.
	 */
	public static final String BackupProcessingInfo_3104_MSG = "<{0}> Successfully sent backup session(s) to the backup server( {1} ). count = {2}, proceed( {3} / {4} )";
	
	public static int BackupProcessDone_3105;
	public static final Level BackupProcessDone_3105_LEVEL = Level.INFO;
	/**
	 * The first three arguments are the same as in 3104, without the progress pair.
	 */
	public static final String BackupProcessDone_3105_MSG = "<{0}> Successfully sent backup session(s) to the backup server( {1} ). count = {2}";
	
	public static int BackupZeroCount_3106;
	public static final Level BackupZeroCount_3106_LEVEL = Level.INFO;
	/**
	 * Entries 3106 and 3108 take only the server and mark the zero-count case for normal backup
	 * and for dump backup.
	 */
	public static final String BackupZeroCount_3106_MSG = "Sending backup session to the backup server<{0}> is done. but backup count is zero.";
	
	public static int DumpBackupDone_3107;
	public static final Level DumpBackupDone_3107_LEVEL = Level.INFO;
	/**
	 * Takes two arguments, the server in angle brackets and the dumped count.
	 */
	public static final String DumpBackupDone_3107_MSG = "Successfully dumped sessions(s) to the backup server<{0}> . count = {1}";
	
	public static int DumpBackupZeroCount_3108;
	public static final Level DumpBackupZeroCount_3108_LEVEL = Level.INFO;
	public static final String DumpBackupZeroCount_3108_MSG = "dumped backup session to the backup server<{0}> is done. but backup count is zero.";
	
	public static int DumpBackupSkipNoSession_3109;
	public static final Level DumpBackupSkipNoSession_3109_LEVEL = Level.INFO;
	/**
	 * One argument in angle brackets. The text attributes the cancellation to a local session
	 * count of 0.
	 */
	public static final String DumpBackupSkipNoSession_3109_MSG = "<{0}> The dump backup was cancelled because the local session count is 0.";
	
	public static int UpdateSessionDone_3110;
	public static final Level UpdateSessionDone_3110_LEVEL = Level.FINE;
	/**
	 * Takes three arguments: {0} in angle brackets, the backup server in {1}, and the id in {2}.
	 */
	public static final String UpdateSessionDone_3110_MSG = "<{0}> Successfully updated the sessions on the backup server({1}). id = {2}";
	
	public static int BackupSessionReceived_3111;
	public static final Level BackupSessionReceived_3111_LEVEL = Level.FINEST;
	public static final String BackupSessionReceived_3111_MSG = "The backup session was received. id = {0}";
	
	public static int RequestDumpBackupFailed_3184;
	public static final Level RequestDumpBackupFailed_3184_LEVEL = Level.WARNING;
	/**
	 * Entries 3184 and 3185 share the layout {0} in angle brackets and the server in {1}.
	 */
	public static final String RequestDumpBackupFailed_3184_MSG = "<{0}> Request Dump backup failed. server = {1}";

	public static int RequestBackupFailed_3185;
	public static final Level RequestBackupFailed_3185_LEVEL = Level.WARNING;
	public static final String RequestBackupFailed_3185_MSG = "<{0}> Request backup session failed. server = {1}";
	
	public static int SendingBackupFailed_3186;
	public static final Level SendingBackupFailed_3186_LEVEL = Level.WARNING;
	/**
	 * {0} is the target and {1} the count.
	 */
	public static final String SendingBackupFailed_3186_MSG = "Sending the backup session to {0} failed.( count = {1} ) ";
	
	public static int UpdateSkipByCountZero_3112;
	public static final Level UpdateSkipByCountZero_3112_LEVEL = Level.INFO;
	/**
	 * One argument, the ID. The text begins with a literal bracketed tag rather than a
	 * placeholder.
	 */
	public static final String UpdateSkipByCountZero_3112_MSG = "[distributed-session] Session update ignored for service : backup queue is full. ID={0}";
	
	public static int StartBackupSession_3113;
	public static final Level StartBackupSession_3113_LEVEL = Level.FINEST;
	/**
	 * Takes two arguments, the server and the count, at FINEST.
	 */
	public static final String StartBackupSession_3113_MSG = "Beginning to send backup sessions to the backup server<{0}> . count = {1}";
	
	public static int BackupBufferFull_3114;
	public static final Level BackupBufferFull_3114_LEVEL = Level.FINEST;
	/**
	 * Takes four arguments, in this order: max, now size, total count and session count.
	 */
	public static final String BackupBufferFull_3114_MSG = "The backup session buffer for serialization is full (max = {0}, now size = {1}, total count = {2}, session count = {3}), backup will continue to the next step.";

	public static int SessionSizeIsTooBig_3187;
	public static final Level SessionSizeIsTooBig_3187_LEVEL = Level.WARNING;
	/**
	 * Takes three arguments: the session in {0}, the limit in {1} and this session's size in {2}.
	 */
	public static final String SessionSizeIsTooBig_3187_MSG = "This session({0}) is too big for replication. ( limit = {1}, this session = {2} ) Skip Replication.";
	
	public static int SessionManagerIsNotAlive_3115;
	public static final Level SessionManagerIsNotAlive_3115_LEVEL = Level.FINE;
	/**
	 * Takes three arguments: the RemoteEngine label in {0}, the manager in {1} and the place in
	 * {2}.
	 */
	public static final String SessionManagerIsNotAlive_3115_MSG = "<RemoteEngine({0})> The session manager({1}) does not alive in {2}.";
	
	public static int ReceiveErrorPacket_3188;
	public static final Level ReceiveErrorPacket_3188_LEVEL = Level.WARNING;
	/**
	 * Takes two arguments, the RemoteEngine label and the sender of the error packet.
	 */
	public static final String ReceiveErrorPacket_3188_MSG = "<RemoteEngine({0})> An error occurred. The session manager received an error packet from {1}.";
		
	public static int RequestDumpBackup_3115;
	/**
	 * Shares the numeric suffix 3115 with SessionManagerIsNotAlive_3115. The full Java names
	 * differ, so both compile as separate fields with separate LEVEL and MSG constants.
	 */
	public static final Level RequestDumpBackup_3115_LEVEL = Level.FINE;
	public static final String RequestDumpBackup_3115_MSG = "The distributed manager({0}) request dump-backup to {1} .";
	
	public static int BackupFailedByConcurrentAccess_3189;
	public static final Level BackupFailedByConcurrentAccess_3189_LEVEL = Level.FINE;
	/**
	 * {0} is the id and {1} the count labelled conAccessCnt.
	 */
	public static final String BackupFailedByConcurrentAccess_3189_MSG = "The distributed manager failed to backup and serialize the session because of an additional concurrent access (id={0} ,conAccessCnt={1}).";
	
	public static int StartUpdateSession_3116;
	public static final Level StartUpdateSession_3116_LEVEL = Level.FINEST;
	public static final String StartUpdateSession_3116_MSG = "Beginning to update session to the server<{0}> .";
	
	public static int SerializeFailedForUpdate_3190;
	public static final Level SerializeFailedForUpdate_3190_LEVEL = Level.INFO;
	/**
	 * Logged at INFO with one argument, the primary server.
	 */
	public static final String SerializeFailedForUpdate_3190_MSG = "Update the session to primary server ( {0} ) failed.";

	public static int UpdateSessionFailed_3191;
	public static final Level UpdateSessionFailed_3191_LEVEL = Level.WARNING;
	public static final String UpdateSessionFailed_3191_MSG = "Update the session to server<{0}> failed.";
	
	public static int UpdateSessionDone_3117;
	public static final Level UpdateSessionDone_3117_LEVEL = Level.FINE;
	/**
	 * Takes two arguments, the server and the id. Unlike UpdateSessionDone_3110, it has no leading
	 * angle-bracket placeholder.
	 */
	public static final String UpdateSessionDone_3117_MSG = "Successfully update session to server<{0}> . id = ( {1} ).";
	
	public static int BackupSessionUpgrade_3118;
	public static final Level BackupSessionUpgrade_3118_LEVEL = Level.FINE;
	/**
	 * One argument, the id.
	 */
	public static final String BackupSessionUpgrade_3118_MSG = "Backup session upgrade for fail-over. id= {0}.";

	public static int ReceiveUpdateSessionFailed_3192;
	public static final Level ReceiveUpdateSessionFailed_3192_LEVEL = Level.WARNING;
	public static final String ReceiveUpdateSessionFailed_3192_MSG = "Failed to receive session from {0}.";
	
	public static int UpdateSessionReceive_3119;
	public static final Level UpdateSessionReceive_3119_LEVEL = Level.FINEST;
	/**
	 * Takes two arguments, the sender and the id. 3193 and 3120 are also FINEST.
	 */
	public static final String UpdateSessionReceive_3119_MSG = "Successfully receive the update session from {0}  id = {1}";
	
	public static int ReceiveSessionBackupFailed_3193;
	public static final Level ReceiveSessionBackupFailed_3193_LEVEL = Level.FINEST;
	public static final String ReceiveSessionBackupFailed_3193_MSG = "Fail to sending session to backup server<{0}> .";
	
	public static int ReceiveUpdateSessionInvalid_3120;
	public static final Level ReceiveUpdateSessionInvalid_3120_LEVEL = Level.FINEST;
	/**
	 * Takes two arguments, the sender after "by" and the id.
	 */
	public static final String ReceiveUpdateSessionInvalid_3120_MSG = "Receive the update session successful by {0}, but it is not valid. id = {1}.";
	
	public static int IgnoreFailBackPassivated_3301;
	public static final Level IgnoreFailBackPassivated_3301_LEVEL = Level.FINEST;
	/**
	 * {0} is in angle brackets and {1} is the passivated session.
	 */
	public static final String IgnoreFailBackPassivated_3301_MSG = "<{0}> The passivated session( {1} ) does not process fail-back.";
	
	public static int RemoveBackupSessionFailed_3371;
	public static final Level RemoveBackupSessionFailed_3371_LEVEL = Level.WARNING;
	/**
	 * Entries 3371 and 3374 share the same two-argument text and differ only in the BackupManager
	 * or BackupStation prefix that wraps {0}.
	 */
	public static final String RemoveBackupSessionFailed_3371_MSG = "<BackupManager({0})> Removing the session({1}) from storage failed.";
	
	public static int BackupSessionAlreadyDestroyed_3372;
	public static final Level BackupSessionAlreadyDestroyed_3372_LEVEL = Level.FINE;
	/**
	 * One argument, the session. The text says processing continues to the next session.
	 */
	public static final String BackupSessionAlreadyDestroyed_3372_MSG = "<BackupManager> The session({0}) has already been destroyed. Continuing to the next session.";
	
	public static int BackupSessionFailedByReadFail_3373;
	public static final Level BackupSessionFailedByReadFail_3373_LEVEL = Level.WARNING;
	/**
	 * Takes two arguments: the station label in {0} and the target in {1}.
	 */
	public static final String BackupSessionFailedByReadFail_3373_MSG = "<BackupStation({0})> Backing up the session to {1} failed because because reading the session failed.";
	
	public static int RemoveBackupSessionFailed_3374;
	public static final Level RemoveBackupSessionFailed_3374_LEVEL = Level.WARNING;
	public static final String RemoveBackupSessionFailed_3374_MSG = "<BackupStation({0})> Removing the session({1}) from storage failed.";
		
	public static int BackupSessionDestroyed_3303;
	public static final Level BackupSessionDestroyed_3303_LEVEL = Level.FINE;
	/**
	 * Takes two arguments, the station label and the session. 3302 takes only the id.
	 */
	public static final String BackupSessionDestroyed_3303_MSG = "<BackupStation({0})> The session({1}) has been destroyed.";
	
	public static int BackupSessionPassivated_3302;
	public static final Level BackupSessionPassivated_3302_LEVEL = Level.FINE;
	public static final String BackupSessionPassivated_3302_MSG = "<BackupStation> backup session passivate ( id= {0} ).";
	
	//////////////////////////////////////////////////////////////////////////
	// failback-category
	//////////////////////////////////////////////////////////////////////////
	public static int FailOverDelayInfo_3501;
	public static final Level FailOverDelayInfo_3501_LEVEL = Level.INFO;
	/**
	 * 3501 and 3502 both take {0} in angle brackets and a timeout in {1}, which the text labels
	 * with an "s" suffix for seconds.
	 */
	public static final String FailOverDelayInfo_3501_MSG = "<{0}> The failover-delay timeout is {1}s.  If the time limit is exceeded, the backup table will be updated.";
	
	public static int RestartDelayInfo_3502;
	public static final Level RestartDelayInfo_3502_LEVEL = Level.INFO;
	public static final String RestartDelayInfo_3502_MSG = "<{0}> The restart-delay timeout is {1}s.  If the time limit is exceeded, the backup table will be updated.";
	
	public static int DelayTimeoutExpired_3503;
	public static final Level DelayTimeoutExpired_3503_LEVEL = Level.INFO;
	/**
	 * One argument in angle brackets.
	 */
	public static final String DelayTimeoutExpired_3503_MSG = "<{0}> The timeout has expired. The backup table is updating.";
	
	public static int FailBackSkipped_3504;
	public static final Level FailBackSkipped_3504_LEVEL = Level.FINE;
	/**
	 * Takes three arguments: {0} in angle brackets, the primary server in {1}, and {2}, named as
	 * the party that does not fail back.
	 */
	public static final String FailBackSkipped_3504_MSG = "<{0}> Skip the fail-back to primary server( {1} ) , {2} do not want to fail back or do not available.";
	
	public static int RequestFailBack_3505;
	public static final Level RequestFailBack_3505_LEVEL = Level.FINE;
	/**
	 * Takes two arguments, the manager and the target.
	 */
	public static final String RequestFailBack_3505_MSG = "The distributed manager({0}) request fail-back to {1} .";
	
	public static int RequestFailBackFailed_3571;
	public static final Level RequestFailBackFailed_3571_LEVEL = Level.WARNING;
	/**
	 * {0} is in angle brackets and the server follows in {1}.
	 */
	public static final String RequestFailBackFailed_3571_MSG = "<{0}> Request session fail-back failed. server = {1}";
	
	public static int StartFailBack_3506;
	public static final Level StartFailBack_3506_LEVEL = Level.FINE;
	/**
	 * 3506 and 3572 share three arguments: {0} in angle brackets, the primary server and the
	 * count.
	 */
	public static final String StartFailBack_3506_MSG = "<{0}> Starting session fail-back to primary server( {1} ). ( count = {2} ) ";
	
	public static int FailBackSendingFailed_3572;
	public static final Level FailBackSendingFailed_3572_LEVEL = Level.WARNING;
	public static final String FailBackSendingFailed_3572_MSG = "<{0}> Session Fail-back to primary server( {1} ) is failed.( count = {2} ) ";
	
	public static int FailBackProcessingInfo_3507;
	public static final Level FailBackProcessingInfo_3507_LEVEL = Level.INFO;
	/**
	 * Uses the same five-argument layout as 3104: {0} in angle brackets, the server, the count,
	 * then the two progress numbers. It is INFO, where 3104 is FINE.
	 */
	public static final String FailBackProcessingInfo_3507_MSG = "<{0}> Session fail-back to the primary server( {1} ) is successful. count = {2}, proceed( {3} / {4} )";
	
	public static int FailBackDone_3508;
	public static final Level FailBackDone_3508_LEVEL = Level.INFO;
	public static final String FailBackDone_3508_MSG = "<{0}> Session fail-back to the primary server( {1} ) is complete. count = {2}";
	
	public static int FailBackThreadTerminate_3573;
	public static final Level FailBackThreadTerminate_3573_LEVEL = Level.INFO;
	/**
	 * One argument in angle brackets.
	 */
	public static final String FailBackThreadTerminate_3573_MSG = "<{0}> Thread Terminated by Exception.";
	
	public static int FailBackReceiveDone_3509;
	public static final Level FailBackReceiveDone_3509_LEVEL = Level.INFO;
	/**
	 * Takes two arguments, the sender and the count.
	 */
	public static final String FailBackReceiveDone_3509_MSG = "Successfully received fail-back session(s) from <{0}> . count = {1}";
	
	public static int FailBackSessionReceive_3510;
	public static final Level FailBackSessionReceive_3510_LEVEL = Level.FINEST;
	public static final String FailBackSessionReceive_3510_MSG = "The fail-back session was received. id = {0}.";
	
	public static int SkipFailBackByNotAvailable_3511;
	public static final Level SkipFailBackByNotAvailable_3511_LEVEL = Level.FINE;
	/**
	 * Takes two arguments, {0} in angle brackets and the primary server.
	 */
	public static final String SkipFailBackByNotAvailable_3511_MSG = "<{0}> Skip the session fail-back to primary server( {1} ), backup session is not exist. ";
	
	public static int FailBackFailedButContinue_3512;
	public static final Level FailBackFailedButContinue_3512_LEVEL = Level.FINEST;
	/**
	 * One argument, the server. The text says receiving continues after this failure.
	 */
	public static final String FailBackFailedButContinue_3512_MSG = "Fail to sending session to backup server<{0}> . but receive fail back continue..";
	
	public static int FailBackZeroCount_3513;
	public static final Level FailBackZeroCount_3513_LEVEL = Level.INFO;
	/**
	 * 3513 and 3514 share {0} in angle brackets and the primary server in {1}.
	 */
	public static final String FailBackZeroCount_3513_MSG = "<{0}> Session fail-back to the primary server( {1} ) is done. but count is zero.";

	public static int FailBackStart_3514;
	public static final Level FailBackStart_3514_LEVEL = Level.FINE;
	public static final String FailBackStart_3514_MSG = "<{0}> Session fail-back to the primary server( {1} ) Start.";

	public static int ScfMessageInvalidCode_3580;
	public static final Level ScfMessageInvalidCode_3580_LEVEL = Level.WARNING;
	/**
	 * 3580 and 3581 each take a single argument after a literal 0x, which is printed as given.
	 */
	public static final String ScfMessageInvalidCode_3580_MSG = "Gms message has an invalid message code: 0x{0}";
	
	public static int ScfMessageHandleFailed_3581;
	public static final Level ScfMessageHandleFailed_3581_LEVEL = Level.WARNING;
	public static final String ScfMessageHandleFailed_3581_MSG = "exception occurred while processing the message. message code = 0x{0}";
	
	//////////////////////////////////////////////////////////////////////////
	// membership-category
	//////////////////////////////////////////////////////////////////////////
	public static int _38101;
	public static final Level _38101_LEVEL = Level.INFO;
	/**
	 * Entries _38101 to _38105 all take {0} in angle brackets and a member token in {1}. The two
	 * join events are INFO, and the left and failed events are FINE.
	 */
	public static final String _38101_MSG = "<{0}> A join event occurred. The member token is {1}.";
	
	public static int _38102;
	public static final Level _38102_LEVEL = Level.INFO;
	public static final String _38102_MSG = "<{0}> A join event occurred( rejoin ). The member token is {1}.";
	
	public static int _38103;
	public static final Level _38103_LEVEL = Level.FINE;
	/**
	 * At FINE, left events are hidden from a logger at INFO, while the join entries above still
	 * appear.
	 */
	public static final String _38103_MSG = "<{0}> A left event occurred. The member token is {1}.";
	
	public static int _38105;
	public static final Level _38105_LEVEL = Level.FINE;
	public static final String _38105_MSG = "<{0}> A failed event occurred. The member token is {1}.";

	//////////////////////////////////////////////////////////////////////////
	// SessionRoutingId-category
	//////////////////////////////////////////////////////////////////////////
	public static int LocalIdInvalidByNodeName_3981;
	public static final Level LocalIdInvalidByNodeName_3981_LEVEL = Level.WARNING;
	/**
	 * 3981 and 3982 have no placeholders.
	 */
	public static final String LocalIdInvalidByNodeName_3981_MSG = "The session routing ID is not valid: no primary node name";
	
	public static int LocalIdInvalidBySessionManagerName_3982;
	public static final Level LocalIdInvalidBySessionManagerName_3982_LEVEL = Level.WARNING;
	public static final String LocalIdInvalidBySessionManagerName_3982_MSG = "The session routing ID is not valid: session manager name is null";
	
	//////////////////////////////////////////////////////////////////////////
	// Prevent Duplicate Login
	//////////////////////////////////////////////////////////////////////////
	public static int DoNotSupportLoginManager_4171;
	public static final Level DoNotSupportLoginManager_4171_LEVEL = Level.WARNING;
	/**
	 * 4171 and 4172 have no placeholders.
	 */
	public static final String DoNotSupportLoginManager_4171_MSG = "This session manager doest not support Prevent Duplicate Login Service";

	public static int FinSessionManagerFailed_4172;
	public static final Level FinSessionManagerFailed_4172_LEVEL = Level.WARNING;
	public static final String FinSessionManagerFailed_4172_MSG = "<LoginManager> unable to find the session manager. check configuration";

	public static int RequestLoginTryFailed_4173;
	public static final Level RequestLoginTryFailed_4173_LEVEL = Level.WARNING;
	/**
	 * 4173, 4175 and 4176 share two arguments: the request target in {0} and, in the text's terms,
	 * the server that is down in {1}.
	 */
	public static final String RequestLoginTryFailed_4173_MSG = "Failed to request login({0}) - server down ({1})";

	public static int RequestLoginFailed_4174;
	public static final Level RequestLoginFailed_4174_LEVEL = Level.WARNING;
	/**
	 * 4174 and 4177 take only {0}, the login.
	 */
	public static final String RequestLoginFailed_4174_MSG = "Failed to request login({0}) from server ";

	public static int RequestLoginNameTryFailed_4175;
	public static final Level RequestLoginNameTryFailed_4175_LEVEL = Level.WARNING;
	public static final String RequestLoginNameTryFailed_4175_MSG = "Failed to request get-login-name({0}) - server down ({1})";

	public static int RequestLogoutTryFailed_4176;
	public static final Level RequestLogoutTryFailed_4176_LEVEL = Level.WARNING;
	public static final String RequestLogoutTryFailed_4176_MSG = "Failed to request logout({0}) - server down ({1})";

	public static int RequestLogoutFailed_4177;
	public static final Level RequestLogoutFailed_4177_LEVEL = Level.WARNING;
	public static final String RequestLogoutFailed_4177_MSG = "Failed to request logout({0}) from server ";

	//////////////////////////////////////////////////////////////////////////
	// Upgrade
	//////////////////////////////////////////////////////////////////////////
	public static int UpgradeStarted_4301;
	public static final Level UpgradeStarted_4301_LEVEL = Level.INFO;
	/**
	 * One argument, the server name.
	 */
	public static final String UpgradeStarted_4301_MSG = "Upgrade session for failover started. server name = ( {0} )";

	public static int SessionUpgraded_4302;
	public static final Level SessionUpgraded_4302_LEVEL = Level.FINE;
	public static final String SessionUpgraded_4302_MSG = "Session upgrade ( {0} )";

	public static int UpgradeSessionDumpBackupToServer_4303;
	public static final Level UpgradeSessionDumpBackupToServer_4303_LEVEL = Level.FINE;
	/**
	 * 4303 and 4371 share {0} in angle brackets and the backup server in {1}.
	 */
	public static final String UpgradeSessionDumpBackupToServer_4303_MSG = "<{0}> Successfully sending upgraded session to backup server ( {1} ).";
	
	public static int UpgradeSessionBackupToServerFailed_4371;
	public static final Level UpgradeSessionBackupToServerFailed_4371_LEVEL = Level.INFO;
	public static final String UpgradeSessionBackupToServerFailed_4371_MSG = "<{0}> Fail to sending session to backup server( {1} ).";
	
	
	//////////////////////////////////////////////////////////////////////////
	// Handover
	//////////////////////////////////////////////////////////////////////////
	public static int StartHandover_4701;
	public static final Level StartHandover_4701_LEVEL = Level.FINE;
	/**
	 * One argument in angle brackets. 4702 and 4703 also take one and name which precondition was
	 * missing, no session or no server.
	 */
	public static final String StartHandover_4701_MSG = "<{0}> Start to send handover session to other servers. ";
	
	public static int SkippedHandoverByNoSession_4702;
	public static final Level SkippedHandoverByNoSession_4702_LEVEL = Level.INFO;
	public static final String SkippedHandoverByNoSession_4702_MSG = "<{0}> Skip the send handover session, session is not exist. ";
	
	public static int SkippedHandoverByNoServer_4703;
	public static final Level SkippedHandoverByNoServer_4703_LEVEL = Level.INFO;
	public static final String SkippedHandoverByNoServer_4703_MSG = "<{0}> Skip the send handover session, available server is not exist. ";
	
	public static int StartBackupHandover_4706;
	public static final Level StartBackupHandover_4706_LEVEL = Level.FINE;
	/**
	 * Takes two arguments, {0} in angle brackets and the failed server in {1}.
	 */
	public static final String StartBackupHandover_4706_MSG = "<{0}> Start to send handover backup session to other servers ( failedServer = {1} ).";
	
	public static int SkippedBackupHandoverByNoSession_4707;
	public static final Level SkippedBackupHandoverByNoSession_4707_LEVEL = Level.INFO;
	public static final String SkippedBackupHandoverByNoSession_4707_MSG = "<{0}> Skip the send handover backup session, backup session is not exist. ";

	
	public static int HandoverThreadStarted_4711;
	public static final Level HandoverThreadStarted_4711_LEVEL = Level.FINE;
	/**
	 * Takes two arguments, the target and the count.
	 */
	public static final String HandoverThreadStarted_4711_MSG = "<handover-session-thread> Start to send handover session to {0}, count = {1}.";
	
	public static int HandoverThreadIgnoreByNetwork_4712;
	public static final Level HandoverThreadIgnoreByNetwork_4712_LEVEL = Level.INFO;
	public static final String HandoverThreadIgnoreByNetwork_4712_MSG = "<handover-session-thread> Handover session ignored, server( {0} ) is not available. count= {1}.";
	
	public static int HandoverThreadSendingFailed_4771;
	public static final Level HandoverThreadSendingFailed_4771_LEVEL = Level.WARNING;
	/**
	 * Takes two arguments, the target and the count.
	 */
	public static final String HandoverThreadSendingFailed_4771_MSG = "Sending handover session to {0} failed. count = {1}";

	public static int HandoverSessionFailedException_4772;
	public static final Level HandoverSessionFailedException_4772_LEVEL = Level.FINE;
	/**
	 * 4772 and 4773 share {0} in angle brackets and the exception in {1}.
	 */
	public static final String HandoverSessionFailedException_4772_MSG = "<{0}> Handover session failed by exception = {1} .";
	
	public static int HandoverBackupSessionFailedException_4773;
	public static final Level HandoverBackupSessionFailedException_4773_LEVEL = Level.FINE;
	public static final String HandoverBackupSessionFailedException_4773_MSG = "<{0}> Handover backup session failed by exception = {1} .";
	
	public static int HandoverSendingFailedButContinue_4713;
	public static final Level HandoverSendingFailedButContinue_4713_LEVEL = Level.FINE;
	/**
	 * Takes two arguments, {0} in angle brackets and the backup server. The text says receiving
	 * continues.
	 */
	public static final String HandoverSendingFailedButContinue_4713_MSG = "<{0}> Fail to sending session to backup server( {1} ). but receive handover session continue.";

	public static int HandoverThreadTerminated_4774;
	public static final Level HandoverThreadTerminated_4774_LEVEL = Level.INFO;
	/**
	 * No placeholders.
	 */
	public static final String HandoverThreadTerminated_4774_MSG = "<handover-session-thread> Thread terminated by Exception.";

	public static int HandoverSessionReceived_4721;
	public static final Level HandoverSessionReceived_4721_LEVEL = Level.FINEST;
	/**
	 * One argument, the id.
	 */
	public static final String HandoverSessionReceived_4721_MSG = "Handover session was received. id = {0}.";

	public static int HandoverSessionReceiveFailed_4775;
	public static final Level HandoverSessionReceiveFailed_4775_LEVEL = Level.INFO;
	/**
	 * Takes two arguments, {0} in angle brackets and the sender.
	 */
	public static final String HandoverSessionReceiveFailed_4775_MSG = "<{0}> Add handover session from {1} failed, because reading the session failed.";
	
	public static int HandoverSessionSendingProgress_4722;
	public static final Level HandoverSessionSendingProgress_4722_LEVEL = Level.INFO;
	/**
	 * Uses the same five-argument progress layout as 3104 and 3507, so ("m", "t", 5, 10, 40) ends
	 * "count = 5, proceed( 10 / 40 )".
	 */
	public static final String HandoverSessionSendingProgress_4722_MSG = "<{0}> Successfully sending handover session(s) to the target server( {1} ). count = {2}, proceed( {3} / {4} )";

	public static int HandoverSessionSendingDone_4723;
	public static final Level HandoverSessionSendingDone_4723_LEVEL = Level.INFO;
	/**
	 * Takes two arguments, the target and the count, with no angle-bracket prefix, unlike 4722.
	 */
	public static final String HandoverSessionSendingDone_4723_MSG = "Successfully sent handover sessions(s) to the target server( {0} ). count = {1}";
	
	public static int HandoverSessionReceiveDone_4724;
	public static final Level HandoverSessionReceiveDone_4724_LEVEL = Level.INFO;
	/**
	 * Takes two arguments, the sender and the count.
	 */
	public static final String HandoverSessionReceiveDone_4724_MSG = "Successfully received handover session(s) from ( {0} ). count = {1}";

	public static int HandoverSkipPassivatedSession_4725;
	public static final Level HandoverSkipPassivatedSession_4725_LEVEL = Level.FINEST;
	/**
	 * One argument, the session.
	 */
	public static final String HandoverSkipPassivatedSession_4725_MSG = "The passivated session( {0} ) does not process handover.";

	public static int HandoverSessionWaitingOtherServer_4731;
	public static final Level HandoverSessionWaitingOtherServer_4731_LEVEL = Level.FINE;
	/**
	 * Takes two arguments, {0} in angle brackets and the server count.
	 */
	public static final String HandoverSessionWaitingOtherServer_4731_MSG = "<{0}> Waiting handover session to other servers. ( server count = {1} ).";
	
	public static int HandoverSessionComplete_4741;
	public static final Level HandoverSessionComplete_4741_LEVEL = Level.INFO;
	public static final String HandoverSessionComplete_4741_MSG = "<{0}> Handover session is done.";
	
	
	static {
		// Runs once, when the class is initialized, after every static field initializer above it.
		// This is the only place in the class that passes the class object anywhere.
		ErrorMsgManager.init(JeusMessage_Session_Distributed.class);
	}
	
}
