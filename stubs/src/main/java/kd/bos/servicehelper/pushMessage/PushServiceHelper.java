// Stand-in of the Kingdee Cosmic platform: pushes page actions to users' browsers over websocket (kept in a log).
package kd.bos.servicehelper.pushMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PushServiceHelper {
    private static final List<String> SENT = Collections.synchronizedList(new ArrayList<>());

    private PushServiceHelper() {
    }

    /**
     * This stub only records the action in SENT, unlike the platform, which pushes it to the
     * users' browsers.
     */
    public static void sendWebSocketAction(String action, Object param, List<String> userIds) {
        SENT.add(action + " -> " + userIds + ": " + param);
    }
}
