// Stand-in for the host platform (kd.bos): the message center: messages sent during the run are kept in
// memory and written to standard error.
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.workflow.engine.msg.info.MessageInfo;

public class MessageCenterServiceHelper {

    private static final List<MessageInfo> SENT = new ArrayList<>();

    /** Sends the messages; a message without receivers is refused. Gives back success and the count sent. */
    public static synchronized Map<String, Object> batchSendMessages(List<MessageInfo> messages) {
        int sent = 0;
        List<String> refused = new ArrayList<>();
        for (MessageInfo message : messages) {
            if (message.getUserIds() == null || message.getUserIds().isEmpty()) {
                refused.add(message.getTitle());
                continue;
            }
            SENT.add(message);
            System.err.println("[message] to " + message.getUserIds() + ": " + message.getTitle() + " - " + message.getContent());
            sent++;
        }
        Map<String, Object> result = new HashMap<>();
        result.put("success", refused.isEmpty());
        result.put("count", sent);
        if (!refused.isEmpty()) {
            result.put("message", "no receiver: " + refused);
        }
        return result;
    }

    /** The messages sent so far. */
    public static synchronized List<MessageInfo> getSentMessages() {
        return new ArrayList<>(SENT);
    }
}
