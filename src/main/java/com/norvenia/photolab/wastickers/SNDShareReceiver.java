/*
 * Logs a sticker_shared analytics event when a share target is chosen, recording the composition
 * id and the chosen app's provider name, or its package name when no provider name is found.
 */
package com.norvenia.photolab.wastickers;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.norvenia.analytics.vmanalytics.EventParams;
import com.norvenia.analytics.vmanalytics.VMAnalyticManager;
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper;
import com.norvenia.photolab.utils.share.ShareUtils;

public class SNDShareReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        try {
            ComponentName name = intent.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT);
            // Defaults to -1 when the intent carries no combo id.
            int comboId = intent.getIntExtra("combo_id", -1);
            String packageName = name.getPackageName();
            String provider = ShareUtils.Companion.getProviderName(packageName);

            VMAnalyticManager manager = AnalyticsWrapper.getManager(context);
            EventParams.Builder builder = EventParams.newBuilder();
            builder.putInt(comboId, "compositionId");
            builder.putString("provider", !TextUtils.isEmpty(provider) ? provider : packageName);
            manager.sendEvent("sticker_shared", builder.getParams(), false);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

}
