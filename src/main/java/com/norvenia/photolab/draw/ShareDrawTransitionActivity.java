/*
 * Hosts the share screen for a processed drawing. onCreate takes the session id,
 * ProcessingResultEvent, template, source and collage extras from the launching Intent, or keeps
 * the restored @State values. It then places a ShareDrawTransitionFragment and a ShareListFragment
 * in their containers. The list fragment calls back through the Client methods: setShareLoading
 * asks for storage permission and starts a RenderResultDownloader on the draw fragment, while
 * startShareIntent and shareToPackage pass a TaskContinuation to the same fragment.
 * shareVideoToApp sends a finished video URI to the chosen app, and a pending toast is cancelled
 * on pause and shown again on resume.
 */
package com.norvenia.photolab.draw;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;

import com.evernote.android.state.State;
import com.informe.barbify.R;
import com.norvenia.photolab.activities.ToolbarActivity;
import com.norvenia.photolab.events.ProcessingResultEvent;
import com.norvenia.photolab.fragments.ShareListFragment;
import com.norvenia.photolab.models.AppShareItem;
import com.norvenia.photolab.models.ResultDraw;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.services.download.DownloadViewModel;
import com.norvenia.photolab.utils.ErrorLocalization;
import com.norvenia.photolab.utils.KtUtils;
import com.norvenia.photolab.utils.PermissionHelper;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.VideoAdsClient;
import com.norvenia.photolab.utils.share.ShareActivityHelper;
import com.norvenia.photolab.utils.share.SnapchatUtils;
import com.norvenia.photolab.utils.share.providers.SnapchatCommon;
import com.norvenia.photolab.utils.share.providers.TiktokShare;
import com.norvenia.stickers.controls.CollageView;
import com.norvenia.stickers.utils.UtilsCommon;
import com.norvenia.stickers.utils.toast.ToastCompat;

import java.io.File;

import unnamed.TaskContinuation;
import unnamed.TaskDispatchRunnable;

public class ShareDrawTransitionActivity extends ToolbarActivity implements ShareListFragment.Client, ShareActivityHelper.WatermarkClient {
    public static final String TAG = UtilsCommon.makeLogTag("ShareDrawTransitionActivity");

    @State
    protected Uri mDownloadedUri;
    @State
    protected Bundle mCollageExtras;

    @State
    protected ProcessingResultEvent mProcessingResult;
    @State
    public TemplateModel mTemplate;
    @State
    protected String mFrom;
    /**
     * Both session ids are doubles; mInputSessionId falls back to -1 only if the value cannot be
     * read, because onCreate already requires the key.
     */
    @State
    protected double mInputSessionId;
    @State
    protected double mSessionId;
    public DownloadViewModel mDownloadViewModel;

    /**
     * True only between onResume and onPause.
     */
    public boolean mResumed = false;
    /**
     * Bound to this activity when it is constructed; setShareLoading sends storage permission
     * requests through it.
     */
    public final PermissionHelper mPermissionHelper = new PermissionHelper(this);

    /**
     * This toast is kept across pause and resume so it can be shown again, and it is null when no
     * toast is pending.
     */
    @Nullable
    public ToastCompat mToast;
    /**
     * Time in milliseconds when the toast was shown. onResume resets it to 0, so on the next
     * onPause the current time minus 0 is always more than 3000, and the toast is dropped.
     */
    public long mToastShownTime;

    @Override
    public final int getContentContainerLayout() {
        return R.layout.share_draw_transition_activity;
    }

    @Override
    public final void onBeforeCreate() {
    }

    @Override
    public final void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        Bundle extras = intent == null ? null : intent.getExtras();
        // Both launch and recreation need Intent extras that contain session_id; without them the
        // activity finishes before any field or fragment is set up.
        if (UtilsCommon.isEmptyBundle(extras) || !extras.containsKey("session_id")) {
            Log.e(TAG, "Empty intent extras!");
            finish();
            return;
        }

        // On a fresh start, fields come from the Intent; on recreation they keep the values the
        // state saver restored.
        if (savedInstanceState == null) {

            mInputSessionId = extras.getDouble("session_id", -1);

            // The processing result is required, because ResultDraw and getResultUrl dereference
            // it, so a missing one finishes the activity.
            mProcessingResult = extras.getParcelable(ProcessingResultEvent.EXTRA);

            if (mProcessingResult == null) {
                Log.e(TAG, "Empty intent extras!");
                finish();
                return;
            }

            mTemplate = extras.getParcelable(TemplateModel.EXTRA);
            mFrom = extras.getString("from");

            // The Intent's downloaded_uri is used only when no URI is held yet; on this
            // fresh-create path the field has not been assigned before this line.
            mDownloadedUri = UtilsCommon.isEmptyUri(mDownloadedUri) ? extras.getParcelable("downloaded_uri") : mDownloadedUri;

            Bundle collageExtras = extras.getBundle("EXTRA_COLLAGE");
            if (collageExtras != null) {
                // Watermark stickers are removed from a new Bundle built from the collage extras,
                // not from the Intent's bundle, and that copy is what gets saved and passed to
                // ResultDraw.
                collageExtras = new Bundle(collageExtras);
                CollageView.removeWatermarkStickers(collageExtras);
            }
            mCollageExtras = collageExtras;

        } else {
            // After recreation, a missing restored result leaves nothing to show.
            if (mProcessingResult == null) {
                Log.e(TAG, "Empty ProcessingResult!");
                finish();
                return;
            }
        }

        // ViewModelProvider returns the same DownloadViewModel across configuration changes, and
        // its result is observed with this activity as the lifecycle owner.
        mDownloadViewModel = new ViewModelProvider(this).get(DownloadViewModel.class);
        mDownloadViewModel.downloadResult.observe(this, new DownloadResultObserver(this));

        FragmentManager supportFragmentManager = getSupportFragmentManager();
        // Fragments survive recreation inside the FragmentManager, so new ones are added only when
        // a container lacks the expected type; this keeps duplicates from stacking up.
        boolean shareFragmentsInit = supportFragmentManager.findFragmentById(R.id.share_content) instanceof ShareDrawTransitionFragment
                && supportFragmentManager.findFragmentById(R.id.share_list) instanceof ShareListFragment;
        if (!shareFragmentsInit) {
            // Only the first crop/rotate model is used, so the list must hold at least one entry.
            ResultDraw resultDraw = new ResultDraw(
                    mTemplate,
                    mProcessingResult,
                    mProcessingResult.getCropNRotateModels().get(0),
                    mCollageExtras
            );
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ShareDrawTransitionFragment shareDrawTransitionFragment = new ShareDrawTransitionFragment();
            Bundle args = new Bundle();
            args.putParcelable(ResultDraw.EXTRA, resultDraw);
            shareDrawTransitionFragment.setArguments(args);
            ft.replace(R.id.share_content, shareDrawTransitionFragment, ShareDrawTransitionFragment.TAG);
            ft.replace(R.id.share_list, ShareListFragment.newInstance(mTemplate, null, false), ShareListFragment.TAG);
            // commitAllowingStateLoss lets the transaction run even after state was saved, but the
            // change is lost if the activity is then destroyed.
            ft.commitAllowingStateLoss();
        }
    }

    @Override
    public final void onPause() {
        mResumed = false;
        if (mToast != null) {
            mToast.cancel();
            // A toast shown within the last 3000 ms is kept for onResume to show again; an older
            // one is dropped.
            if (System.currentTimeMillis() - mToastShownTime > 3000) {
                mToast = null;
            }
        }
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();
        mResumed = true;

        // A finishing activity does not show the pending toast again.
        if (UtilsCommon.isActivityFinished(this)) {
            return;
        }

        if (mToast != null) {
            mToast.show();
            mToastShownTime = 0;
        }
    }

    public final void shareToPackage(@NonNull Intent intent, @NonNull AppShareItem appShareItem, @Nullable File sourceFile) {
        ShareDrawTransitionFragment shareDrawTransitionFragment = null;
        // Sharing runs through the draw fragment, so if that fragment is missing or finished the
        // share is skipped.
        Fragment drawFragment = getSupportFragmentManager().findFragmentById(R.id.share_content);
        if (drawFragment instanceof ShareDrawTransitionFragment) {
            shareDrawTransitionFragment = (ShareDrawTransitionFragment) drawFragment;
        }
        final String packageNameOrNull = appShareItem.getPackageNameOrNull();
        if (Utils.isFragmentFinished(shareDrawTransitionFragment)) {
            return;
        }
        // The fragment's processing gets a TaskContinuation that is bound to this activity, the
        // target package, the share item, the intent and the source file.
        shareDrawTransitionFragment.startProcessing(new TaskContinuation(this, packageNameOrNull, appShareItem, intent, sourceFile));
    }

    public final void startShareActivity(ResolveInfo resolveInfo, Boolean showWatermark) {
        // Sends only save-and-share analytics with the sharing_draw label; no Activity is launched
        // here.
        ShareActivityHelper.sendSaveAndShareAnalytics(this, resolveInfo, mTemplate, mProcessingResult, "sharing_draw", false, null, null, showWatermark);
    }

    @Override
    public final ProcessingResultEvent.Kind getResultKind() {
        return ProcessingResultEvent.Kind.VIDEO;
    }

    @Override
    public final VideoAdsClient getVideoAdsClient() {
        return null;
    }

    @Override
    public final String getResultUrl() {
        // Depends on mProcessingResult, which onCreate requires to be non-null before it sets
        // anything else up.
        return mProcessingResult.resultUrl;
    }

    @Override
    public final void setShareLoading(boolean loading, boolean byTouch) {
        FragmentManager supportFragmentManager = getSupportFragmentManager();
        Fragment drawFragment = supportFragmentManager.findFragmentById(R.id.share_content);
        // Without the draw fragment nothing can be downloaded, so the request is dropped.
        ShareDrawTransitionFragment shareDrawTransitionFragment = drawFragment instanceof ShareDrawTransitionFragment ? (ShareDrawTransitionFragment) drawFragment: null;
        if(shareDrawTransitionFragment == null) {
            return;
        }
        // When the permission is not granted yet, the outcome of the request goes to the
        // FragmentCallbackAdapter instead of starting the download here.
        String storagePermission = PermissionHelper.Companion.getStoragePermission();
        // Starts processing right away only when the permission is already granted
        if (mPermissionHelper.requestPermission(storagePermission, true, new FragmentCallbackAdapter(this))) {
            shareDrawTransitionFragment.startProcessing(new RenderResultDownloader(this));
        }
    }

    @Override
    public final void startShareIntent(@Nullable Intent intent, AppShareItem appShareItem) {
        // Packages that SnapchatUtils recognises are handed to a TaskDispatchRunnable launched
        // through KtUtils; all other targets go straight to shareToPackage with no source file.
        if(SnapchatUtils.Companion.isSnapchatPackage(appShareItem.getPackageNameOrNull())) {
            KtUtils.Companion.launch(new TaskDispatchRunnable(
                    this,
                    23,
                    intent,
                    appShareItem
            ));
            return;
        }
        shareToPackage(intent, appShareItem, null);
    }

    @Override
    public final boolean hasCompositionShare() {
        // This screen neither offers nor enables composition sharing.
        return false;
    }

    @Override
    public final boolean isCompositionShareEnabled() {
        return false;
    }

    @Override
    public final String getLegacyId() {
        // mTemplate comes from an optional extra, so this relies on a template having been passed.
        return mTemplate.legacyId;
    }

    @Override
    public final boolean canDownloadStyled() {
        return true;
    }

    @Override
    public final void onShareDismissed() {

    }

    /**
     * Shares the video at uriString to the chosen app. TikTok's own share is tried first, and on
     * success the analytics are sent and the method returns. Otherwise an explicit intent to the
     * selected activity is used. Any Throwable is logged and shown as an error message, and a
     * failed share sends no analytics.
     */
    public static void shareVideoToApp(
            ShareDrawTransitionActivity shareDrawTransitionActivity,
            String packageNameOrNull,
            AppShareItem appShareItem,
            Intent intent,
            File sourceFile,
            String uriString) {
        Uri sharedUri = Uri.parse(uriString);
        try {
            if (TiktokShare.Companion.isTiktokAvailable(shareDrawTransitionActivity, packageNameOrNull)) {
                String shareIgTag = Settings.getShareIgTag(shareDrawTransitionActivity);
                Boolean success = TiktokShare.Companion.shareVideo(shareDrawTransitionActivity, shareIgTag, sharedUri);
                // A false result falls through to the generic explicit-intent share below.
                if (success.booleanValue()) {
                    shareDrawTransitionActivity.startShareActivity(appShareItem.resolveInfo, null);
                    return;
                }
            }
            // The caller's intent is reused: it gets the video MIME type, the stream URI and an
            // explicit component, so no system chooser is shown.
            intent.setType("video/*");
            ShareActivityHelper.putShareStream(shareDrawTransitionActivity, intent,sharedUri);
            intent.setClassName(packageNameOrNull, appShareItem.resolveInfo.activityInfo.name);
            // Extra Snapchat data built from the result content and the source file is added only
            // when the package matches and the integration is enabled.
            if (SnapchatUtils.Companion.isSnapchatPackage(packageNameOrNull)
                    && SnapchatUtils.Companion.isEnabled()) {
                SnapchatCommon.Companion.prepareIntent(
                        shareDrawTransitionActivity,
                        intent,
                        shareDrawTransitionActivity.mProcessingResult.getResultContent(),
                        sourceFile,
                        "https://play.google.com/store/apps/details?id=com.example.photoeditor"
                );
            }
            // startActivity throws if the explicit component cannot be resolved, and the catch
            // below handles that.
            shareDrawTransitionActivity.startActivity(intent);
            shareDrawTransitionActivity.startShareActivity(appShareItem.resolveInfo, null);
        } catch (Throwable th) {
            ErrorLocalization.logAndShowError(shareDrawTransitionActivity, TAG, th);
        }
    }
}
