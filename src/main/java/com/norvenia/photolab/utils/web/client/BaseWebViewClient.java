/*
 * Base WebView client that sends link loads away from the WebView where it can, notifies
 * registered listeners when a page finishes, and recovers from a lost renderer. Each URL load goes
 * first to DeepLinksActivity.handleInternalLink, then to startViewIntent for non-network URIs, and
 * only then to the default WebViewClient behaviour. Subclasses supply the lifecycle owner used for
 * internal links and the analytics info. They also implement onWebError, which the error-wrapping
 * parent calls for load failures.
 */
package com.norvenia.photolab.utils.web.client;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.lifecycle.LifecycleOwner;

import com.informe.barbify.R;
import com.norvenia.analytics.vmanalytics.EventParams;
import com.norvenia.analytics.vmanalytics.VMAnalyticManager;
import com.norvenia.photolab.activities.deeplink.DeepLinksActivity;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper;
import com.norvenia.photolab.utils.web.WebActionUriParser;
import com.norvenia.stickers.utils.AnalyticsHelper;
import com.norvenia.stickers.utils.UtilsCommon;
import com.norvenia.stickers.utils.toast.ToastType;

import java.util.ArrayList;

public abstract class BaseWebViewClient extends ErrorWrapperWebViewClient {
    /**
     * Each listener is called in insertion order with the finished URL, after the default
     * onPageFinished has run.
     */
    public final ArrayList<OnPageFinishedListener> pageFinishedListeners = new ArrayList<>();
    public final Context context;

    public BaseWebViewClient(Context context) {
        // Passing false means error callbacks are also handed to the default WebViewClient
        // handling in the parent.
        super(false);
        this.context = context;
    }

    // Variant that skips the default WebViewClient error handling
    public BaseWebViewClient(Context context, int variant) {
        super(true);
        this.context = context;
    }

    public abstract WebActionUriParser.WebActionAnalyticsInfo getAnalyticsInfo();

    /**
     * Fetched anew on every URL load and passed to DeepLinksActivity.handleInternalLink.
     */
    public abstract LifecycleOwner getLifecycleOwner();

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        for (OnPageFinishedListener listener : pageFinishedListeners) {
            listener.onPageFinished(url);
        }
    }

    /**
     * Returns false for any URI that UtilsCommon.isNetworkUri accepts, so the WebView loads it
     * itself. Any other URL is handed to an external ACTION_VIEW activity, and true is returned
     * even when that start fails, so the WebView never tries to load it.
     */
    public static boolean startViewIntent(Context context, String url) {
        Uri uri = Utils.parseUriOrNull(url);
        if (UtilsCommon.isNetworkUri(uri)) {
            return false;
        }

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // NEW_TASK is needed because the context may be an application context rather than an
            // activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (ActivityNotFoundException activityNotFoundException) {
            // A missing handler app only shows an error toast, and other failures are reported to
            // analytics. Both cases still return true.
            activityNotFoundException.printStackTrace();
            Utils.showToast(context, R.string.error_activity_not_found, ToastType.ERROR);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            AnalyticsHelper.reportError(throwable);
        }
        return true;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // A null request or URL skips the first two handlers. The chain stops at the first handler
        // that returns true, so internal deep links win over external intents and only unhandled
        // URLs reach the default behaviour.
        Uri uri = request == null ? null : request.getUrl();
        String stringUrl = uri == null ? null : String.valueOf(uri);
        return (uri != null && DeepLinksActivity.handleInternalLink(context, getLifecycleOwner(), uri))
                || (stringUrl != null && startViewIntent(context, stringUrl))
                || super.shouldOverrideUrlLoading(view, request);
    }

    @Override
    @SuppressWarnings("deprecation")
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Legacy string overload for older platforms; it applies the same three-step order as the
        // request-based one.
        LifecycleOwner owner = getLifecycleOwner();
        Uri uri = Uri.parse(url);
        return DeepLinksActivity.handleInternalLink(context, owner, uri)
                || startViewIntent(context, url)
                || super.shouldOverrideUrlLoading(view, url);
    }

    @Override
    public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        Context context = view == null ? null : view.getContext();
        // The view's own context is preferred, and the client's stored context is the fallback for
        // analytics.
        Context applicationContext = context != null ? context : this.context;
        // Reporting is limited to Oreo and later, where RenderProcessGoneDetail.didCrash exists. A
        // null detail is reported as didCrash=false.
        if (UtilsCommon.isOreoOrHigher()) {
            boolean didCrash = detail != null && detail.didCrash();
            Log.w("WebView", "onRenderProcessGone didCrash=" + didCrash);
            // The simple class name of the view's context identifies the affected screen; it is
            // null when the view has no context.
            String screenName = context == null ? null : context.getClass().getSimpleName();
            VMAnalyticManager manager = AnalyticsWrapper.getManager(applicationContext);
            EventParams.Builder builder = EventParams.newEventParams();
            builder.putBoolean("didCrash", didCrash);
            builder.putString("screenName", screenName);
            // The loss is sent both as an analytics event and as a recorded exception, so it shows
            // up in both places.
            manager.sendEvent("webview_render_process_gone", builder.build(), false);
            AnalyticsUtils.recordCrash(applicationContext, null,
                    new IllegalStateException("onRenderProcessGone didCrash=" + didCrash));
        }

        // Returning true keeps the app process alive. The WebView whose renderer is gone can no
        // longer be used, so it is detached and destroyed here.
        if (view != null) {
            // Detaching first means the destroyed view no longer sits in the view hierarchy.
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            view.destroy();
        }
        return true;
    }

    /**
     * Callback for page-finish notifications; register it by adding to pageFinishedListeners.
     */
    public interface OnPageFinishedListener {
        void onPageFinished(String url);
    }
}
