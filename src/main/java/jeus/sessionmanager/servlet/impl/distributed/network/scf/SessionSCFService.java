/*
 * Watches SCF cluster membership for the web session cluster and turns member events into calls on
 * a SessionSCFActiveEventListener. A join is reported at once, as ready or reconnect, and cancels
 * any pending check for that member. A leave or failure instead schedules a CheckWork after
 * restartDelay or failOverDelay seconds; if the member is still not alive when it runs, the
 * listener hears that the member left by stop or by fail. Per-member futures are kept in
 * scheduledFutureMap so later events can cancel them and callers can query or clean them up. The
 * class also sends and receives comma-separated "message,scope,target" text over SCF, and ignores
 * every event from members on the exclude list.
 */
package jeus.sessionmanager.servlet.impl.distributed.network.scf;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import jeus.net.SocketID;
import jeus.scf.SCFContext;
import jeus.scf.event.Fail;
import jeus.scf.event.Join;
import jeus.scf.event.Leave;
import jeus.scf.event.UserMessage;
import jeus.scf.listener.MembershipListener;
import jeus.scf.listener.MessageListener;
import jeus.sessionmanager.message.JeusMessage_Session_Distributed;
import jeus.sessionmanager.servlet.JeusSessionManagerConstants;
import jeus.util.logging.JeusLogger;
import jeus.util.pool.ScheduledExecutor;

public class SessionSCFService implements MembershipListener, MessageListener {


    public static final String SESSION_CLUSTER_KEY = "WebSessionCluster";
    protected static final JeusLogger logger =
            JeusSessionManagerConstants.SESSION_LOGGER;
    /**
     * The prefix codes travel as decimal strings; for example, 0x1001 becomes "4097".
     */
    public final static int FIND_PREFIX_INT = 0x1001;
    public final static int REMOVE_PREFIX_INT = 0x1002;
    public final static int REMOVE_FOR_LOGOUT_PREFIX_INT = 0x1003;
    public final static String SCF_FIND_MESSAGE = String.valueOf(FIND_PREFIX_INT);
    public final static String SCF_REMOVE_MESSAGE = String.valueOf(REMOVE_PREFIX_INT);
    public final static String SCF_REMOVE_FOR_LOGOUT_MESSAGE = String.valueOf(REMOVE_FOR_LOGOUT_PREFIX_INT);
    /**
     * No message part may contain this separator, because receivers split on it and require
     * exactly three pieces.
     */
    public final static String SCF_MESSAGE_SEPARATOR = ",";
    /**
     * Static, so all instances share it. Each join stores the member's address, and this class
     * never removes entries.
     */
    public static ConcurrentHashMap<String, SocketID> NODE_INFO_MAP = new ConcurrentHashMap<String, SocketID>();
    private SCFContext scfContext;
    private String componentName;
    /**
     * This server's own SCF member name, used only in printLog output.
     */
    private String serverToken;
    private SessionSCFActiveEventListener activeEventListener;
    private List<String> excludeServerList = new ArrayList<String>();
    private String gmsScope;
    /**
     * Both delays are in seconds, as they are passed to schedule with TimeUnit.SECONDS.
     */
    private long failOverDelay;
    private long restartDelay;
    private ScheduledExecutor executor;
    /**
     * Holds at most one future per member name; a newer leave or fail replaces and cancels the
     * older one.
     */
    private final ConcurrentHashMap<String, ScheduledFuture> scheduledFutureMap = new ConcurrentHashMap<String, ScheduledFuture>();

    public SessionSCFService(String scope, SCFContext scfContext, String componentName, SessionSCFActiveEventListener listener, long failOverDelay, long restartDelay) {
        this.gmsScope = scope;
        this.scfContext = scfContext;
        this.serverToken = scfContext.getMyInfo().getName();
        this.componentName = componentName;
        this.failOverDelay = failOverDelay;
        this.restartDelay = restartDelay;
        this.activeEventListener = listener;
        executor = ScheduledExecutor.getInstance();
    }

    /**
     * Returns the fixed cluster key, not the componentName field; componentName is the target used
     * by sendMessage.
     */
    public String getComponentName() {
        return SESSION_CLUSTER_KEY;
    }

    public void memberJoined(Join event) {
        final String memberToken = event.getConcerned().getName();

        if (excludeServerList.contains(memberToken)) {
            return;
        }
        // The address is stored before the listener is called, so listener code can already find
        // the member in NODE_INFO_MAP.
        NODE_INFO_MAP.put(memberToken, event.getConcerned().getAddress());
        // A rejoin is reported as a reconnect; a first join is reported as ready.
        if (event.isRejoin()) {
            if (logger.isLoggable(JeusMessage_Session_Distributed._38102_LEVEL)) {
                logger.log(JeusMessage_Session_Distributed._38102_LEVEL, JeusMessage_Session_Distributed._38102, new String[]{gmsScope, memberToken});
            }
            activeEventListener.onSessionManagerReconnect(memberToken);
        } else {
            if (logger.isLoggable(JeusMessage_Session_Distributed._38101_LEVEL)) {
                logger.log(JeusMessage_Session_Distributed._38101_LEVEL, JeusMessage_Session_Distributed._38101, new String[]{gmsScope, memberToken});
            }
            activeEventListener.onSessionManagerReady(memberToken);
        }
        // cancel(false) stops a check that has not started yet but lets a running one finish;
        // CheckWork checks liveness itself, so a member that has just rejoined is not reported as
        // gone.
        final ScheduledFuture scheduledFuture = scheduledFutureMap.remove(memberToken);
        if (scheduledFuture != null) {
            scheduledFuture.cancel(false);
        }
    }

    public void memberLeft(Leave event) {
        final String memberToken = event.getConcerned().getName();
        if (excludeServerList.contains(memberToken)) {
            return;
        }
        if (logger.isLoggable(JeusMessage_Session_Distributed._38103_LEVEL)) {
            logger.log(JeusMessage_Session_Distributed._38103_LEVEL, JeusMessage_Session_Distributed._38103, new String[]{gmsScope, memberToken});
        }

        if (logger.isLoggable(JeusMessage_Session_Distributed.RestartDelayInfo_3502_LEVEL)) {
            logger.log(JeusMessage_Session_Distributed.RestartDelayInfo_3502_LEVEL, JeusMessage_Session_Distributed.RestartDelayInfo_3502, new String[]{gmsScope, String.valueOf(restartDelay)});
        }

        // For example, with restartDelay 30, the check runs 30 seconds after the leave with
        // normalTermination true.
        final ScheduledFuture scheduledFuture = executor.schedule(new CheckWork(memberToken, true), restartDelay, TimeUnit.SECONDS);

        // A second Leave or Fail for the same member replaces the stored future and cancels the
        // earlier one.
        ScheduledFuture earlierFuture = scheduledFutureMap.put(memberToken, scheduledFuture);
        if (earlierFuture != null) {
            earlierFuture.cancel(false);
        }
    }

    public void memberFailed(Fail event) {
        final String memberToken = event.getConcerned().getName();
        if (excludeServerList.contains(memberToken))
            return;
        if (logger.isLoggable(JeusMessage_Session_Distributed._38105_LEVEL)) {
            logger.log(JeusMessage_Session_Distributed._38105_LEVEL, JeusMessage_Session_Distributed._38105, new String[]{gmsScope, memberToken});
        }
        if (logger.isLoggable(JeusMessage_Session_Distributed.FailOverDelayInfo_3501_LEVEL)) {
            logger.log(JeusMessage_Session_Distributed.FailOverDelayInfo_3501_LEVEL, JeusMessage_Session_Distributed.FailOverDelayInfo_3501, new String[]{gmsScope, String.valueOf(failOverDelay)});
        }

        // Same as memberLeft, but it waits failOverDelay and marks the check as a failure, so the
        // listener gets onSessionManagerLeftByFail.
        final ScheduledFuture scheduledFuture = executor.schedule(new CheckWork(memberToken, false), failOverDelay, TimeUnit.SECONDS);

        ScheduledFuture earlierFuture = scheduledFutureMap.put(memberToken, scheduledFuture);
        if (earlierFuture != null) {
            earlierFuture.cancel(false);
        }
    }

    /**
     * Unlike LoginManagerMessageListener, this drops messages from excluded senders before
     * parsing.
     */
    public void onMessage(UserMessage message) {

        final String sender = message.getConcerned().getName();
        if (excludeServerList.contains(sender)) {
            return;
        }

        String receiveMessage = new String(message.getMessage());

        if (receiveMessage.contains(SCF_MESSAGE_SEPARATOR)) {
            String[] msg = receiveMessage.split(SCF_MESSAGE_SEPARATOR);

            if (msg.length == 3) {
                activeEventListener.handleMessageFromSCF(msg[0], msg[1], msg[2]);
            }
        }
    }

    /**
     * A null member means the message goes to the whole component rather than one member.
     */
    public void sendMessage(String message) {
        sendMessage(null, message);

    }

    /**
     * Returns without sending when there is no context. Any Throwable from sending is printed, not
     * rethrown, so callers cannot tell whether delivery happened.
     */
    public void sendMessage(String member, String message) {
        if (scfContext == null) return;
        try {
            if (member == null) {
                scfContext.sendMessage(componentName, message.getBytes());

            } else {
                scfContext.sendMessage(componentName, member, message.getBytes());
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public void addExcludeServerName(String targetServer) {
        this.excludeServerList.add(targetServer);
    }

    /**
     * With true, only finished or cancelled futures are removed and pending ones are kept. With
     * false, every future is cancelled and the map is emptied. ConcurrentHashMap iterators allow
     * removal while events add entries concurrently.
     */
    public void cleanUpScheduledFutureList(boolean withOnlyCompleted) {
        Iterator<Map.Entry<String, ScheduledFuture>> itr = scheduledFutureMap.entrySet().iterator();

        while (itr.hasNext()) {
            Map.Entry<String, ScheduledFuture> entry = itr.next();

            if (withOnlyCompleted) {
                if (entry.getValue().isDone()) {
                    itr.remove();
                }
            } else {
                entry.getValue().cancel(false);
                itr.remove();
            }
        }
    }

    /**
     * False when there is no entry, or when the future has completed or been cancelled, since
     * isDone is true for both.
     */
    public boolean hasScheduledJob(String server) {
        ScheduledFuture future = scheduledFutureMap.get(server);

        return (future != null) && !future.isDone();
    }

    /**
     * Returns true at the first future that is not done.
     */
    public boolean hasAnyScheduledJob() {
        Iterator<Map.Entry<String, ScheduledFuture>> itr = scheduledFutureMap.entrySet().iterator();

        while (itr.hasNext()) {
            Map.Entry<String, ScheduledFuture> entry = itr.next();

            if (!entry.getValue().isDone()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes the entry without cancelling it, so a scheduled check still runs.
     */
    public void removeScheduledJob(String server) {
        scheduledFutureMap.remove(server);
    }

    /**
     * isSend picks the arrow direction, this server to member or member to this server; a null
     * isSend would fail on unboxing.
     */
    private void printLog(String member, String message, Boolean isSend) {
        logger.log("###############################################");
        if (isSend) {
            logger.log("### " + this.serverToken + " ===> " + member + " : " + message + "[" + scfContext + "]");
        } else {
            logger.log("### " + member + " ===> " + this.serverToken + " : " + message + "[" + scfContext + "]");
        }
        logger.log("###############################################");
    }

    /**
     * For example, makeSCFMessage(SCF_FIND_MESSAGE, "s", "t") gives "4097,s,t", the format
     * onMessage and LoginManagerMessageListener split.
     */
    public static String makeSCFMessage(String message, String scope, String target) {
        return message + SCF_MESSAGE_SEPARATOR + scope + SCF_MESSAGE_SEPARATOR + target;
    }

    /**
     * Delayed liveness check for one member, scheduled by memberLeft and memberFailed.
     */
    private class CheckWork implements Runnable {
        final String targetServer;
        final boolean normalTermination;

        CheckWork(String serverName, boolean normalTermination) {
            targetServer = serverName;
            this.normalTermination = normalTermination;
        }

        @Override
        public void run() {
            // If the member is alive again when this runs, it has come back and nothing is
            // reported.
            if (!scfContext.getCurrentAliveMemberNames().contains(targetServer)) {//the member did not come back within the delay
                if (logger.isLoggable(JeusMessage_Session_Distributed.DelayTimeoutExpired_3503_LEVEL))
                    logger.log(JeusMessage_Session_Distributed.DelayTimeoutExpired_3503_LEVEL, JeusMessage_Session_Distributed.DelayTimeoutExpired_3503, gmsScope);

                // normalTermination is true when the check came from memberLeft and false when it
                // came from memberFailed.
                if (normalTermination) {
                    activeEventListener.onSessionManagerLeftByStop(targetServer);
                } else {
                    activeEventListener.onSessionManagerLeftByFail(targetServer);
                }
            }
        }
    } //end of CheckWork class
}
