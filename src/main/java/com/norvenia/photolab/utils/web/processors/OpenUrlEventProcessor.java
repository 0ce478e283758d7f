/*
 * Handles the openblank web action, which asks the app to open a URL taken from the page. It
 * decodes the url query parameter and logs a web_tab_openblank event with it. It then opens the
 * URL either through an external ACTION_VIEW intent or through UrlOpener. Invalid or missing URLs
 * are reported to the web callback, and every openblank URL is consumed.
 */
package com.norvenia.photolab.utils.web.processors;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.norvenia.analytics.vmanalytics.EventParams;
import com.norvenia.analytics.vmanalytics.VMAnalyticManager;
import com.norvenia.photolab.utils.ErrorLocalization;
import com.norvenia.photolab.utils.UrlOpener;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper;
import com.norvenia.photolab.utils.web.WebActionCallback;

import java.net.URLDecoder;

@SuppressWarnings("java:S110")
public class OpenUrlEventProcessor implements WebUrlActionProcessor {

    public final Context context;
    public final WebActionCallback callback;

    public OpenUrlEventProcessor(Context context, WebActionCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    @Override
    public final boolean shouldOverrideUrl(Uri url, String action) {
        if (!"openblank".equals(action)) {
            return false;
        }

        String sUrl = null;

        // The parameter is percent-decoded again as UTF-8, so %2F becomes / and a plus sign
        // becomes a space.
        String encodedUrl = url.getQueryParameter("url");
        if (!TextUtils.isEmpty(encodedUrl)) {
            try {
                sUrl = URLDecoder.decode(encodedUrl, Utils.utf8Charset);
            } catch (Throwable e) {
                e.printStackTrace();
                // A decode failure leaves sUrl null, which is then reported as an invalid URL.
                AnalyticsUtils.recordCrash(null, null, e);
            }
        }

        // browser=external forces an ACTION_VIEW intent; any other value, or none, keeps the
        // UrlOpener route.
        boolean external = "external".equals(url.getQueryParameter("browser"));

        VMAnalyticManager manager = AnalyticsWrapper.getManager(context);
        EventParams.Builder builder = EventParams.newEventParams();
        builder.putString("url", sUrl);
        // Logged before validation, so failed requests are counted too, with a null url.
        manager.sendEvent("web_tab_openblank", builder.build(), false);

        if (TextUtils.isEmpty(sUrl)) {
            callback.reportUriFailure(url, null, "Invalid url");
            return true;
        }

        try {
            Uri openUrl = Uri.parse(sUrl);
            // Links whose host is play.google.com always take the ACTION_VIEW path and also go
            // through Utils.setVendingPackageIfAvailable before starting.
            boolean googlePlay = "play.google.com".equals(openUrl.getHost());

            if (external || googlePlay) {
                Intent intent = new Intent(Intent.ACTION_VIEW, openUrl);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (googlePlay) {
                    Utils.setVendingPackageIfAvailable(context, intent);
                }
                context.startActivity(intent);
            } else {
                UrlOpener.openUrl(context, openUrl);
            }
        } catch (Throwable ex) {
            // Any failure to start or open, such as having no matching activity, is logged and
            // shown through ErrorLocalization; the action is still consumed.
            ErrorLocalization.logAndShowError(context, "openblank", ex);
            ex.printStackTrace();
        }

        return true;
    }
}
