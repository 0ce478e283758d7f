package com.norvenia.photolab.fragments;

import android.content.Context;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LifecycleOwner;

import com.norvenia.analytics.vmanalytics.EventParams;
import com.norvenia.analytics.vmanalytics.VMAnalyticManager;
import com.norvenia.photolab.exceptions.HttpException;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper;
import com.norvenia.photolab.utils.web.WebActionUriParser;
import com.norvenia.photolab.utils.web.client.BaseWebViewClient;
import com.norvenia.photolab.utils.web.processors.GetWebviewVersionProcessor;
import com.norvenia.photolab.utils.web.processors.WebActionProcessor;
import com.norvenia.stickers.utils.UtilsCommon;

import unnamed.CameraPreviewHelper;

/**
 * Web client for the tutorial page. It serves only the webview-version action processor, turns
 * load errors into a dismiss, and asks the page for its content size after each load.
 */
class PhotoChooserWebTutorialDialogFragment$1 extends BaseWebViewClient {
    public final PhotoChooserWebTutorialDialogFragment fragment;
    public final Context context;
    public final GetWebviewVersionProcessor versionProcessor;
    public final WebActionUriParser.WebActionAnalyticsInfo analyticsInfo;

    /**
     * The first context goes to the base client. The second is kept for the processor, analytics
     * and crash reports.
     */
    public PhotoChooserWebTutorialDialogFragment$1(PhotoChooserWebTutorialDialogFragment fragment, Context context, Context context2) {
        super(context);
        this.fragment = fragment;
        this.context = context2;
        versionProcessor = new GetWebviewVersionProcessor(context2);
        analyticsInfo = new WebActionUriParser.WebActionAnalyticsInfo(context2, "PhotoChooserWebTutorial", null);
    }

    @NonNull
    @Override
    public final WebActionProcessor getProcessor() {
        return versionProcessor;
    }

    @Override
    public final void onWebError(Integer statusCode, String url, String description, boolean isHttpError) {

        PhotoChooserWebTutorialDialogFragment fragment = this.fragment;

        FragmentActivity aActivity = fragment.getActivity();

        // The error is recorded even when the fragment is already dead. The analytics event and
        // dismiss happen only while it is alive.
        HttpException e = new HttpException(statusCode, CameraPreviewHelper.concat(description, ", url: ", url), description);
        e.printStackTrace();
        AnalyticsUtils.recordCrash(aActivity, null, e);

        if (UtilsCommon.isDead(fragment)) {
            return;
        }

        String templateLegacyId = fragment.templateLegacyId;
        VMAnalyticManager manager = AnalyticsWrapper.getAnalyticManager(aActivity);
        EventParams.Builder builder = EventParams.newBuilder();
        builder.putString("tutorialName", "template_hint");
        builder.putString("screenName", AnalyticsUtils.getScreenName(aActivity));
        builder.putInteger(statusCode, "statusCode");
        builder.putString("errorDescription", description);
        builder.putString("templateLegacyId", AnalyticsEvent.formatLegacyId(templateLegacyId));
        manager.sendEvent("tutorial_error", builder.params, false);
        // A page that failed to load is never left on screen.
        fragment.dismissAllowingStateLoss();
    }

    @Nullable
    @Override
    public final WebActionUriParser.WebActionAnalyticsInfo getAnalyticsInfo() {
        return analyticsInfo;
    }

    @Override
    public final LifecycleOwner getLifecycleOwner() {
        return fragment;
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        try {
            // Runs after every finished page, so the last valid size reply wins. Script errors are
            // recorded and leave the dialog at its current size.
            Utils.evaluateJs(view, "getContentSizeDp()", new PhotoChooserWebTutorialDialogFragment$1$1(this, url));
        } catch (Throwable e) {
            AnalyticsUtils.recordCrash(fragment.getContext(), null, e);
            e.printStackTrace();
        }
    }
}
