/*
 * Supports saving and sharing a processed result: a pulse animation for the watermark sticker, two
 * dialogs that offer removing the watermark by going pro or by watching a rewarded video,
 * analytics for save-and-share actions, post-download handling, and building share file names,
 * cache copies and send intents. The watermark dialogs reach their host activity only through
 * WatermarkClient. Each dialog keeps a dismiss reason that onDismiss logs once and then clears.
 * Declining the go-pro dialog opens the video dialog only when a video ad is already loaded.
 * handlePostDownload starts the download first and then picks at most one follow-up: a resubscribe
 * popup, an interstitial ad or a go-pro banner.
 */
package com.norvenia.photolab.utils.share;

import android.animation.Animator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.animation.DecelerateInterpolator;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.informe.barbify.R;
import com.norvenia.photolab.activities.BaseActivity;
import com.norvenia.photolab.ads.Ad;
import com.norvenia.photolab.ads.AdPreloadManager;
import com.norvenia.photolab.ads.interstitial.AdMobInterstitialAd;
import com.norvenia.photolab.ads.interstitial.InterstitialAd;
import com.norvenia.photolab.doll.DollActivity;
import com.norvenia.photolab.events.ProcessingResultEvent;
import com.norvenia.photolab.fragments.BaseDialogFragment;
import com.norvenia.photolab.fragments.ResubscribeDialogFragment;
import com.norvenia.photolab.inapp.BillingWrapper;
import com.norvenia.photolab.models.AppShareItem;
import com.norvenia.photolab.models.Banner;
import com.norvenia.photolab.models.CompositionModel;
import com.norvenia.photolab.models.ConstructorModel;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.models.config.LocalizedString;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.models.neuroport.NeuroPortraitHelper;
import com.norvenia.photolab.services.download.DownloadInputData;
import com.norvenia.photolab.services.download.DownloadUniqueId;
import com.norvenia.photolab.services.download.DownloadViewModel;
import com.norvenia.photolab.utils.AdHelper;
import com.norvenia.photolab.utils.KtUtils;
import com.norvenia.photolab.utils.MediaStoreHelper;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.VideoAdsClient;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.stickers.controls.CollageView;
import com.norvenia.stickers.controls.WatermarkStickerDrawable;
import com.norvenia.stickers.utils.FileExtension;
import com.norvenia.stickers.utils.SimpleAnimatorListener;
import com.norvenia.stickers.utils.UtilsCommon;

import java.io.File;

import unnamed.TaskSupplier;
import unnamed.MultiCallback2;

public class ShareActivityHelper {
    public static final String TAG = UtilsCommon.getTag(ShareActivityHelper.class.getSimpleName());

    // Watermark
    public static final int ZERO = 0;

    /**
     * Shrinks the watermark from 1 to 0.95 and back over 600 ms, on an animator run by the collage
     * view. A null view makes this a no-op. The drawable is not null-checked, so it must be
     * non-null whenever a view is passed.
     */
    public static void animateStickerPulse(CollageView collageView, final WatermarkStickerDrawable watermarkDrawable) {
        if (collageView == null) return;

        // The values holder is named "scale" so that the update listener can read the current
        // value back by that same name.
        final ValueAnimator pulseAnimator = ValueAnimator.ofPropertyValuesHolder(
                PropertyValuesHolder.ofFloat("scale", 1f, 0.95f, 1f));
        pulseAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                final float scaleValue = (float) animation.getAnimatedValue("scale");
                watermarkDrawable.scale = scaleValue;
                // The drawable is refit after every scale change so that its bounds follow the new
                // scale on each animation frame.
                watermarkDrawable.fitToAspect(false);
            }
        });
        pulseAnimator.addListener(new SimpleAnimatorListener() {
            @Override
            public void onAnimationCancel(Animator animation) {
                // On cancel the scale goes back to 1, so a pulse cut off midway, for example at
                // 0.97, does not leave the watermark shrunk.
                watermarkDrawable.scale = 1;
                watermarkDrawable.fitToAspect(false);
            }
        });
        pulseAnimator.setInterpolator(new DecelerateInterpolator());
        pulseAnimator.setDuration(600);
        collageView.runAnimator(pulseAnimator);

    }

    /**
     * Remembers whether the user has tapped the watermark to remove it.
     */
    public static void setWatermarkTapped(boolean tapped, Context context) {
        // Stores the flag under "watermark_tapped" in the private "share" preferences. apply()
        // writes asynchronously, so this returns before the value reaches disk.
        context.getSharedPreferences("share", Context.MODE_PRIVATE).edit()
                .putBoolean("watermark_tapped", tapped).apply();
    }

    @SuppressWarnings("ConstantConditions")
    public static void logWatermarkPopupDone(Activity activity, boolean isGoPro, String how) {
        // Logs only when the activity implements WatermarkClient; any other activity sends
        // nothing.
        if (activity instanceof WatermarkClient) {
            WatermarkClient client = (WatermarkClient) activity;
            String legacyId = client.getLegacyId();
            // The ad counts as loaded only when a video ads client exists and reports a loaded ad.
            // A null client gives false.
            boolean isLoaded = client.getVideoAdsClient() != null && client.getVideoAdsClient().isAdLoaded();
            String resultUrl = client.getResultUrl();
            AnalyticsEvent.logWatermarkPopupDone(activity, legacyId, isGoPro, how,
                    isLoaded, resultUrl);
        }
    }

    @SuppressWarnings("ConstantConditions")
    public static void logWatermarkPopupShown(boolean isGoPro, FragmentActivity fragmentActivity) {
        // isGoPro tells which popup was shown. The go-pro dialog calls this with false just before
        // it opens the video dialog.
        if (fragmentActivity instanceof WatermarkClient) {
            WatermarkClient client = (WatermarkClient) fragmentActivity;
            String legacyId = client.getLegacyId();
            boolean isLoaded = client.getVideoAdsClient() != null && client.getVideoAdsClient().isAdLoaded();
            String resultUrl = client.getResultUrl();
            AnalyticsEvent.logWatermarkPopupShown(fragmentActivity, legacyId, isGoPro, isLoaded,
                    resultUrl);
        }
    }

    /**
     * Asks the user to go pro. dismissReason starts as "out_tap", so a dismissal caused by neither
     * a button nor the Back key is logged as a tap outside.
     */
    public static class GoProDialogFragment extends BaseDialogFragment implements DialogInterface.OnClickListener {
        public static final String TAG = UtilsCommon.getTag(GoProDialogFragment.class.getSimpleName());

        public String dismissReason = "out_tap"; // out_tap, yes, no, back_button

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog alertDialog = new MaterialAlertDialogBuilder(getContext(),
                    R.style.Theme_Photo_Styled_Dialog)
                    .setTitle(R.string.watermark_gopro_title)
                    .setMessage(R.string.watermark_gopro_text)
                    .setPositiveButton(R.string.watermark_gopro_go_pro, this)
                    .setNegativeButton(R.string.watermark_gopro_not_now, this)
                    .create();

            alertDialog.setOnKeyListener(new Dialog.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // Returning false leaves Back handling to the dialog, so it still closes. Only
                    // the recorded reason changes.
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        dismissReason = "back_button";
                    }
                    return false;
                }
            });
            return alertDialog;
        }

        @Override
        public void onClick(DialogInterface dialog, int button) {
            // Clicks that arrive after the fragment is dead are ignored, so no dialog is added and
            // no dismissal is attempted.
            if (UtilsCommon.isDead(this)) return;
            Activity activity = getActivity();
            switch (button) {
                case Dialog.BUTTON_NEGATIVE:
                    dismissReason = "no";
                    // The video offer is chained only when the host is a WatermarkClient whose ad
                    // is already loaded. Otherwise "not now" just closes this dialog.
                    if(activity instanceof WatermarkClient) {
                        VideoAdsClient vac = ((WatermarkClient) activity).getVideoAdsClient();
                        if(vac != null && vac.isAdLoaded()) {
                            logWatermarkPopupShown(false, getActivity());

                            WatchVideoDialogFragment fragment = new WatchVideoDialogFragment();
                            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                            ft.add(fragment, WatchVideoDialogFragment.TAG);
                            // commitAllowingStateLoss keeps the add from throwing when the
                            // activity has already saved its state.
                            ft.commitAllowingStateLoss();
                        }
                    }
                    dismissAllowingStateLoss();
                    break;
                case Dialog.BUTTON_POSITIVE:
                    dismissReason = "yes";
                    if (activity instanceof BaseActivity) {
                        ((BaseActivity) activity).isPlacementBlocked("watermark");
                    }
                    dismissAllowingStateLoss();
                    break;
            }

        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            // The null check stops a second onDismiss from logging again, because the reason is
            // cleared after the first log.
            if (dismissReason != null) {
                Activity activity;
                // The owner activity is taken from the AlertDialog when it is one, with
                // getActivity() as the fallback. The popup is then logged as the go-pro one
                // (isGoPro true).
                if (dialog instanceof AlertDialog) {
                    activity = ((AlertDialog) dialog).getOwnerActivity();
                } else {
                    activity = getActivity();
                }
                logWatermarkPopupDone(activity, true, dismissReason);

                dismissReason = null;
            }
            super.onDismiss(dialog);
        }

    }

    /**
     * Offers removing the watermark by watching a rewarded video. It uses the same once-only
     * dismiss logging as the go-pro dialog.
     */
    public static class WatchVideoDialogFragment extends BaseDialogFragment implements DialogInterface.OnClickListener {
        public static final String TAG = UtilsCommon.getTag(WatchVideoDialogFragment.class.getSimpleName());

        public String dismissReason = "out_tap"; // out_tap, yes, no, back_button, orientation_change

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog alertDialog = new MaterialAlertDialogBuilder(getContext(),
                    R.style.Theme_Photo_Styled_Dialog)
                    .setTitle(R.string.watermark_rewarded_title)
                    .setMessage(R.string.watermark_rewarded_text)
                    .setPositiveButton(R.string.watermark_rewarded_yes, this)
                    .setNegativeButton(R.string.watermark_rewarded_no, this)
                    .create();
            alertDialog.setOnKeyListener(new Dialog.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        dismissReason = "back_button";
                    }
                    return false;
                }
            });
            return alertDialog;
        }

        @Override
        public void onClick(DialogInterface dialog, int button) {
            // Clicks that arrive after the fragment is dead are ignored.
            if (UtilsCommon.isDead(this)) return;
            FragmentActivity activity = getActivity();
            switch (button) {
                case Dialog.BUTTON_NEGATIVE:
                    dismissReason = "no";
                    dismissAllowingStateLoss();
                    break;
                case Dialog.BUTTON_POSITIVE:
                    dismissReason = "yes";

                    VideoAdsClient client = null;
                    if (activity instanceof WatermarkClient) {
                        client = ((WatermarkClient) activity).getVideoAdsClient();
                    }

                    // Loading is checked again at click time. If the ad is no longer loaded, the
                    // dialog only closes and no rewarded start is logged.
                    if (client != null && client.isAdLoaded()) {
                        // The rewarded start is logged before show(). The log carries the client's
                        // legacy id, the share video unit id from Settings and the result url.
                        AnalyticsEvent.logRewardedStart(activity, ((WatermarkClient) activity).getLegacyId(),
                                Settings.getAdMobShareVideoId(activity),
                                ((WatermarkClient) activity).getResultUrl());
                        client.show(activity);
                    }
                    dismissAllowingStateLoss();
                    break;
            }
        }

        @SuppressWarnings("ConstantConditions")
        @Override
        public void onDismiss(DialogInterface dialog) {
            if (dismissReason != null) {
                Activity activity;
                if (dialog instanceof AlertDialog) {
                    activity = ((AlertDialog) dialog).getOwnerActivity();
                } else {
                    activity = getActivity();
                }
                // The popup is logged as the video one (isGoPro false) with the reason that was
                // recorded.
                logWatermarkPopupDone(activity, false, dismissReason);
                dismissReason = null;
            }
            super.onDismiss(dialog);
        }

        @Override
        public void onPause() {
            // A non-null reason means the dialog is still open and unlogged. On pause the reason
            // becomes "orientation_change" and the dialog is dismissed, so the onDismiss that
            // follows logs that reason. If onDismiss already ran, the reason is null and nothing
            // happens here.
            if (dismissReason != null) {
                // + onDismiss()
                dismissReason = "orientation_change";
                dismissAllowingStateLoss();
            }
            super.onPause();
        }
    }

    /**
     * Implemented by host activities so that the watermark dialogs and loggers can read ids, the
     * result url and the video ad client. Every caller here checks getVideoAdsClient for null.
     */
    public interface WatermarkClient {
        String getLegacyId();
        String getResultUrl();
        VideoAdsClient getVideoAdsClient();
    }

    /**
     * Logs one save-or-share event, choosing the branch by template type in this order:
     * composition, doll, constructor, neuro portrait, any other. The provider is the chosen app's
     * package name. When there is none, a null isSave gives "composition" (or "doll"), and any
     * non-null isSave gives "download".
     */
    public static void sendSaveAndShareAnalytics(Context context, ResolveInfo resolveInfo,
                                          TemplateModel templateModel, ProcessingResultEvent event,
                                          String adProviderLegacyId, boolean applyWatermark,
                                          String processingLegacyId, String templateLegacyId,
                                          Boolean isSave) {

        String provider = AppShareItem.getPackageNameOrNull(resolveInfo);

        boolean sendForActiveComposition = true;
        boolean isComposition = false;
        // isDoll is computed first, but a CompositionModel still takes the composition branch even
        // when it is also a doll template.
        boolean isDoll = DollActivity.isDollTemplate(templateModel);
        CompositionModel cm = null;
        if (templateModel instanceof CompositionModel) {
            cm = (CompositionModel) templateModel;
            isComposition = true;

            AnalyticsEvent.logCompositionSaveAndShare(
                    context,
                    templateModel.getAnalyticId(),
                    (provider != null) ? provider : (isSave == null) ? "composition" : "download",
                    applyWatermark,
                    adProviderLegacyId,
                    cm.source,
                    cm.tag,
                    cm.noAdPosition);

        } else if (isDoll) {
            // Doll shares are logged with templateLegacyId and the fixed source "doll".
            // processingLegacyId is parsed as an int, with 0 when it cannot be parsed.
            sendForActiveComposition = false;

            AnalyticsEvent.logCompositionSaveAndShare(
                    context,
                    templateLegacyId,
                    (provider != null) ? provider : (isSave == null) ? "doll" : "download",
                    applyWatermark,
                    adProviderLegacyId,
                    "doll",
                    event.tag,
                    UtilsCommon.parseInt(processingLegacyId, 0));

        } else if (templateModel instanceof  ConstructorModel) {
            sendForActiveComposition = false;

            ConstructorModel cm2 = (ConstructorModel) templateModel;
            // Constructor shares are logged for the step at the analytics active index, along with
            // the maximum step index. resolveInfo == null marks that no share target was picked.
            int stepIndex = cm2.getAnalyticsActiveIndex();
            String stepLegacyId = cm2.getStepLegacyId(stepIndex);

            String _provider = (provider != null) ? provider : (isSave == null) ? "composition" : "download";

            AnalyticsEvent.logConstructSaveAndShare(
                    context,
                    stepLegacyId,
                    _provider,
                    applyWatermark,
                    resolveInfo == null,
                    stepIndex,
                    cm2.getAnalyticsMaxStepsIndex());

        } else if (NeuroPortraitHelper.isNeuroPortrait(templateModel)) {
            // The doll, constructor and neuro-portrait branches turn off the trailing
            // postprocessing log below.
            sendForActiveComposition = false;

            // report the neuro portraits editor as closed before logging the share
            AnalyticsEvent.logNeuroPortraitsEditorClosed(context, 5);

            // The save flag is true only with no share target and isSave true. Because the &&
            // checks null first, a null isSave yields false without unboxing.
            AnalyticsEvent.logSaveAndShare(
                    context,
                    processingLegacyId,
                    (provider != null) ? provider : (isSave == null) ? "composition" : "download",
                    applyWatermark,
                    "neuro_portraits",
                    resolveInfo == null && isSave != null && isSave,
                    templateLegacyId);

        } else {
            isComposition = false;

            AnalyticsEvent.logSaveAndShare(
                    context,
                    templateModel.getProcessingLegacyId(),
                    (provider != null) ? provider : (isSave == null) ? "composition" : "download",
                    applyWatermark,
                    adProviderLegacyId,
                    resolveInfo == null && isSave != null && isSave,
                    event.tag);
        }

        if (sendForActiveComposition) {
            // A composition has one active result per template model; every other case has exactly
            // one.
            int activeCompositionsCount = isComposition ? cm.templateModels.size() : 1;
            int resultsCount = event.results.size();

            if (activeCompositionsCount < resultsCount) {
                final String[] lastRemoved = new String[3];
                // Collects the legacy ids of up to three results past the active count, starting
                // from the last. Example: 1 active and 5 results gives ii = 4, 3, 2, so slots 0 to
                // 2 hold results 4, 3 and 2. With 2 results, only slot 0 (result 1) is set and the
                // other two stay null.
                for (int i = 0, ii = resultsCount - 1; i < 3 && ii >= activeCompositionsCount; i++, ii--) {
                    lastRemoved[i] = event.results.get(ii).legacyId;
                }

                AnalyticsEvent.logPostprocessingSaveAndShare(
                        context,
                        templateModel.getProcessingLegacyId(),
                        (provider != null) ? provider : (isSave == null) ? "composition" : "download",
                        isComposition ? "composition" : "fx",
                        lastRemoved[0],
                        lastRemoved[1],
                        lastRemoved[2]);
            }
        }
    }

    /**
     * Starts the download and then decides on a follow-up. Only a new download (old false) bumps
     * the download counter and may trigger one, in priority order: resubscribe popup, preloaded
     * interstitial, go-pro banner. A re-download gets none of them.
     */
    public static void handlePostDownload(BaseActivity baseActivity, DownloadViewModel downloadViewModel,
                                          DownloadUniqueId id, Uri image, boolean old, Uri source) {
        Context context = baseActivity.getApplicationContext();
        InterstitialAd interAd = null;
        boolean showGoProBanner = false;
        boolean showResubscribePopup = false;

        if (!old) {
            int downloadCount = Settings.increaseDownloadCounter(context);
            showResubscribePopup = Settings.isShowResubscribePostdownload(context, downloadCount);

            if (!showResubscribePopup) {
                AdPreloadManager adPreloadManager = (AdPreloadManager) AdHelper.getPreloadManager(baseActivity);
                Ad postDownloadAd;
                // The preloaded interstitial is used only if it exists, should preload and
                // hasShown() is true. In addition, either its unit id must equal the smart
                // post-download id, or Settings must allow an interstitial at this download count.
                if ((postDownloadAd = adPreloadManager.getPostdownloadInterstitial()) != null &&
                        postDownloadAd.shouldPreload() && postDownloadAd.hasShown() &&
                        (TextUtils.equals(adPreloadManager.getPostdownloadInterstitial().settings.unitId,
                                Settings.getPostDownloadSmartInterstitialId(adPreloadManager.themedContext)) ||
                                Settings.isShowPostdownloadInterstitial(adPreloadManager.themedContext, downloadCount))) {
                    interAd = adPreloadManager.getPostdownloadInterstitial();
                }

                // The banner is considered only when no interstitial qualified, so the two are
                // never both chosen.
                if (interAd == null) {
                    showGoProBanner = Settings.isShowPostdownloadGoProBanner(context, downloadCount);
                }
            }
        }

        // The third argument is true only for a new download with neither an interstitial nor a
        // banner chosen; a resubscribe popup leaves both unset, so it is true then as well.
        DownloadInputData inputData = new DownloadInputData(id, image,
                interAd == null && !showGoProBanner && !old, old, source);

        downloadViewModel.startDownload(inputData);

        if (showResubscribePopup) {
            ResubscribeDialogFragment fragment = new ResubscribeDialogFragment();
            fragment.setArguments(new Bundle());
            Utils.showDialogFragment(baseActivity.getSupportFragmentManager(), fragment,
                    ResubscribeDialogFragment.TAG);
        } else if (interAd instanceof AdMobInterstitialAd) {
            InterstitialAd.Callback callback = new InterstitialAd.Callback() {
                @Override
                public void onClosed() {
                    // When isFragmentAttached() is true on close, the callback returns before the
                    // post-download position is advanced or the next ad is preloaded.
                    if (baseActivity.isFragmentAttached()) return;

                    AdPreloadManager preloadManager = (AdPreloadManager) AdHelper.getPreloadManager(baseActivity);
                    // Advancing the position and then preloading queues the next post-download
                    // interstitial. The banner path below does the same right after starting its
                    // task.
                    preloadManager.setPostdownloadPos(preloadManager.getPostdownloadPos() + 1);
                    preloadManager.preloadPostdownloadAd("interstitial");
                }
            };
            ((AdMobInterstitialAd) interAd).showAd(baseActivity, callback);
        } else if (showGoProBanner) {
            Banner banner = new Banner("postdownload", context);
            KtUtils.Companion.executeAsync("isActivePostdownload", baseActivity, new TaskSupplier(5, banner, context),
                    new MultiCallback2(baseActivity, 15, context, banner));

            AdPreloadManager preloadManager = (AdPreloadManager) AdHelper.getPreloadManager(baseActivity);
            preloadManager.setPostdownloadPos(preloadManager.getPostdownloadPos() + 1);
            preloadManager.preloadPostdownloadAd("interstitial");
        }
    }

    /**
     * Builds "DollMe_<title>_<timestamp>" with .gif for GIF, .mp4 for VIDEO and .jpg for anything
     * else. Example: the title "My Cool Pic!" becomes "My_Cool_Pic!", then "My_Cool_Pic" once
     * characters outside letters, digits, "_" and "-" are removed, giving
     * "DollMe_My_Cool_Pic_<timestamp>.jpg".
     */
    public static String buildFileName(TemplateModel templateModel, ProcessingResultEvent.Kind resultKind) {
        String extension = resultKind == ProcessingResultEvent.Kind.GIF ? ".gif" :
                resultKind == ProcessingResultEvent.Kind.VIDEO ? ".mp4" : ".jpg";

        // Spaces become underscores before filtering. The "__" replacement makes a single
        // left-to-right pass, so "a__b" becomes "a_b" but "a___b" becomes "a__b".
        return "DollMe_" + LocalizedString.getDefault(templateModel.title, true)
                .replace(' ', '_')
                .replaceAll("[^A-Za-z0-9_\\-]", "").replace("__", "_")
                + "_" + MediaStoreHelper.createTimestampName() + extension;
    }

    /**
     * Copies a result (a remote or content uri) to a "DollMe_" file in the cache folder, which
     * share targets can be given and ShareCacheCleanerService removes later. Returns the file's
     * uri, or null when the copy fails.
     */
    public static Uri copyFileForShare(Context context, Uri uri) {
        // An empty extension from the uri falls back to "mp4", so the name always ends with an
        // extension.
        String ext = FileExtension.getExtension(uri);
        File file = new File(UtilsCommon.getCacheFolder(context), "DollMe_" + MediaStoreHelper.createTimestampName()
                + "." + (TextUtils.isEmpty(ext) ? "mp4" : ext));
        try {
            com.norvenia.photolab.services.Share.saveUriToFile(context, uri, file);
            return Uri.fromFile(file);
        } catch (Throwable e) {
            e.printStackTrace();
            // Any Throwable during the copy deletes the partly written file and returns null, so
            // callers must handle a null uri.
            file.delete();
            return null;
        }
    }

    public static Intent createShareIntent(BaseActivity baseActivity) {
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("image/*");
        Uri clipDataUri = null;
        if (!UtilsCommon.isEmpty(clipDataUri)) {
            ShareActivityHelper.putShareStream(baseActivity, shareIntent, clipDataUri);
        } else if (!BillingWrapper.isPro(baseActivity)) {
            Resources resources = baseActivity.getResources();
            String shareText = resources.getString(R.string.share_server_caption, resources.getString(R.string.app_name), "#dollme");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            shareIntent.putExtra(Intent.EXTRA_TITLE, shareText);
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, Utils.getStringWithAppName(resources, R.string.email_subject));
        }
        return shareIntent;
    }

    /**
     * A "file" uri is turned into a FileProvider content uri under the app's authority, and that
     * uri is granted through Utils.grantUriToActivities before being attached. Uris with any other
     * scheme are attached unchanged.
     */
    public static void putShareStream(Context context, Intent shareIntent, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            File resultFile = new File(uri.getPath());
            Uri resultUri = FileProvider.getUriForFile(context.getApplicationContext(), UtilsCommon.FILE_PROVIDER_AUTHORITY, resultFile);

            Utils.grantUriToActivities(context.getApplicationContext(), shareIntent, resultUri);

            shareIntent.putExtra(Intent.EXTRA_STREAM, resultUri);
        } else {
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        }
    }
}
