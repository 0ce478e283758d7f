/*
 * Forwards analytics events raised by a web page to the native analytics manager. For the
 * nativeAnalyticsEvent action it reads an event value, six optional value parameters and a data
 * parameter from the URL. It sends them under an event name built from the name given at
 * construction, not from the URL. The action is consumed even when the event parameter is empty,
 * in which case only an error is logged.
 */
package com.norvenia.photolab.utils.web.processors;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.norvenia.analytics.vmanalytics.EventParams;
import com.norvenia.analytics.vmanalytics.VMAnalyticManager;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper;
import com.norvenia.stickers.utils.UtilsCommon;

@SuppressWarnings("java:S110")
public class NativeAnalyticsEventProcessor implements WebUrlActionProcessor {
    public static final String TAG = UtilsCommon.getTag("NativeAnalyticsEventProcessor");

    public final Context context;
    /**
     * Source of the sent event name: it is lowercased, passed through sanitizeLegacyId and
     * prefixed with web_event_.
     */
    public final String eventName;

    public NativeAnalyticsEventProcessor(Context context, String eventName) {
        this.context = context;
        this.eventName = eventName;
    }

    @Override
    public final boolean shouldOverrideUrl(Uri uri, String action) {
        if (!"nativeAnalyticsEvent".equals(action)) {
            return false;
        }
        String event = uri.getQueryParameter("event");
        // Returning true still stops the WebView from loading the action URL.
        if (TextUtils.isEmpty(event)) {
            String message = "Empty event, uri: " + uri;
            Log.e(TAG, message);
            return true;
        }
        // Absent parameters come back as null and are put into the event as null values.
        String value1 = uri.getQueryParameter("value1");
        String value2 = uri.getQueryParameter("value2");
        String value3 = uri.getQueryParameter("value3");
        String value4 = uri.getQueryParameter("value4");
        String value5 = uri.getQueryParameter("value5");
        String value6 = uri.getQueryParameter("value6");
        String data = uri.getQueryParameter("data");

        VMAnalyticManager manager = AnalyticsWrapper.getManager(context);
        // For eventName Gallery this starts from gallery, so the sent name is web_event_ followed
        // by the sanitized id.
        String name = "web_event_" + AnalyticsEvent.sanitizeLegacyId(this.eventName.toLowerCase());
        EventParams.Builder builder = EventParams.newEventParams();
        // The page's event value goes under e_value, while the event name stays fixed per
        // instance.
        builder.putString("e_value", event);
        builder.putString("value1", value1);
        builder.putString("value2", value2);
        builder.putString("value3", value3);
        builder.putString("value4", value4);
        builder.putString("value5", value5);
        builder.putString("value6", value6);
        builder.putString("data", data);
        manager.sendEvent(name, builder.build(), false);
        return true;
    }
}
