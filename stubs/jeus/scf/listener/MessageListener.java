package jeus.scf.listener;

import jeus.scf.event.UserMessage;

/**
 * Stands in for the host server's listener of user messages sent to one component of a group.
 * onMessage is called on the group dispatcher thread.
 */
public interface MessageListener extends SCFListener {
    /**
     * The component whose messages this listener receives.
     */
    String getComponentName();

    void onMessage(UserMessage message);
}
