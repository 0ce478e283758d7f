/*
 * Shows the share screen for a processed video. The intent must carry a session id and a
 * ProcessingResultEvent, which are kept across recreation in @State fields. On first display it
 * adds a preview fragment and an app list, and starts saving the result through DownloadViewModel,
 * whose result reaches onDownloadResult to record the URI and show a toast while resumed. Choosing
 * an app runs startShareIntent and shareToApp, which first copy the video to a local share URI on
 * a background task and then hand it to TikTok, Instagram, Snapchat or a plain intent. finish
 * returns the downloaded URI to the caller.
 */
package com.norvenia.photolab.sdvideo;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;

import com.evernote.android.state.State;
import com.informe.barbify.R;
import com.norvenia.analytics.vmanalytics.EventParams;
import com.norvenia.analytics.vmanalytics.VMAnalyticManager;
import com.norvenia.photolab.activities.ToolbarActivity;
import com.norvenia.photolab.events.ProcessingResultEvent;
import com.norvenia.photolab.fragments.ShareFragment;
import com.norvenia.photolab.fragments.ShareListFragment;
import com.norvenia.photolab.models.AppShareItem;
import com.norvenia.photolab.models.StubModel;
import com.norvenia.photolab.models.WebShareData;
import com.norvenia.photolab.models.WebShareIgData;
import com.norvenia.photolab.models.WebShareSnapchatData;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.services.ShareCacheCleanerService;
import com.norvenia.photolab.services.download.DownloadResult;
import com.norvenia.photolab.services.download.DownloadUniqueId;
import com.norvenia.photolab.services.download.DownloadViewModel;
import com.norvenia.photolab.services.download.Downloader;
import com.norvenia.photolab.utils.KtUtils;
import com.norvenia.photolab.utils.PermissionHelper;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.VideoAdsClient;
import com.norvenia.photolab.utils.analytics.AnalyticsDeviceInfo;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper;
import com.norvenia.photolab.utils.share.IgUtils;
import com.norvenia.photolab.utils.share.ShareActivityHelper;
import com.norvenia.photolab.utils.share.SnapchatUtils;
import com.norvenia.photolab.utils.share.providers.IgShare;
import com.norvenia.photolab.utils.share.providers.SnapchatCommon;
import com.norvenia.photolab.utils.share.providers.TiktokShare;
import com.norvenia.stickers.utils.UtilsCommon;
import com.norvenia.stickers.utils.toast.ToastCompat;
import com.norvenia.stickers.utils.toast.ToastType;

import java.io.File;

public class SdVideoShareActivity extends ToolbarActivity implements
        ShareListFragment.Client, ShareActivityHelper.WatermarkClient {

    public static final String TAG = UtilsCommon.makeTag("SdVideoShareActivity");

    /**
     * onCreate fills these from the intent only when savedInstanceState is null; otherwise the
     * state saver restores them.
     */
    @State
    protected ProcessingResultEvent mProcessingResult;
    @State
    protected double mInputSessionId;
    @State
    protected double mSessionId;
    @State
    protected String mLocalVideoId;

    @State
    protected Uri mDownloadedUri;
    @State
    protected Uri mLocalShareUri;

    /**
     * Passed to ShareListFragment, and its legacyId is reused for Instagram sharing and by
     * getLegacyId.
     */
    public final StubModel sdVideoStubModel = new StubModel(900000011L, "sdvideo");

    public DownloadViewModel downloadViewModel;
    /**
     * True only between onResume and onPause, so a finished download shows its toast only while
     * the screen is visible.
     */
    public boolean isResumed = false;
    /**
     * Built by the first download result and kept until onPause finds it has been visible for more
     * than three seconds.
     */
    public ToastCompat resultToast;
    /**
     * onResume sets this to 0, so the next onPause always drops the toast.
     */
    public long toastShownTime;
    public final PermissionHelper permissionHelper = new PermissionHelper(this);

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        Bundle extras = intent != null ? intent.getExtras() : null;
        // Missing extras, or extras without session_id, end the screen below, even when saved
        // state exists.
        boolean error = UtilsCommon.isBundleEmpty(extras) || !extras.containsKey("session_id");

        if (!error) {
            if (savedInstanceState == null) {
                mInputSessionId = extras.getDouble("session_id", -1);
                mProcessingResult = extras.getParcelable(ProcessingResultEvent.EXTRA);
                error = (mProcessingResult == null);
                if (!error) {
                    mDownloadedUri = UtilsCommon.isUriEmpty(mDownloadedUri) ? extras.getParcelable("downloaded_uri") : mDownloadedUri;
                    String localVideoId = mLocalVideoId = extras.getString("local_video_id");
                    // The chooser counter, processing counter and local video id sent here also go
                    // into the download and share events.
                    VMAnalyticManager manager = AnalyticsWrapper.getManager(this);
                    EventParams.Builder builder = EventParams.newBuilder();
                    builder.putValue(AnalyticsDeviceInfo.getVideoChooserCount(this), "video_chooser_cnt");
                    builder.putValue(AnalyticsEvent.videoProcessingCount, "video_processing_cnt");
                    builder.putString("video_local_id", localVideoId);
                    manager.sendEvent("sdv_share_screen_show", builder.build(), false);
                }
            } else if (mProcessingResult == null) {
                Log.e(TAG, "Empty ProcessingResult!");
                finish();
                return;
            }
        }

        if (error) {
            Log.e(TAG, "Empty intent extras!");
            finish();
            return;
        }

        downloadViewModel = new ViewModelProvider(this).get(DownloadViewModel.class);
        // The observer is tied to this activity's lifecycle, and the ViewModel survives
        // configuration changes, so a running download keeps reporting here after rotation.
        downloadViewModel.downloadResult.observe(this, result -> onDownloadResult(this, result));

        ViewGroup container = findViewById(R.id.content_frame);

        getLayoutInflater().inflate(R.layout.sd_video_share_activity, container, true);

        FragmentManager fm = getSupportFragmentManager();
        // After recreation, the FragmentManager has already restored both fragments; returning
        // here avoids duplicates and also skips the automatic download below.
        if (fm.findFragmentById(R.id.share_content) instanceof ShareFragment
                && fm.findFragmentById(R.id.share_list) instanceof ShareListFragment) {
            return;
        }

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.share_content, ShareFragment.newInstance(mInputSessionId, mProcessingResult.source, mProcessingResult.resultUri, mProcessingResult.resultUrl, null, false, true), ShareFragment.TAG);
        ft.replace(R.id.share_list, ShareListFragment.newInstance(sdVideoStubModel, null, true), ShareListFragment.TAG);
        // Lets the transaction go through even if the activity state has already been saved.
        ft.commitAllowingStateLoss();

        // With no downloaded URI yet, the result is saved right away, behind the storage
        // permission request in setShareLoading.
        if (UtilsCommon.isUriEmpty(mDownloadedUri)) {
            setShareLoading(false, true);
        }
    }

    /**
     * Download result of the share screen's DownloadViewModel; also the target of
     * DeepLinkResultObserver's download mode.
     */
    public static void onDownloadResult(SdVideoShareActivity activity, DownloadResult result) {
        // A null result is ignored. The URI is stored first so that finish returns it even if the
        // toast never appears.
        if (result != null) {
            activity.mDownloadedUri = result.uri;
            activity.toastShownTime = System.currentTimeMillis();
            // Only the first result sends the download event and builds the toast; later results
            // show the existing toast again.
            if (activity.resultToast == null) {
                String localVideoId = activity.mLocalVideoId;
                VMAnalyticManager manager = AnalyticsWrapper.getManager(activity);
                EventParams.Builder builder = EventParams.newBuilder();
                builder.putValue(AnalyticsDeviceInfo.getVideoChooserCount(activity), "video_chooser_cnt");
                builder.putValue(AnalyticsEvent.videoProcessingCount, "video_processing_cnt");
                builder.putString("video_local_id", localVideoId);
                manager.sendEvent("sdv_result_download", builder.build(), false);
                activity.resultToast = Downloader.Companion.createSavedToast(activity, ProcessingResultEvent.Kind.VIDEO, R.style.Theme_Photo_Styled_SdVideo);
            }
            if (activity.isResumed) {
                activity.resultToast.show();
            }
        }
    }

    @Override
    public final void onPause() {
        isResumed = false;
        if(resultToast != null) {
            resultToast.cancel();

            // Forget the toast once it has been visible for more than 3 seconds
            if (System.currentTimeMillis() - toastShownTime > 3000) {
                // For example, a toast shown at t=10000 and paused at t=12000 (2000 ms) is kept
                // and shown again on resume; paused at t=14000, it is dropped.
                resultToast = null;
            }
        }
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();

        isResumed = true;
        if (UtilsCommon.isFinishingOrDestroyed(this)) return;

        if(resultToast != null) {
            resultToast.show();
            // Zero makes the elapsed time at the next onPause exceed three seconds, so a toast
            // shown here is dropped at that pause.
            toastShownTime = 0;
        }
    }

    @Override
    public final void updateTitle() {
        setTitleRes(R.string.menu_share);
        showBackIcon();
    }

    /**
     * Called with the URI of the background copy started by shareToApp. An empty URI means the
     * copy failed, so an error toast is shown and nothing is shared. Otherwise the URI is kept and
     * shareToApp runs again, this time skipping the copy.
     */
    public void proceedWithLocalShare(final Context ctx, final Intent shareIntent, final AppShareItem share, final File f, final Uri localShareUri) {
        if (UtilsCommon.isFinishingOrDestroyed(this)) return;

        setProgressVisible(false);
        if(UtilsCommon.isUriEmpty(localShareUri)) {
            Utils.showToast(ctx, R.string.error_io_could_not_open_video, ToastType.ERROR);
            return;
        }

        mLocalShareUri = localShareUri;
        shareToApp(shareIntent, share, f);
    }

    public final void shareToApp(final Intent shareIntent, final AppShareItem share, final File f)
    {
        final String packageName = share.getPackageNameOrNull();
        final Uri videoUri = mProcessingResult.resultUri;

        // On the first pass there is no local copy yet, so the method returns after starting it.
        // Once set, the copy is reused by every later share and survives recreation.
        if (UtilsCommon.isUriEmpty(mLocalShareUri)) {
            // The result video is first copied to a local file that can be shared
            setProgressVisible(true);
            final Context context = getApplicationContext();
            KtUtils.Companion.executeAsync("sd_video_share", this,
                    () -> ShareActivityHelper.copyFileForShare(context, videoUri),
                    localUri -> proceedWithLocalShare(context, shareIntent, share, f, localUri)
            );
            return;
        }

        final Uri fileUri = mLocalShareUri;
        try {
            // TikTok is tried first; the generic intent is skipped only when TikTok's share call
            // reports success.
            boolean isTiktokShareMode = false;
            if (TiktokShare.Companion.isTiktokAvailable(this, packageName)
                    && TiktokShare.Companion.shareVideo(this, Settings.getShareIgTag(this), fileUri)) {
                isTiktokShareMode = true;
            }

            if (!isTiktokShareMode) {
                shareIntent.setType("video/*");
                ShareActivityHelper.putShareStream(this, shareIntent, fileUri);
                shareIntent.setClassName(packageName, share.resolveInfo.activityInfo.name);

                // Extra Snapchat data is added to the intent, including the sticker file f, only
                // when the Snapchat integration is enabled.
                if (SnapchatUtils.Companion.isSnapchat(packageName) && SnapchatUtils.Companion.isEnabled()) {
                    SnapchatCommon.Companion.prepareIntent(this, shareIntent, mProcessingResult.getResultData(), f,
                            "https://play.google.com/store/apps/details?id=com.example.app");
                }

                if (IgUtils.Companion.isInstagram(share.getPackageName())) {
                    boolean stub = share.resolveInfo != null && "stub_resolve_pkg_share_to_ig".equals(share.resolveInfo.resolvePackageName);
                    // The clipboard flow is used for an Instagram package when the list entry is
                    // the stub share item or the settings ask for the Instagram share dialog.
                    boolean useClipboard = IgUtils.Companion.isInstagram(packageName) && (stub || Settings.isShowIgShareDialog(this));
                    IgShare.Companion.share(this, share,
                            new WebShareData(null, mProcessingResult.remoteUri, new int[]{1}, null, false, false, false,
                                    new WebShareIgData(useClipboard, stub, null, null, null), WebShareSnapchatData.Companion.getEMPTY()),
                            new File(fileUri.getPath()), sdVideoStubModel.legacyId, null);
                } else {
                    startActivity(shareIntent);
                }
            }

            // Sent on both the TikTok path and the intent path. A Throwable thrown before this
            // line skips the event and is only printed.
            logShareResult(share.resolveInfo);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Composition share and styled download are not offered for this result, so these return
     * false.
     */
    @Override
    public final boolean hasCompositionShare() {
        return false;
    }

    @Override
    public final boolean isCompositionShareEnabled() {
        return false;
    }

    @Override
    public final boolean canDownloadStyled() {
        return false;
    }

    @Override
    public final void setShareLoading(boolean isLoading, boolean downloadShare) {
        String readMediaImages = PermissionHelper.Companion.getStoragePermission();
        // If the permission is not yet granted, the request is shown and this returns. The
        // callback runs the method again as a download share, whatever the original arguments
        // were.
        if (!permissionHelper.requestPermission(readMediaImages, true, result -> setShareLoading(false, true))) {
            return;
        }

        // The download is keyed by the result's local URI and remote URL. The known downloaded URI
        // is passed only for a download share, otherwise null.
        ShareActivityHelper.handlePostDownload(
                this, downloadViewModel,
                new DownloadUniqueId(mProcessingResult.resultUri, null, mProcessingResult.resultUrl, null),
                null, downloadShare, downloadShare ? mDownloadedUri : null);
    }

    @Override
    public final void startShareIntent(Intent intent, AppShareItem share) {
        // For Snapchat, the swipe-up sticker is copied inside KtUtils.launch and passed to
        // shareToApp as f; other apps share without a file.
        if (SnapchatUtils.Companion.isSnapchat(share.getPackageNameOrNull())) {
            KtUtils.Companion.launch(() -> shareToApp(intent, share, com.norvenia.photolab.services.Share.copySwipeUpSticker(this)));
            return;
        }

        shareToApp(intent, share, null);
    }

    @Override
    public final void finish() {
        Intent intent = new Intent();
        // The downloaded URI, possibly null, is returned even when onCreate ends the screen on bad
        // input; a cleanup of the share cache is then queued.
        intent.putExtra("downloaded_uri", mDownloadedUri);
        setResult(RESULT_OK, intent);

        ShareCacheCleanerService.enqueueCleanup(this);

        super.finish();
    }

    @Override
    public final String getLegacyId() {
        return sdVideoStubModel.legacyId;
    }

    @Override
    public final ProcessingResultEvent.Kind getResultKind() {
        return ProcessingResultEvent.Kind.VIDEO;
    }

    @Override
    public final void onShareDismissed() {
    }

    @Override
    public final VideoAdsClient getVideoAdsClient() {
        return null;
    }

    @Override
    public final String getResultUrl() {
        return mProcessingResult.resultUrl;
    }

    public final void logShareResult(ResolveInfo resolveInfo) {
        // The event is sent only when the resolve info gives a package name, which becomes the
        // provider parameter.
        String pkg = AppShareItem.getPackageNameOrNull(resolveInfo);
        if (pkg != null) {
            String localVideoId = mLocalVideoId;
            VMAnalyticManager manager = AnalyticsWrapper.getManager(this);
            EventParams.Builder builder = EventParams.newBuilder();
            builder.putValue(AnalyticsDeviceInfo.getVideoChooserCount(this), "video_chooser_cnt");
            builder.putValue(AnalyticsEvent.videoProcessingCount, "video_processing_cnt");
            builder.putString("provider", pkg);
            builder.putString("video_local_id", localVideoId);
            manager.sendEvent("sdv_result_share", builder.build(), false);
        }
    }

}
