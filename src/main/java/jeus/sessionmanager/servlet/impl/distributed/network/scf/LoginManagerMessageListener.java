/*
 * Receives SCF user messages for the component name it was built with. It decodes the text form
 * "message,scope,target" and forwards the three parts to the active event listener. Messages with
 * no separator, or that do not split into exactly three parts, are dropped without notice.
 */
package jeus.sessionmanager.servlet.impl.distributed.network.scf;

import jeus.scf.event.UserMessage;
import jeus.scf.listener.MessageListener;

public class LoginManagerMessageListener implements MessageListener {
    private String componentName;
    private SessionSCFActiveEventListener activeEventListener;

    public LoginManagerMessageListener(String componentName, SessionSCFActiveEventListener listener) {
        this.componentName = componentName;
        this.activeEventListener = listener;
    }

    public String getComponentName() {
        return this.componentName;
    }

    public void onMessage(UserMessage message) {
        // Decoded with the platform default charset, the same one String.getBytes uses in
        // SessionSCFService.sendMessage.
        String receiveMessage = new String(message.getMessage());

        if (receiveMessage.contains(SessionSCFService.SCF_MESSAGE_SEPARATOR)) {
            String[] msg = receiveMessage.split(SessionSCFService.SCF_MESSAGE_SEPARATOR);

            // For example, "4097,scopeA,server1" splits into three parts and is forwarded. A part
            // that contains a comma gives more pieces, and split drops trailing empty strings, so
            // "a,b," gives two; both cases are ignored.
            if (msg.length == 3) {
                activeEventListener.handleMessageFromSCF(msg[0], msg[1], msg[2]);
            }
        }
    }
}
