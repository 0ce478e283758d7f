package unnamed;

import com.norvenia.analytics.vmanalytics.EventParams;

/**
 * Starts an event parameter builder with two key/value pairs already put.
 */
public final class EventParamsUtils {

    private EventParamsUtils() {
    }

    public static EventParams.Builder newEventParams(String key1, String value1, String key2, String value2) {
        EventParams.Builder builder = EventParams.builder();
        builder.putString(key1, value1);
        builder.putString(key2, value2);
        return builder;
    }
}
