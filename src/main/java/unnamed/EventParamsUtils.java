package unnamed;

import com.norvenia.analytics.vmanalytics.EventParams;

/**
 * Builds the event parameters that most analytics events start from: two string pairs.
 */
public final class EventParamsUtils {

    private EventParamsUtils() {
    }

    /**
     * A new builder holding key1 = value1 and key2 = value2, for further puts.
     */
    public static EventParams.Builder newEventParams(String key1, String value1, String key2, String value2) {
        EventParams.Builder builder = EventParams.builder();
        builder.put(key1, value1);
        builder.put(key2, value2);
        return builder;
    }
}
