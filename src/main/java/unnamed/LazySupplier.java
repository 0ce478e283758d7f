/*
 * A Kotlin Function0 whose type selects what invoke computes from value: type 0 reports whether a
 * File exists, and any other type reads a stored device id hash from a Context's private
 * "FBAdPrefs" shared preferences.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;

import com.facebook.ads.AdSettings;

import java.io.File;

import kotlin.jvm.functions.Function0;

public final class LazySupplier implements Function0 {
    public final int type;
    public final Object value;

    public LazySupplier(Object value, int type) {
        this.type = type;
        this.value = value;
    }

    @Override
    public final Object invoke() {
        Object obj = this.value;
        switch (this.type) {
            case 0:
                return Boolean.valueOf(((File) obj).exists());
            default:
                Context context = (Context) obj;
                String deviceIdHash = null;
                try {
                    AdSettings.isTestMode(context);
                    String stored = context.getSharedPreferences("FBAdPrefs", Context.MODE_PRIVATE).getString("deviceIdHash", null);
                    // An empty or missing stored string leaves the result null.
                    if (!TextUtils.isEmpty(stored)) {
                        deviceIdHash = stored;
                    }
                } catch (Throwable th) {
                    th.printStackTrace();
                }
                return deviceIdHash;
        }
    }
}
