package jeus.sessionmanager.servlet.impl.distributed.network.scf;

/**
 * Receives the membership events of a session cluster after SessionSCFService has filtered and
 * delayed them, and the user messages sent through the cluster.
 */
public interface SessionSCFActiveEventListener {
    public void onSessionManagerReady(String memberName);

    public void onSessionManagerReconnect(String memberName);

    /**
     * The member left normally and did not come back within the restart delay.
     */
    public void onSessionManagerLeftByStop(String memberName);

    /**
     * The member failed and did not come back within the fail-over delay.
     */
    public void onSessionManagerLeftByFail(String memberName);

    /**
     * @param message the code: find, remove or remove-for-logout
     */
    public void handleMessageFromSCF(String message, String memberName, String uid);
}
