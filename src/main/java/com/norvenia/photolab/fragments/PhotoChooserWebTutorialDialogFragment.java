/*
 * Shows a template's web tutorial in a dialog at most until the user opts out. show() resolves the
 * tutorial URL, needs a connection, and checks a per-URL preference flag before adding the
 * fragment. onCreateDialog loads the page with device parameters into a WebView. The WebView's
 * client then asks the page for its content size through JavaScript. A one-shot layout listener
 * records the view's measured size. applyWebViewSize needs both sizes, so whichever arrives second
 * shrinks the WebView. Tapping "Got it" with the checkbox ticked stores false under the same key
 * that show() reads, which suppresses later non-forced shows.
 */
package com.norvenia.photolab.fragments;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.LifecycleOwner;

import com.evernote.android.state.State;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.informe.barbify.R;
import com.norvenia.analytics.vmanalytics.EventParams;
import com.norvenia.analytics.vmanalytics.VMAnalyticManager;
import com.norvenia.photolab.controls.webview.WebViewEx;
import com.norvenia.photolab.exceptions.HttpException;
import com.norvenia.photolab.models.Banner;
import com.norvenia.photolab.models.CompositionModel;
import com.norvenia.photolab.models.CompositionStep;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.utils.CompatibilityHelper;
import com.norvenia.photolab.utils.PermissionHelper;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsDeviceInfo;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper;
import com.norvenia.photolab.utils.web.WebActionUriParser;
import com.norvenia.photolab.utils.web.client.BaseWebViewClient;
import com.norvenia.photolab.utils.web.processors.GetWebviewVersionProcessor;
import com.norvenia.photolab.utils.web.processors.WebActionProcessor;
import com.norvenia.stickers.models.Size;
import com.norvenia.stickers.utils.UtilsCommon;
import com.norvenia.stickers.utils.toast.ToastType;

import unnamed.CameraPreviewHelper;
import unnamed.ToolbarDismissListener;

public class PhotoChooserWebTutorialDialogFragment extends BaseDialogFragment {

    public static final String TAG = UtilsCommon.getTag("PhotoChooserWebTutorialDialogFragment");

    /**
     * Tracks the "don't show again" checkbox and survives recreation through the generated state
     * saver. It is read when "Got it" is tapped and when analytics are logged.
     */
    @State
    protected boolean mDontShowAgain;

    /**
     * Set only by show() and never written to saved state, so a fragment rebuilt by the system has
     * no listener.
     */
    @Nullable
    public DialogInterface.OnDismissListener dismissListener;
    public View rootView;
    public WebViewEx webView;
    @Nullable
    public BaseWebViewClient webViewClient;
    public String templateLegacyId;
    /**
     * Filled by the layout listener in onCreateDialog, while contentSize is filled by the
     * JavaScript size callback; resizing waits until both are non-null.
     */
    public Size viewSize = null;
    public Size contentSize = null;

    /**
     * For a composition, returns the first non-null step whose tutorialInCombo flag is set and
     * whose tutorial is non-empty, or null if no step qualifies. Any other template returns its
     * own tutorial field unchecked, which may be empty. templateModel must not be null, because
     * the else branch reads its field.
     */
    @Nullable
    public static String getTutorialUrl(TemplateModel templateModel) {
        if (templateModel instanceof CompositionModel) {
            for (CompositionStep step : ((CompositionModel) templateModel).templateModels) {
                if (step != null && step.flags.tutorialInCombo && !TextUtils.isEmpty(step.tutorial)) {
                    return step.tutorial;
                }
            }
        } else {
            return templateModel.tutorial;
        }

        return null;
    }

    /**
     * Returns true only when a fragment was actually added. forceShow skips the preference and
     * duplicate checks but still requires a connection. Offline, or with no URL, nothing is shown.
     * An example: online, forceShow false and a fragment already tagged TAG leaves needShow false,
     * so it returns false with no toast.
     */
    public static boolean show(FragmentActivity activity, @NonNull TemplateModel templateModel, @Nullable ToolbarDismissListener dismissListener, boolean forceShow) {
        String url = getTutorialUrl(templateModel);
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        boolean needShow = false;
        if (UtilsCommon.isOnline(activity)) {
            needShow = forceShow;
            // The duplicate-tag check applies only on the non-forced path, so a forced call can
            // stack a second dialog.
            if (!forceShow && activity.getSupportFragmentManager().findFragmentByTag(TAG) == null) {
                SharedPreferences prefs = activity.getSharedPreferences(PermissionHelper.preferencesName, Context.MODE_PRIVATE);
                // Preference key: hash of the tutorial url, or its hashCode as a fallback
                String key = null;
                try {
                    key = Utils.md5(url);
                } catch (Throwable e) {
                    e.printStackTrace();
                    AnalyticsUtils.recordCrash(activity, null, e);
                }
                // Covers both an md5 failure, already recorded as a crash, and an empty digest, so
                // a key is always produced.
                if (TextUtils.isEmpty(key)) {
                    key = String.valueOf(url.hashCode());
                }
                // A missing key defaults to true, so a tutorial is shown until "Got it" stores
                // false for it.
                needShow = prefs.getBoolean(key, true);
            }
        }
        if (needShow) {
            PhotoChooserWebTutorialDialogFragment fragment = new PhotoChooserWebTutorialDialogFragment();
            fragment.dismissListener = dismissListener;
            // The url and template id are passed as arguments so onCreateDialog can read them back
            // after recreation.
            Bundle args = CameraPreviewHelper.createBundle("url", url);
            args.putString("template_legacy_id", templateModel.legacyId);
            fragment.setArguments(args);
            AnalyticsEvent.logTutorialShown(activity, "template_hint", templateModel.legacyId);
            FragmentManager fm = activity.getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(fragment, TAG);
            // Allows the call after the activity saved its state, at the cost that the add may be
            // lost then.
            ft.commitAllowingStateLoss();
            return true;
        } else if (forceShow) {
            Utils.showToast(activity, R.string.no_connection, ToastType.MESSAGE);
        }

        return false;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        FragmentActivity activity = getActivity();
        AnalyticsEvent.logButtonTapped(activity,
                "template_hint_ok",
                AnalyticsUtils.getScreenName(activity),
                templateLegacyId,
                mDontShowAgain ? "1" : "0",
                "back", null, null);
    }

    @SuppressLint({"InflateParams"})
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Context context = requireContext();
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(
                context, R.style.Theme_Photo_Styled_Dialog_MinWidth);

        try {
            Bundle args = getArguments();
            // Missing arguments cause a NullPointerException here, which the surrounding catch
            // handles like any other failure.
            final String url = args.getString("url");

            if (!URLUtil.isValidUrl(url)) {
                throw new IllegalArgumentException("Invalid url: " + url);
            }

            Uri uri = Uri.parse(url);

            // Only URLs that carry a non-empty placement parameter go through
            // Banner.testProdDevLink.
            if (!TextUtils.isEmpty(uri.getQueryParameter("placement"))) {
                uri = Banner.testProdDevLink(context, uri);
            }

            AnalyticsDeviceInfo aDeviceInfo = AnalyticsDeviceInfo.getInstance(context, null);

            Uri.Builder uriBuilder = uri.buildUpon();
            // Device parameters are appended only to pageUrl. The preference key is still derived
            // from the unmodified url, so it stays the same across devices and sessions.
            aDeviceInfo.appendParams(context, uriBuilder);

            String pageUrl = uriBuilder.build().toString();

            templateLegacyId = args.getString("template_legacy_id");

            LayoutInflater inflater = LayoutInflater.from(context);
            rootView = inflater.inflate(R.layout.photo_chooser_web_tutorial, null, false);

            final Point realSize = UtilsCommon.getRealScreenSize(context);
            // This is a provisional size until applyWebViewSize shrinks it. For example, a
            // 1080x2340 screen gives minimums of 972x2106.
            rootView.setMinimumWidth((int) (realSize.x * 0.9f));
            rootView.setMinimumHeight((int) (realSize.y * 0.9f));

            final WebViewEx web = webView = rootView.findViewById(R.id.web_view);

            // A client left over from an earlier dialog on this fragment instance is reused rather
            // than replaced.
            if (webViewClient == null) {
                webViewClient = new TutorialWebViewClient(this, context, context);
            }

            web.setWebViewClient(webViewClient);

            // Registers the page's JavaScript bridge against the same client that handles
            // navigation, so page actions reach its processor.
            WebActionUriParser.Companion.registerJsInterface(web, webViewClient);

            WebSettings webSettings = web.getSettings();

            Utils.configureWebSettings(webSettings);
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

            final ViewTreeObserver vto = web.getViewTreeObserver();
            if (vto != null) {
                // Runs once: it records the WebView's laid-out size, tries to resize, then
                // unregisters itself.
                vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        viewSize = new Size(web.getWidth(), web.getHeight());
                        applyWebViewSize(PhotoChooserWebTutorialDialogFragment.this);
                        CompatibilityHelper.removeLayoutListener(web, vto, this);
                    }
                });
            }

            // Loading starts only after the client and the layout listener are attached, so the
            // page-finished size request and the view size both reach this fragment.
            web.loadUrl(pageUrl);

            rootView.findViewById(R.id.web_tutorial_got_it).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (UtilsCommon.isDead(PhotoChooserWebTutorialDialogFragment.this)) {
                        return;
                    }
                    // Only a ticked checkbox persists the opt-out. The key is built exactly as in
                    // show() so that both places read and write the same entry.
                    if (mDontShowAgain) {
                        Context context = getContext();
                        SharedPreferences.Editor editor = context.getSharedPreferences(PermissionHelper.preferencesName, Context.MODE_PRIVATE).edit();
                        // Preference key: hash of the tutorial url, or its hashCode as a fallback
                        String key = null;
                        try {
                            key = Utils.md5(url);
                        } catch (Throwable e) {
                            e.printStackTrace();
                            AnalyticsUtils.recordCrash(context, null, e);
                        }
                        if (TextUtils.isEmpty(key)) {
                            key = String.valueOf(url.hashCode());
                        }
                        editor.putBoolean(key, false).apply();
                    }
                    FragmentActivity activity = getActivity();
                    AnalyticsEvent.logButtonTapped(activity,
                            "template_hint_ok",
                            AnalyticsUtils.getScreenName(activity),
                            templateLegacyId,
                            mDontShowAgain ? "1" : "0",
                            "got_it", null, null);
                    // Dismissing allows state loss so the click still works if the activity
                    // already saved its state.
                    dismissAllowingStateLoss();
                }
            });

            CheckBox cb = (CheckBox) rootView.findViewById(R.id.web_tutorial_dont_show);
            cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Ignores events once the fragment is dead, so a late callback cannot change
                    // the saved flag.
                    if (UtilsCommon.isDead(PhotoChooserWebTutorialDialogFragment.this)) {
                        return;
                    }
                    mDontShowAgain = isChecked;
                }
            });

            Dialog dialog = builder.setOnKeyListener(new OnAnalyticsBackKeyListener(this))
                    .setView(rootView).create();
            // Outside taps are ignored, but the back key still cancels and reaches onCancel.
            dialog.setCanceledOnTouchOutside(false);
            return dialog;
        } catch (Throwable e) {
            e.printStackTrace();
            AnalyticsUtils.recordCrash(context, null, e);
        }

        // Reached only when building the dialog threw.
        dismissAllowingStateLoss();
        return builder.create();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // webView is still null if onCreateDialog failed before finding it.
        if(webView != null) {
            webView.safeDestroy();
        }
    }

    /**
     * Sets each dimension to the smaller of the page content and the measured view. It returns
     * without change until both sizes and both views exist, which is why both the layout listener
     * and the JavaScript callback call it. For example, content 900x1500 px in a 972x2106 view
     * gives 900x1500. The root's minimum size is lowered to match, since otherwise the 90% minimum
     * from onCreateDialog would keep the dialog large.
     */
    public static void applyWebViewSize(PhotoChooserWebTutorialDialogFragment fragment) {
        if (fragment.contentSize == null
                || fragment.viewSize == null
                || fragment.rootView == null
                || fragment.webView == null) {
            return;
        }
        ViewGroup.LayoutParams llp = fragment.webView.getLayoutParams();
        // Skips resizing when the WebView has no layout params yet.
        if (llp == null) {
            return;
        }

        int width = Math.min(fragment.contentSize.getWidth(), fragment.viewSize.getWidth());
        int height = Math.min(fragment.contentSize.getHeight(), fragment.viewSize.getHeight());

        llp.width = width;
        llp.height = height;
        fragment.webView.setLayoutParams(llp);

        fragment.rootView.setMinimumWidth(width);
        fragment.rootView.setMinimumHeight(height);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Forwards to the listener passed to show(), for both cancel and "Got it".
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
    }

    /**
     * Connects the WebView to this fragment. It supplies the version processor and analytics info,
     * reports load errors by closing the dialog, and requests the content size once the page
     * finishes.
     */
    static final class TutorialWebViewClient extends BaseWebViewClient {
        public final PhotoChooserWebTutorialDialogFragment fragment;
        public final Context context;
        public final GetWebviewVersionProcessor versionProcessor;
        public final WebActionUriParser.WebActionAnalyticsInfo analyticsInfo;

        /**
         * The first context goes to the base client, while the second is kept for the processor,
         * the analytics info and crash reports; onCreateDialog passes the same context for both.
         */
        public TutorialWebViewClient(PhotoChooserWebTutorialDialogFragment fragment, Context context, Context context2) {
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
                // The page's getContentSizeDp() result is delivered asynchronously to
                // ContentSizeCallback. A failure to start the evaluation is recorded here instead.
                Utils.evaluateJs(view, "getContentSizeDp()", new ContentSizeCallback(this, url));
            } catch (Throwable e) {
                AnalyticsUtils.recordCrash(fragment.getContext(), null, e);
                e.printStackTrace();
            }
        }

        static final class ContentSizeCallback implements ValueCallback<String> {
            public final TutorialWebViewClient outer;
            public final String url;

            public ContentSizeCallback(TutorialWebViewClient outer, String s) {
                this.outer = outer;
                this.url = s;
            }

            @Override
            public final void onReceiveValue(String str) {
                String result;
                String url = this.url;
                TutorialWebViewClient webViewClient = outer;
                try {
                    if (str != null) {
                        result = str.trim();
                    } else {
                        result = null;
                    }
                    if (result != null
                            && result.length() >= 5
                            && result.charAt(0) == '['
                            && result.charAt(result.length() - 1) == ']') {

                        int pos = result.indexOf(',');
                        if (pos >= 0) {
                            int w = Integer.parseInt(result.substring(1, pos));
                            // Both numbers must be plain integers with no spaces, or parseInt
                            // throws into the catch.
                            int h = Integer.parseInt(result.substring(pos + 1, result.length() - 1));

                            if (w <= 0 || h <= 0) {
                                throw new IllegalStateException("Invalid size, getContentSizeDp() return " + result + ", url: " + url);
                            }

                            PhotoChooserWebTutorialDialogFragment fragment = webViewClient.fragment;
                            fragment.contentSize = new Size(UtilsCommon.dpToPx(w), UtilsCommon.dpToPx(h));
                            PhotoChooserWebTutorialDialogFragment.applyWebViewSize(webViewClient.fragment);
                            return;
                        }
                    }

                    // Any other shape ends here. The catch logs it and leaves contentSize null, so
                    // the WebView keeps its provisional size.
                    throw new IllegalStateException("getContentSizeDp() return " + result + ", url: " + url);
                } catch (Throwable e) {
                    Log.e(PhotoChooserWebTutorialDialogFragment.TAG, "", e);
                    AnalyticsUtils.recordCrash(webViewClient.context, null, e);
                }
            }
        }
    }
}
