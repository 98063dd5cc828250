package stubserver;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A push the server would send through FCM to one device token: kept by the push stand-in and
 * printed on System.out, never delivered. Either data (the FCM data map, all values Strings, as
 * the app's MyFirebaseMessagingService reads it) or notification (a notification body) is set.
 */
public final class Push {

    public final String deviceToken;
    /** The FCM data map ("type", "data", "badge" ...), or null for a notification push. */
    public final Map<String, String> data;
    /** The notification body, or null for a data push. */
    public final String notification;

    Push(String deviceToken, Map<String, String> data, String notification) {
        this.deviceToken = deviceToken;
        this.data = data == null ? null : Collections.unmodifiableMap(new LinkedHashMap<>(data));
        this.notification = notification;
    }

    /** The "type" of a data push (MESSAGE, CALLING, OFFLINE_CALLING), or null. */
    public String type() {
        return data == null ? null : data.get("type");
    }

    @Override
    public String toString() {
        return "PUSH to " + deviceToken + " | " + (data != null ? data : "notification: " + notification);
    }
}
