/*
 * Shows a finished image, video or GIF result with its save and share options, and sends it to a
 * chosen app, to the device, or into a new composition. onCreate reads the launch extras into
 * @State fields, works out the watermark and custom-share settings, and attaches a ShareFragment
 * for the result and a ShareListFragment for target apps. Sharing runs through startShareIntent
 * and shareToTarget. When the rendered local files are missing, ShareService renders them under a
 * fresh mSessionId. The sticky ShareEvent or ShareErrorEvent carrying that id is then matched back
 * here, which stores the file uris and repeats the share. finish hands the watermark, download and
 * created-composition state back to the caller as its result.
 */
package com.norvenia.photolab.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.transition.Transition;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;

import com.evernote.android.state.State;
import com.google.android.material.snackbar.Snackbar;
import com.informe.barbify.R;
import com.norvenia.analytics.vmanalytics.EventParams;
import com.norvenia.analytics.vmanalytics.VMAnalyticManager;
import com.norvenia.photo.opeapi.retrofit.Emotion;
import com.norvenia.photolab.activities.portrait.CompositionPostActivityPortrait;
import com.norvenia.photolab.activities.portrait.ShareActivityPortrait;
import com.norvenia.photolab.activities.portrait.ShareDrawTransitionActivityPortrait;
import com.norvenia.photolab.ads.SmartAdDummy;
import com.norvenia.photolab.client.CompositionAPI;
import com.norvenia.photolab.client.ImageSearchAPI;
import com.norvenia.photolab.client.RestClient;
import com.norvenia.photolab.client.UserToken;
import com.norvenia.photolab.events.BaseEvent;
import com.norvenia.photolab.events.ProcessingResultEvent;
import com.norvenia.photolab.events.RewardedEvent;
import com.norvenia.photolab.events.ShareErrorEvent;
import com.norvenia.photolab.events.ShareEvent;
import com.norvenia.photolab.fragments.ConfigAlertDialogFragment;
import com.norvenia.photolab.fragments.CreatedDialogFragment;
import com.norvenia.photolab.fragments.ProgressDialogFragment;
import com.norvenia.photolab.fragments.ShareFragment;
import com.norvenia.photolab.fragments.ShareListFragment;
import com.norvenia.photolab.models.AppShareItem;
import com.norvenia.photolab.models.CompositionModel;
import com.norvenia.photolab.models.CompositionStep;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.LinkModel;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.models.WebShareData;
import com.norvenia.photolab.models.WebShareIgData;
import com.norvenia.photolab.models.WebShareSnapchatData;
import com.norvenia.photolab.models.config.LocalizedString;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.models.neuroport.NeuroPortraitHelper;
import com.norvenia.photolab.services.FgService;
import com.norvenia.photolab.services.ShareCacheCleanerService;
import com.norvenia.photolab.services.ShareService;
import com.norvenia.photolab.services.download.DownloadUniqueId;
import com.norvenia.photolab.services.download.DownloadViewModel;
import com.norvenia.photolab.utils.CompatibilityHelper;
import com.norvenia.photolab.utils.ErrorHandler;
import com.norvenia.photolab.utils.ErrorLocalization;
import com.norvenia.photolab.utils.KtUtils;
import com.norvenia.photolab.utils.PermissionHelper;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.VideoAdsClient;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper;
import com.norvenia.photolab.utils.share.IgUtils;
import com.norvenia.photolab.utils.share.ShareActivityHelper;
import com.norvenia.photolab.utils.share.SnapchatUtils;
import com.norvenia.photolab.utils.share.TiktokUtils;
import com.norvenia.photolab.utils.share.providers.IgShare;
import com.norvenia.photolab.utils.share.providers.SnapchatCommon;
import com.norvenia.photolab.utils.share.providers.TiktokShare;
import com.norvenia.stickers.controls.CollageView;
import com.norvenia.stickers.utils.UtilsCommon;
import com.norvenia.stickers.utils.toast.ToastCompat;
import com.norvenia.stickers.utils.toast.ToastType;
import com.norvenia.stickers.utils.toast.ToastUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import unnamed.ShareActivityRunnable;
import unnamed.TaskDispatchRunnable;

/**
 * Acts as the share list's client and as the watermark client, so the list fragment and the share
 * helpers call back into this activity for the result kind, the watermark state and the share
 * action itself.
 */
public class ShareActivity extends ToolbarActivity implements
        ShareListFragment.Client, ShareActivityHelper.WatermarkClient {
    public static final String TAG = UtilsCommon.makeLogTag("ShareActivity");

    @SuppressLint("StringFormatInvalid")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        applyContentBackground();

        // Only on devices with transitions: the coordinator becomes a transition group so it
        // animates as one unit, and the ad view is kept out of the enter transition.
        if (Utils.hasTransitions(this)) {
            ViewGroup coordinatorLayout = getCoordinatorLayout();
            if (coordinatorLayout != null) {
                coordinatorLayout.setTransitionGroup(true);
            }

            Window window = getWindow();
            if (window != null) {
                Transition transition = window.getEnterTransition();
                if (transition != null) {
                    transition.excludeTarget(R.id.admob_smart, true);
                }
            }
        }

        // A fresh start reads everything from the launch intent. On recreation the code relies on
        // the @State fields holding their saved values, so it only checks that the result is still
        // there.
        if (savedInstanceState == null) {
            Bundle args = getIntent().getExtras();
            // Without a session id there is nothing to show, so the screen closes at once. The
            // overridden finish still sets a result for the caller.
            if (args == null || !args.containsKey("session_id")) {
                Log.e(TAG, "Empty intent extras!");
                finish();
                return;
            }

            // The -1 is only a fallback, since the key's presence was checked above.
            mInputSessionId = args.getDouble("session_id", -1);
            mProcessingResult = args.getParcelable(ProcessingResultEvent.EXTRA_RESULT);

            if (mProcessingResult == null) {
                Log.e(TAG, "Empty intent extras!");
                finish();
                return;
            }

            // Takes the celebrity JSON from the first crop model that has a non-empty one. Later
            // models are ignored, and null models are skipped.
            for (CropNRotateModel cropNRotateModel : mProcessingResult.getCropNRotateModels()) {
                if (cropNRotateModel != null && !TextUtils.isEmpty(cropNRotateModel.uriPair.mCelebrity)) {
                    mCelebrityJson = cropNRotateModel.uriPair.mCelebrity;
                    break;
                }
            }

            mTemplate = args.getParcelable(TemplateModel.EXTRA);
            mFrom = args.getString("from");
            // The OR keeps a value that is already true. On a fresh start the field is still
            // false, so this simply takes the wm_removed extra.
            mWatermarkRemoved = mWatermarkRemoved || args.getBoolean("wm_removed");
            // Keeps an existing downloaded uri and otherwise takes the downloaded_uri extra, which
            // may be absent and then leaves null.
            mDownloadedUri = UtilsCommon.isEmpty(mDownloadedUri) ? (Uri) args.getParcelable("downloaded_uri")
                    : mDownloadedUri;
            mEmotion = args.getParcelable(Emotion.EXTRA);
            mCollageExtras = args.getBundle("EXTRA_COLLAGE");
            mStyleId = args.getString("style_id");
            mLayoutId = args.getString("layout_id");

            CompositionModel composition = args.getParcelable("created_mix");
            Bundle compositionCollageExtras = args.getBundle("created_mix_collage");
            // A passed-in composition is reused only if its template list equals this result's
            // steps and it was made with the same collage extras. For example, a mix created from
            // two steps is dropped when the result now has three. A null composition counts as
            // matching and just yields null.
            boolean sameMix = composition == null
                    || composition.templateModels.equals(mProcessingResult.steps);

            mCreatedComposition = UtilsCommon.equals(mCollageExtras, compositionCollageExtras)
                    && sameMix ? composition : null;

            // The embedded-watermark flag is set as soon as any processing step carries it.
            boolean embeddedWm = false;
            for (CompositionStep step : mProcessingResult.steps) {
                if (step.flags.embeddedWatermark) {
                    embeddedWm = true;
                    break;
                }
            }
            mEmbeddedWm = embeddedWm;
        } else if (mProcessingResult == null) {
            Log.e(TAG, "Empty ProcessingResult!");
            finish();
            return;
        }

        // Celebrity and customShare are not saved state; they are rebuilt from mCelebrityJson and
        // the steps on every create.
        celebrity = ImageSearchAPI.Celebrity.fromJson(mCelebrityJson);
        customShare = Settings.getCustomShare(this, mProcessingResult.steps, celebrity);
        // A custom share that turns off the watermark also counts as embedded, so the
        // ShareFragment created below receives true.
        mEmbeddedWm |= customShare != null && customShare.isNoWatermark();

        // The view model comes from a provider scoped to this activity, so its download result
        // survives recreation. Observing with this activity ties the observer to its lifecycle.
        downloadViewModel = new ViewModelProvider(this).get(DownloadViewModel.class);
        downloadViewModel.result.observe(this, new ToolbarStateObserver(this, 1));

        ViewGroup parentLayout = (ViewGroup) findViewById(R.id.content_frame);
        getLayoutInflater().inflate(R.layout.share_activity, parentLayout, true);

        CompatibilityHelper.applyBottomInsets(this, findViewById(R.id.bottom_bg));
        CompatibilityHelper.applyBottomInsets(this, findViewById(R.id.share_list));

        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentById(R.id.share_content);

        // Only image, video and GIF results are handled. Any other kind throws, because the rest
        // of the screen assumes one of these three.
        switch (mProcessingResult.kind) {
            case IMAGE:
            case VIDEO:
            case GIF: {
                // The video ads client is created at most once, and only when video ads may be
                // shown and an ad id is configured. An empty id leaves it null.
                if (Utils.canShowVideoAds(this) && videoAdsClient == null) {
                    String videoAds = Settings.getAdMobShareVideoId(this);
                    videoAdsClient = TextUtils.isEmpty(videoAds)
                            ? null : new VideoAdsClient(this, videoAds);
                }

                // keep an existing ShareFragment only if it shows the same image
                boolean replaceFragment = !(fragment instanceof ShareFragment
                        && ShareFragment.TAG.equals(fragment.getTag())
                        && mProcessingResult.imageUri.equals(fragment.getArguments() == null ? null
                                : (Uri) fragment.getArguments().getParcelable("EXTRA_IMAGE_URI")));
                // A new fragment is created with mSessionId and the watermark flags.
                // commitAllowingStateLoss lets the swap go ahead even if state was already saved.
                if (replaceFragment) {
                    fragment = ShareFragment.newInstance(
                            mSessionId,
                            mProcessingResult.kind,
                            mProcessingResult.imageUri,
                            mProcessingResult.resultUrl,
                            mCollageExtras,
                            mWatermarkRemoved,
                            mEmbeddedWm);

                    FragmentTransaction ft = fragmentManager.beginTransaction();
                    ft.replace(R.id.share_content, fragment, ShareFragment.TAG);
                    ft.commitAllowingStateLoss();
                }

                // A progress dialog restored by the fragment manager gets the cancel listener
                // reattached here, so cancelling it still stops the running share task.
                if (savedInstanceState != null) {
                    Fragment progress = getSupportFragmentManager().findFragmentByTag(ProgressDialogFragment.TAG);
                    if (progress instanceof ProgressDialogFragment) {
                        ((ProgressDialogFragment) progress).cancelListener = progressCancelListener;
                    }
                }

                fragmentManager = getSupportFragmentManager();
                // The share list is added only once, so a restored one is kept. Packages listed in
                // settings are hidden. Instagram is also hidden when the custom share promotes its
                // own Instagram button, so it does not show up twice.
                if (fragmentManager.findFragmentById(R.id.share_list) == null) {
                    ArrayList<String> ignore = new ArrayList<>();
                    String[] shareIgnorePkg = Settings.getShareIgnorePackages(this);
                    if (!UtilsCommon.isEmpty(shareIgnorePkg)) {
                        ignore.addAll(Arrays.asList(shareIgnorePkg));
                    }

                    if (customShare != null && customShare.isIgPromote(this)) {
                        ignore.add("com.instagram.android");
                    }

                    FragmentTransaction ft = fragmentManager.beginTransaction();
                    ft.replace(R.id.share_list,
                            ShareListFragment.newInstance(mTemplate, ignore, false),
                            ShareListFragment.TAG);
                    ft.commitAllowingStateLoss();
                }

                inflateToolbarMenu(R.menu.share);
                getToolbarMenu();
                setToolbarMenuListener(new Toolbar.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(final MenuItem item) {
                        if (UtilsCommon.isFinishingOrDestroyed(ShareActivity.this) || item == null) {
                            return false;
                        }

                        // Download calls setShareLoading with second set and saveToGallery off.
                        if (item.getItemId() == R.id.download) {
                            setShareLoading(true, false);
                            return true;
                        } else if (item.getItemId() == R.id.share_draw && !isLockedStartNextActivity()) {
                            updateLockTime();

                            String source = mTemplate instanceof CompositionModel
                                    ? ((CompositionModel) mTemplate).source : null;
                            VMAnalyticManager analytics = AnalyticsWrapper.getManager(ShareActivity.this);
                            EventParams.Builder params = EventParams.builder();
                            params.putLong(mTemplate.id, "composition_id");
                            params.putString("from", mFrom);
                            params.putString("tabLegacyId", AnalyticsEvent.toTabLegacyId(source));
                            analytics.sendEvent("sharing_draw_button_tapped", params.build(), false);

                            // Sends the live collage state from saveFragmentState, not the launch
                            // extras, so the draw screen starts from the current edits. Its result
                            // comes back with request code 186.
                            Intent intent = new Intent(ShareActivity.this, ShareDrawTransitionActivityPortrait.class);
                            intent.putExtra("session_id", mInputSessionId);
                            intent.putExtra(TemplateModel.EXTRA, mTemplate);
                            intent.putExtra("from", mFrom);
                            intent.putExtra(ProcessingResultEvent.EXTRA_RESULT, mProcessingResult);
                            intent.putExtra("EXTRA_COLLAGE", saveFragmentState());
                            intent.putExtra("wm_removed", mWatermarkRemoved);
                            View view = findViewById(R.id.collageView);
                            ActivityCompat.startActivityForResult(ShareActivity.this, intent, 186,
                                    Utils.makeTransitionOptions(ShareActivity.this,
                                            view != null ? Pair.create(view, "collage") : null));
                            return true;
                        }

                        return false;
                    }
                });

                // Only neuro portrait templates show the try-another button; for all others it
                // keeps its layout visibility.
                if (NeuroPortraitHelper.isNeuroPortrait(mTemplate)) {
                    View tryAnother = findViewById(R.id.try_another);
                    tryAnother.setVisibility(View.VISIBLE);
                    tryAnother.setOnClickListener(new ToolbarClickListener(this, 0));
                }

                View shareToIg = findViewById(R.id.share_to_ig);
                if (customShare != null && shareToIg != null) {
                    if (customShare.isIgPromote(this)) {
                        shareToIg.setVisibility(View.VISIBLE);
                        shareToIg.setOnClickListener(new ToolbarClickListener(this, 1));
                    }

                    // The configured share alert appears only on a fresh start, so rotating the
                    // screen does not show it again.
                    if (customShare.shareAlert != null
                            && customShare.shareAlert.isValid()
                            && savedInstanceState == null) {
                        Bundle fragArgs = ConfigAlertDialogFragment.show(this, customShare.shareAlert,
                                true, ImageSearchAPI.Celebrity.getValue(celebrity)).getArguments();
                        if (fragArgs != null) {
                            fragArgs.putParcelable(LinkModel.TAG, null); // clear the alert's link
                        }
                    }

                    // With save-on-share and nothing downloaded yet, the result is saved to the
                    // gallery at once if the screen is ready. Otherwise the save is kept in
                    // pendingSave to run later.
                    if (customShare.isSaveOnShare() && UtilsCommon.isEmpty(mDownloadedUri)) {
                        if (isReadyForSave) {
                            setShareLoading(false, true);
                        } else {
                            pendingSave = new ShareActivityRunnable(this, 0);
                        }
                    }
                }

                KtUtils.Companion.checkFileExistsOnResume(this, mProcessingResult.imageUri, new ShareActivityCallback(this));
            }
            break;
            default:
                throw new IllegalStateException("event.kind");
        }
    }

    @Override
    public void updateTitle() {
        setTitleRes(R.string.save_share_title);
        showBackIcon();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 51735 is the login screen started from onShareDismissed. After a successful
        // login the composition flow is retried. It is posted to the main looper so it runs after
        // this callback returns, and only if the activity is still alive.
        if (requestCode == 51735) {
            if (resultCode == RESULT_OK) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (UtilsCommon.isFinishingOrDestroyed(ShareActivity.this)) {
                            return;
                        }

                        onShareDismissed();
                    }
                });
            }
        } else if (requestCode == 936) {
            if (resultCode == RESULT_OK) {
                if (data != null && data.hasExtra("created_mix")) {
                    mCreatedComposition = (CompositionModel) data.getParcelableExtra("created_mix");
                    logShareResult(null, null);
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (UtilsCommon.isFinishingOrDestroyed(ShareActivity.this)) {
                                return;
                            }

                            CreatedDialogFragment.show(ShareActivity.this, mCreatedComposition);
                        }
                    });
                }
            }
            if (resultCode == RESULT_CANCELED) {
                finish();
            }
        } else if (requestCode == 186) {
            if (resultCode == RESULT_OK && data != null && data.getBooleanExtra("wm_removed", false)) {
                new Handler(Looper.getMainLooper()).post(new ShareActivityRunnable(this, 1));
            }
        } else {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.share_content);
            if (fragment != null) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }

            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onShareDismissed() {
        if (!Settings.isCorrectCompositionStepPhotosCount(mProcessingResult)) {
            String message;
            // The 3 here and the 8 below only fill in the messages; the checks themselves are done
            // in Settings.
            int maxEditors = 3;
            String app = getString(R.string.app_name);
            message = getString(R.string.mixes_cant_create, maxEditors, app);
            Utils.showToastText(this, message, ToastType.MESSAGE);
            return;
        }

        if (!Settings.isCorrectCompositionPostprocessPhotosCount(mProcessingResult)) {
            int maxPhotos = 8;
            String message = getString(R.string.post_process_max_photos, maxPhotos);
            Utils.showToastText(this, message, ToastType.MESSAGE);
            return;
        }

        if (!Settings.isCorrectCompositionStepsCount(this, mProcessingResult)) {
            // The message shows the configured constructor maximum plus one. For a configured 4,
            // the message says 5.
            int maxSteps = Settings.getConstructorMaxStepsCount(this) + 1;
            Utils.showToastText(this, getString(R.string.combo_max_steps_body, maxSteps), ToastType.TIP);
            return;
        }

        removeFragmentCallbacks();

        // If a composition was already created, the server is asked whether it still exists before
        // it is shown again. A 404 clears it and reruns this method, which then goes on to create
        // a new one.
        if (mCreatedComposition != null) {
            ProgressDialogFragment fragment = ProgressDialogFragment.show(this, getSupportFragmentManager());
            if (fragment != null) {
                fragment.cancelListener = progressCancelListener;
            }

            // Checking if the composition is removed
            RestClient.getClient(this).fetchDoc(mCreatedComposition.id)
                    .enqueue(new Callback<CompositionAPI.Doc>() {
                        @Override
                        public void onFailure(Call<CompositionAPI.Doc> call, Throwable t) {
                            if (UtilsCommon.isFinishingOrDestroyed(ShareActivity.this)) {
                                return;
                            }

                            ProgressDialogFragment.dismissExisting(getSupportFragmentManager());
                            ErrorHandler.showErrorInGroup(ShareActivity.this, t, getCoordinatorLayout());
                        }

                        @Override
                        public void onResponse(Call<CompositionAPI.Doc> call, Response<CompositionAPI.Doc> response) {
                            if (UtilsCommon.isFinishingOrDestroyed(ShareActivity.this)) {
                                return;
                            }

                            ProgressDialogFragment.dismissExisting(getSupportFragmentManager());

                            if (response.code() == 404) {
                                mCreatedComposition = null;
                                onShareDismissed();
                                return;
                            }

                            // For other responses, ErrorHandler deals with any error, and the
                            // dialog is shown and logged only when it returns true.
                            if (!ErrorHandler.handleResponseError(ShareActivity.this, response)) {
                                return;
                            }

                            CreatedDialogFragment.show(ShareActivity.this, mCreatedComposition);
                            logShareResult(null, null);
                        }
                    });
            return;
        }

        boolean isLoggedIn = UserToken.hasToken(getApplicationContext());

        // Without a token the login screen opens and the method stops. Its result comes back in
        // here through request 51735.
        if (!isLoggedIn) {
            Intent intent = CompositionLoginActivity.createIntent(this,
                    CompositionLoginActivity.From.Create, -1, false);
            withExtraTheme(intent);
            startActivityForResult(intent, 51735);
        }

        if (!isLoggedIn) {
            return;
        }

        Intent intent = new Intent(this, CompositionPostActivityPortrait.class);
        intent.putExtra("session_id", mSessionId);
        intent.putExtra(TemplateModel.EXTRA, mTemplate);
        intent.putExtra(ProcessingResultEvent.EXTRA_RESULT, mProcessingResult);
        intent.putExtra("EXTRA_COLLAGE", mCollageExtras);
        intent.putExtra("from", mFrom);
        withExtraTheme(intent);
        // Video results open the post screen without the shared collage transition, while other
        // kinds animate the collage view into it.
        if (mProcessingResult.kind == ProcessingResultEvent.Kind.VIDEO) {
            startActivityForResult(intent, 936);
        } else {
            View view = findViewById(R.id.collageView);
            ActivityCompat.startActivityForResult(this, intent, 936,
                    Utils.makeTransitionOptions(this, view != null ? Pair.create(view, "collage") : null));
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////

    public final ProgressDialogFragment.OnCancelListener progressCancelListener = new ProgressDialogFragment.OnCancelListener() {
        // Cancelling the progress dialog cancels the share service only when the service's session
        // id equals this screen's mSessionId. A task belonging to another session keeps running.
        @Override
        public void onCancelled() {
            FgService service = ShareService.holder.getInstance(ShareActivity.this);
            if (Double.valueOf(mSessionId).equals(service.sessionId)) {
                service.cancel();
            }
        }
    };

    /**
     * Set to true in onResume and to false in onPause.
     */
    public boolean resumed = false;
    public VideoAdsClient videoAdsClient;
    @State
    protected double mSessionId; // session of the running share task
    @State
    protected double mInputSessionId;
    @State
    protected ProcessingResultEvent mProcessingResult;
    @State
    public TemplateModel mTemplate;
    @State
    protected String mFrom;
    @State
    protected boolean mEmbeddedWm;
    @State
    protected Bundle mCollageExtras;
    @State
    protected boolean mWatermarkRemoved;
    @State
    protected boolean mSecondSaveToDevice;
    @State
    protected Uri mDownloadedUri;
    @State
    protected CompositionModel mCreatedComposition;
    /**
     * This and the next three fields are rendered local files for sharing: image and video, each
     * with and without the watermark. ShareEvent fills them, and shareToTarget reuses them until
     * resetLocalUris clears them.
     */
    @State
    protected Uri mLocalWithStickersUri;
    @State
    protected Uri mLocalVideoWithStickersUri;
    @State
    protected Uri mLocalNoWmWithStickersUri;
    @State
    protected Uri mLocalNoWmVideoWithStickersUri;
    @State
    protected Emotion mEmotion;
    @State
    protected boolean mEmotionClosed;
    @State
    protected String mLayoutId;
    @State
    protected String mStyleId;
    @State
    String mCelebrityJson;
    public ImageSearchAPI.Celebrity celebrity;
    public Settings.CustomShare customShare;
    /**
     * Set in onCreate when a save-on-share must wait because the screen is not ready for saving
     * yet.
     */
    public ShareActivityRunnable pendingSave;
    public DownloadViewModel downloadViewModel;
    public boolean isReadyForSave;
    public ToastCompat toast;
    /**
     * Compared in onPause against the current time to decide whether the toast is dropped.
     */
    public long toastShownAt;
    public final PermissionHelper permissionHelper = new PermissionHelper(this);

    /**
     * Queues the cache cleanup when forced or when any of the four local share uris is set. With
     * allowNextCreate false and all four empty, nothing is queued.
     */
    public void clearShareCache(boolean allowNextCreate) {
        if (allowNextCreate
                || !UtilsCommon.isEmpty(mLocalWithStickersUri)
                || !UtilsCommon.isEmpty(mLocalVideoWithStickersUri)
                || !UtilsCommon.isEmpty(mLocalNoWmWithStickersUri)
                || !UtilsCommon.isEmpty(mLocalNoWmVideoWithStickersUri)) {
            ShareCacheCleanerService.enqueueCleanup(this);
        }
    }

    @Override
    public void finish() {
        // Removing the sticky reward here keeps it from being delivered again to a later screen.
        EventBus.getDefault().removeStickyEvent(RewardedEvent.class);

        Intent data = new Intent();
        data.putExtra("wm_removed", mWatermarkRemoved);
        data.putExtra("downloaded_uri", mDownloadedUri);

        // The collage extras are sent only together with a composition, matching how onCreate
        // compares them on the next launch.
        if (mCreatedComposition != null) {
            data.putExtra("created_mix", mCreatedComposition);
            data.putExtra("created_mix_collage", mCollageExtras);
        }

        setResult(RESULT_OK, data);

        // Passing true always queues the cleanup, whatever the uris hold.
        clearShareCache(true);

        super.finish();
    }

    @Override
    public void onResume() {
        super.onResume();

        resumed = true;
        if (UtilsCommon.isFinishingOrDestroyed(this)) {
            return;
        }

        // A toast hidden in onPause is shown again when the screen returns, and toastShownAt is
        // reset to 0.
        if (toast != null) {
            toast.show();
            toastShownAt = 0;
        }
    }

    @Override
    public void onPause() {
        resumed = false;

        if (toast != null) {
            toast.cancel();
            // The toast is dropped once more than 3 seconds have passed since toastShownAt. With
            // toastShownAt at 0, as onResume leaves it, the gap is always larger, so the next
            // pause drops it.
            if ((System.currentTimeMillis() - toastShownAt) > 3 * 1000) {
                toast = null;
            }
        }

        super.onPause();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Intents from the foreground notification only bring the screen forward. They do not
        // replace the launch intent, whose extras onCreate reads.
        if (intent != null && !intent.getBooleanExtra("from_foreground_notification", false)) {
            setIntent(intent);
        }
    }

    @Override
    public String getResultUrl() {
        return mProcessingResult.resultUrl;
    }

    /**
     * Returns false once the watermark is removed or when the content is not a ShareFragment.
     * Otherwise it is true only if the collage holds a watermark sticker.
     */
    public boolean hasWatermarkSticker() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.share_content);
        if (mWatermarkRemoved || !(fragment instanceof ShareFragment)) {
            return false;
        }
        CollageView collageView = ((ShareFragment) fragment).collageView;
        return collageView != null && collageView.getWatermarkSticker() != null;
    }

    public void shareToTarget(Intent intent, AppShareItem item, File file) {
        removeFragmentCallbacks();

        String packageName = item.getPackageNameOrNull();
        // isVideo is true when a GIF result goes to a share item of kind VIDEO, or when an image
        // result goes to a package TiktokUtils recognises.
        boolean isVideo = mProcessingResult.kind == ProcessingResultEvent.Kind.GIF && item.kind == ProcessingResultEvent.Kind.VIDEO
                || mProcessingResult.kind == ProcessingResultEvent.Kind.IMAGE && TiktokUtils.Companion.isIntentHandlerAvailable(packageName);
        // The no-watermark renders are used only for that package, and only while a watermark
        // sticker is actually present.
        boolean needRemoveWatermark = TiktokUtils.Companion.isIntentHandlerAvailable(packageName) && hasWatermarkSticker();
        Uri fileWithStickers = needRemoveWatermark ? mLocalNoWmWithStickersUri : mLocalWithStickersUri;
        Uri videoWithStickers = needRemoveWatermark ? mLocalNoWmVideoWithStickersUri : mLocalVideoWithStickersUri;

        // When a needed render is missing, ShareService starts with a fresh random id stored in
        // mSessionId. The matching ShareEvent then fills the uris and calls startShareIntent,
        // which comes back here with the files present.
        if (UtilsCommon.isEmpty(fileWithStickers)
                || (isVideo && UtilsCommon.isEmpty(videoWithStickers))) {
            ProgressDialogFragment fragment = ProgressDialogFragment.show(
                    ShareActivity.this, getSupportFragmentManager());
            if (fragment != null) {
                fragment.cancelListener = progressCancelListener;
            }

            ShareService.start(this,
                    mProcessingResult.imageUri, fileWithStickers, saveFragmentState(),
                    ShareActivityHelper.buildFileName(mTemplate, mProcessingResult.kind),
                    mSessionId = BaseEvent.nextRandom(), isVideo, needRemoveWatermark, intent, item);
            return;
        }

        Uri uri = isVideo ? videoWithStickers : fileWithStickers;

        try {
            // If the TikTok share succeeds it is logged and nothing else is sent. If it fails, the
            // generic intent path below is used.
            if (TiktokShare.Companion.isTiktokAvailable(this, packageName)
                    && TiktokShare.Companion.shareVideo(this, Settings.getShareIgTag(this), uri)) {
                logShareResult(item.resolveInfo, null);
                return;
            }

            boolean isVideoShare = isVideo || mProcessingResult.kind == ProcessingResultEvent.Kind.VIDEO;
            intent.setType(isVideoShare ? "video/*" : "image/*");

            ShareActivityHelper.putShareStream(this, intent, uri);

            // The intent targets the chosen activity directly, so no app chooser appears.
            intent.setClassName(packageName, item.resolveInfo.activityInfo.name);

            if (SnapchatUtils.Companion.isIntentHandlerAvailable(packageName)
                    && SnapchatUtils.Companion.canShareDeepLink()) {
                // The deep link uses the created composition's share url first. Next comes the
                // template's url, when the template is a composition with as many templates as the
                // result has steps. If neither has a url, a fixed store link is used.
                String docShareUrl;
                if (mCreatedComposition != null) {
                    docShareUrl = mCreatedComposition.docShareUrl;
                } else if (mTemplate instanceof CompositionModel
                        && mProcessingResult.steps.size() == ((CompositionModel) mTemplate).templateModels.size()) {
                    docShareUrl = ((CompositionModel) mTemplate).docShareUrl;
                } else {
                    docShareUrl = null;
                }
                String deepLink = TextUtils.isEmpty(docShareUrl)
                        ? "https://play.google.com/store/apps/details?id=com.informe.barbify"
                        : docShareUrl;
                SnapchatCommon.Companion.prepareIntent(this, intent, mProcessingResult.getResultContent(), file, deepLink);
            }

            // Instagram targets go through IgShare rather than the intent. supported needs the
            // package to be Instagram plus either system sharing, the settings flag or a known
            // celebrity.
            if (IgUtils.Companion.isInstagram(item.getPackageName())) {
                ResolveInfo resolveInfo = item.resolveInfo;
                boolean isSystemSharing = resolveInfo != null
                        && "stub_resolve_pkg_share_to_ig".equals(resolveInfo.resolvePackageName);
                boolean supported = IgUtils.Companion.isInstagram(packageName)
                        && (isSystemSharing || Settings.isShowIgShareDialog(this) || celebrity != null);

                File igFile = new File(uri.getPath());
                String shareIgTag = Settings.CustomShare.getShareIgTag(customShare, celebrity);
                String igTitle;
                String igMessage;
                // Title and message are filled only when a share tag exists. The message format
                // receives the celebrity value and is formatted with the US locale.
                if (!TextUtils.isEmpty(shareIgTag)) {
                    igTitle = LocalizedString.getLocalized(this, customShare.igTagTitle);
                    String messageFormat = LocalizedString.getLocalized(this, customShare.igTagMessage);
                    igMessage = TextUtils.isEmpty(messageFormat) ? null
                            : String.format(Locale.US, messageFormat, ImageSearchAPI.Celebrity.getValue(celebrity));
                } else {
                    igTitle = null;
                    igMessage = null;
                }

                IgShare.Companion.share(ShareActivity.this, item,
                        new WebShareData(
                                null,
                                mProcessingResult.remoteUri,
                                new int[]{1},
                                shareIgTag,
                                false,
                                false,
                                false,
                                new WebShareIgData(
                                        supported, isSystemSharing,
                                        igTitle,
                                        igMessage,
                                        null),
                                WebShareSnapchatData.Companion.getEMPTY()),
                        igFile,
                        mTemplate.legacyId,
                        null);
            } else {
                startActivity(intent);
            }

            logShareResult(item.resolveInfo, null);
        } catch (Throwable e) {
            e.printStackTrace();
            Utils.showToast(this, R.string.share_error, ToastType.ERROR);
        }
    }

    /**
     * second is null for share actions and carries the second-save flag for downloads.
     */
    public void logShareResult(ResolveInfo resolveInfo, Boolean second) {
        ShareActivityHelper.sendSaveAndShareAnalytics(
                this, resolveInfo, mTemplate, mProcessingResult, mFrom,
                hasWatermarkSticker(), mStyleId, mLayoutId, second);
    }

    @Override
    public String getAdPlacement() {
        return "share";
    }

    @Override
    public void hideAdBanner(boolean animate) {
        // An animated hide destroys the ad view and loads a placeholder into the same container.
        if (animate) {
            destroyAdView();
            SmartAdDummy.Companion.loadDummy(this, getAdContainer(), "smart_sharing");
        } else {
            super.hideAdBanner(animate);
        }
    }

    @Override
    public VideoAdsClient getVideoAdsClient() {
        return videoAdsClient;
    }

    public boolean isWatermarkRemoved() {
        return mWatermarkRemoved;
    }

    @Override
    public void startShareIntent(Intent intent, AppShareItem item) {
        // Snapchat targets are handed to KtUtils.launch with a task runnable. All other targets
        // share directly, with no file.
        if (SnapchatUtils.Companion.isIntentHandlerAvailable(item.getPackageNameOrNull())) {
            KtUtils.Companion.launch(new TaskDispatchRunnable(this, 21, intent, item));
        } else {
            shareToTarget(intent, item, null);
        }
    }

    public Double getInputSessionId() {
        return mInputSessionId;
    }

    @Override
    public void sendBackAnalytics(boolean back) {
        super.sendBackAnalytics(back);
    }

    @Override
    public void loadAdBanner(boolean animate) {
        // Neuro portrait templates always load the banner without animation.
        super.loadAdBanner(animate && !NeuroPortraitHelper.isNeuroPortrait(mTemplate));
    }

    @Override
    public ProcessingResultEvent.Kind getResultKind() {
        return mProcessingResult.kind;
    }

    @Override
    public boolean hasCompositionShare() {
        return Settings.isShowCreateCompositionOnShare(this, mTemplate, mProcessingResult);
    }

    @Override
    public boolean isCompositionShareEnabled() {
        // Composition sharing is enabled only when all three limits used by onShareDismissed pass.
        return Settings.isCorrectCompositionStepPhotosCount(mProcessingResult)
                && Settings.isCorrectCompositionStepsCount(this, mProcessingResult)
                && Settings.isCorrectCompositionPostprocessPhotosCount(mProcessingResult);
    }

    /**
     * Sticky, so a reward posted before this screen subscribed is still delivered. With
     * save-on-share, the gallery save runs only on the first reward, because wasRemoved blocks
     * repeats.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void handle(RewardedEvent event) {
        if (UtilsCommon.isFinishingOrDestroyed(this)) {
            return;
        }

        boolean wasRemoved = mWatermarkRemoved;
        mWatermarkRemoved = true;

        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.share_content);
        if (fragment instanceof ShareFragment) {
            ((ShareFragment) fragment).removeWatermark();
        }

        if (customShare != null && customShare.isSaveOnShare() && !wasRemoved) {
            setShareLoading(false, true);
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void handle(ShareErrorEvent event) {
        // Only errors for the current share session are handled. The sticky event is removed so it
        // is not delivered again, and the error shows only if a progress dialog was actually
        // dismissed.
        if (UtilsCommon.isFinishingOrDestroyed(this) || event.sessionId != mSessionId) {
            return;
        }

        EventBus.getDefault().removeStickyEvent(event);

        if (ProgressDialogFragment.dismissExisting(getSupportFragmentManager())) {
            ErrorLocalization.logAndShowError(getApplicationContext(), TAG, event.error);
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void handle(ShareEvent event) {
        if (UtilsCommon.isFinishingOrDestroyed(this) || event.sessionId != mSessionId) {
            return;
        }

        EventBus.getDefault().removeStickyEvent(event.getClass());

        // If no progress dialog was open, the event is dropped without sharing.
        if (!ProgressDialogFragment.dismissExisting(getSupportFragmentManager())) {
            return;
        }

        Log.i(TAG, "share link: " + event.imageUri);
        if (UtilsCommon.isEmpty(event.imageUri)) {
            CoordinatorLayout layout = getCoordinatorLayout();
            if (layout != null) {
                Snackbar.make(layout, R.string.share_error, Snackbar.LENGTH_LONG).show();
            } else {
                Utils.showToast(this, R.string.share_error, ToastType.ERROR);
            }
            return;
        }

        // An event with saveToGallery fills the no-watermark pair, and any other event fills the
        // regular pair that shareToTarget reads.
        if (event.saveToGallery) {
            mLocalNoWmWithStickersUri = event.imageUri;
            mLocalNoWmVideoWithStickersUri = event.fileUri;
        } else {
            mLocalWithStickersUri = event.imageUri;
            mLocalVideoWithStickersUri = event.fileUri;
        }

        AppShareItem shareItem = event.shareItem;
        ActivityInfo activityInfo = shareItem.resolveInfo.activityInfo;
        // The hint toast is shown for every target except Instagram, and also when the item lacks
        // activity or application info.
        if (activityInfo == null
                || activityInfo.applicationInfo == null
                || !IgUtils.Companion.isInstagram(shareItem.getPackageNameOrNull())) {
            String toastText = getString(R.string.share_toast, "#dollme");

            View toastView = getLayoutInflater().inflate(R.layout.share_toast, null, false);
            ((TextView) toastView).setText(toastText);

            ToastCompat toast = ToastUtils.makeToast(this, toastText, ToastType.MESSAGE);
            toast.setView(toastView);
            toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL,
                    0, -getResources().getDimensionPixelSize(R.dimen.toolbar_height));
            toast.show();
        }

        // Goes back into the share flow, which now finds the rendered files.
        startShareIntent(event.intent, shareItem);
    }

    @Override
    public boolean canDownloadStyled() {
        return true;
    }

    /**
     * finishEditing commits any edit in progress before the collage state is saved. The result is
     * a clone, and it is null when there is no ShareFragment or no collage view.
     */
    public Bundle saveFragmentState() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.share_content);
        if (fragment instanceof ShareFragment) {
            ShareFragment shareFragment = (ShareFragment) fragment;
            Bundle fragmentBundle = null;
            if (shareFragment.collageView != null) {
                fragmentBundle = new Bundle();
                shareFragment.collageView.finishEditing();
                shareFragment.collageView.saveState(fragmentBundle);
            }
            return fragmentBundle != null ? (Bundle) fragmentBundle.clone() : null;
        }
        return null;
    }

    @Override
    public void setShareLoading(final boolean second, final boolean saveToGallery) {
        removeFragmentCallbacks();

        // The flag is stored before the permission request, so it is kept even if the save has to
        // wait for that request.
        mSecondSaveToDevice = second;
        String permission = PermissionHelper.getStoragePermission();
        ShareActivityCallback callback = new ShareActivityCallback(this);
        // If the storage permission is not granted yet, the method stops here and the callback is
        // handed to the permission request.
        if (!permissionHelper.requestPermission(permission, true, callback)) {
            return;
        }

        logShareResult(null, second);
        ShareActivityHelper.handlePostDownload(this, downloadViewModel,
                new DownloadUniqueId(mProcessingResult.imageUri, null, mProcessingResult.resultUrl, saveFragmentState()),
                mLocalWithStickersUri, saveToGallery,
                saveToGallery ? mDownloadedUri : null);
    }

    @Override
    public String getLegacyId() {
        return mTemplate.legacyId;
    }

    /**
     * Cancels the pending tutorial on the collage view so it does not appear over a share or save
     * that is starting.
     */
    public void removeFragmentCallbacks() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.share_content);
        if (fragment instanceof ShareFragment) {
            ShareFragment shareFragment = (ShareFragment) fragment;
            View collageView = shareFragment.collageView;
            if (collageView != null) {
                collageView.removeCallbacks(shareFragment.showTutorialRunnable);
            }
        }
    }

    public void resetLocalUris() {
        // The cleanup is queued before the uris are cleared, because clearShareCache checks them.
        // Once they are null, the next share renders fresh files.
        clearShareCache(false);
        mLocalWithStickersUri = null;
        mLocalVideoWithStickersUri = null;
        mLocalNoWmWithStickersUri = null;
        mLocalNoWmVideoWithStickersUri = null;
    }

    public ArrayList<CompositionStep> getCompositionSteps() {
        return mProcessingResult.steps;
    }

    /**
     * Builds the launch intent with exactly the keys onCreate reads, aimed at the portrait
     * subclass. session_id is always set, and the result must not be null or the screen closes at
     * once.
     */
    public static Intent createIntent(Context context, double inputSessionId, TemplateModel template,
                                      ProcessingResultEvent result, Bundle collageExtras,
                                      Bundle compositionCollage, CompositionModel composition,
                                      boolean noWm, Uri downloadedUri, String from, Emotion emotion,
                                      String effectId, String layoutId) {
        Intent intent = new Intent(context, ShareActivityPortrait.class);
        intent.putExtra("session_id", inputSessionId);
        intent.putExtra(TemplateModel.EXTRA, template);
        intent.putExtra(ProcessingResultEvent.EXTRA_RESULT, result);
        intent.putExtra("EXTRA_COLLAGE", collageExtras);
        intent.putExtra("wm_removed", noWm);
        intent.putExtra("created_mix", composition);
        intent.putExtra("created_mix_collage", compositionCollage);
        intent.putExtra("downloaded_uri", downloadedUri);
        intent.putExtra("from", from);
        intent.putExtra(Emotion.EXTRA, emotion);
        intent.putExtra("style_id", effectId);
        intent.putExtra("layout_id", layoutId);
        return intent;
    }
}
