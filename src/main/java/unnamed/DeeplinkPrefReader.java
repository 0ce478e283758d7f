/*
 * Looks up a URL string under a per-index key in the private preferences file named by
 * WebTabFragment.TAG, and returns it or null from invoke().
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.norvenia.photolab.fragments.web_tab_fragment.WebTabFragment;

import kotlin.jvm.functions.Function0;

/**
 * Reads the stored deeplink for an index, optionally removing it after reading.
 */
public final class DeeplinkPrefReader implements Function0 {

    public final Context context;
    public final int index;
    public final boolean clearAfterRead;

    public DeeplinkPrefReader(Context context, int index, boolean clearAfterRead) {
        this.context = context;
        this.index = index;
        this.clearAfterRead = clearAfterRead;
    }

    @Override
    public final Object invoke() {
        // For example, index 3 gives the key deeplink_prefs_3, so each index has its own slot.
        String key = "deeplink_prefs_" + index;
        String tagName = WebTabFragment.TAG;
        SharedPreferences prefs = context.getSharedPreferences(tagName, Context.MODE_PRIVATE);
        String url = prefs.getString(key, null);
        // A missing value and an empty value both yield null, and an empty entry stays stored
        // because removal only happens on the non-empty path. commit() writes synchronously before
        // the value is returned.
        if (!TextUtils.isEmpty(url)) {
            if (clearAfterRead) {
                prefs.edit().remove(key).commit();
            }
        } else {
            url = null;
        }
        return url;
    }
}
