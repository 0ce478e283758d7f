package com.norvenia.photolab.models;

import android.content.Context;
import android.text.TextUtils;

import com.norvenia.photolab.utils.analytics.AnalyticsDeviceInfo;

import java.util.List;
import java.util.Map;

/**
 * Config targeting rules: each key names a device parameter as analytics sends it (such as
 * "country", "lang", "app_version", "is_pro") and lists the values it may have. A value starting
 * with '!' excludes instead. All keys must match; no rules match every device.
 */
public class Rules {

    public static boolean match(Context context, Map<String, List<String>> rules) {
        if (rules == null || rules.isEmpty()) {
            return true;
        }
        Map<String, String> params = AnalyticsDeviceInfo.getInstance(context, null).toParamMap(context, false);
        for (Map.Entry<String, List<String>> rule : rules.entrySet()) {
            if (!matchValue(params.get(rule.getKey()), rule.getValue())) {
                return false;
            }
        }
        return true;
    }

    /**
     * An empty list allows anything. Otherwise the value must equal (ignoring case) one of the
     * listed values and none of the '!' ones; a list of only '!' values allows the rest.
     */
    static boolean matchValue(String value, List<String> allowed) {
        if (allowed == null || allowed.isEmpty()) {
            return true;
        }
        boolean hasPositive = false;
        boolean positiveMatch = false;
        for (String each : allowed) {
            if (TextUtils.isEmpty(each)) {
                continue;
            }
            if (each.charAt(0) == '!') {
                if (value != null && each.substring(1).equalsIgnoreCase(value)) {
                    return false;
                }
            } else {
                hasPositive = true;
                if (value != null && each.equalsIgnoreCase(value)) {
                    positiveMatch = true;
                }
            }
        }
        return !hasPositive || positiveMatch;
    }
}
