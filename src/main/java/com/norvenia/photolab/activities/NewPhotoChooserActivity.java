/*
 * Runs the photo chooser screen for a template or composition. It builds the launch intents and
 * lays out a collapsing preview header above a container that holds either a camera preview or a
 * pager. Chosen photos go either straight to processing or on to crop. onCreate reads the template
 * from the intent or the saved state, sets the layout flags before super.onCreate, then sizes and
 * loads the preview images. It ends in resetLazyInit, which calls updateCameraMode to put the
 * right fragment in the container. Header movement comes from AppBarLayout offset callbacks and a
 * CustomBehavior with expanded, middle and collapsed positions. Composition counters, likes,
 * bookmarks and descriptions stay current through REST callbacks and sticky EventBus events, and
 * each handler removes its event once it has applied it.
 */
package com.norvenia.photolab.activities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.transition.Transition;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckedTextView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.core.widget.TextViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.evernote.android.state.State;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.appbar.CustomBehavior;
import com.google.android.material.color.MaterialColors;
import com.informe.barbify.R;
import com.norvenia.analytics.vmanalytics.EventParams;
import com.norvenia.analytics.vmanalytics.VMAnalyticManager;
import com.norvenia.photolab.activities.portrait.NewPhotoChooserActivityPortrait;
import com.norvenia.photolab.activities.web_banner.WebBannerActivity;
import com.norvenia.photolab.adapters.OnItemClickListener;
import com.norvenia.photolab.adapters.TagChipAdapter;
import com.norvenia.photolab.ads.WebSpinnerPreloadManager;
import com.norvenia.photolab.client.CompositionAPI;
import com.norvenia.photolab.client.Profile;
import com.norvenia.photolab.client.RestClient;
import com.norvenia.photolab.client.UserToken;
import com.norvenia.photolab.controls.CheckableImageView;
import com.norvenia.photolab.controls.CollapsingView;
import com.norvenia.photolab.controls.PhotoChooser;
import com.norvenia.photolab.controls.PhotoChooserPreviewOverlayController;
import com.norvenia.photolab.controls.ViewVisibilitySwitcher;
import com.norvenia.photolab.controls.coordinatorlayout.CollapsingCompositionLayout;
import com.norvenia.photolab.controls.coordinatorlayout.CollapsingImageLayout;
import com.norvenia.photolab.controls.coordinatorlayout.ComboActionPanelTransformer;
import com.norvenia.photolab.controls.coordinatorlayout.PhotoChooserOverlayOffsetChangedListener;
import com.norvenia.photolab.controls.tutorial.PhotoChooserMultiMoveTutorialLayout;
import com.norvenia.photolab.controls.tutorial.PhotoChooserStarTutorialLayout;
import com.norvenia.photolab.db.BlockedContentSource;
import com.norvenia.photolab.db.HistorySource;
import com.norvenia.photolab.doll.DollActivity;
import com.norvenia.photolab.events.BaseEvent;
import com.norvenia.photolab.events.CommentsCountChangedEvent;
import com.norvenia.photolab.events.DescriptionChangedEvent;
import com.norvenia.photolab.events.NewRepostEvent;
import com.norvenia.photolab.events.RewardedEvent;
import com.norvenia.photolab.fragments.ConfigAlertDialogFragment;
import com.norvenia.photolab.fragments.NationsWarningDialogFragment;
import com.norvenia.photolab.fragments.PhotoChooserCameraPreviewFragment;
import com.norvenia.photolab.fragments.PhotoChooserImageFragment;
import com.norvenia.photolab.fragments.PhotoChooserPagerFragment;
import com.norvenia.photolab.fragments.PhotoChooserWebTutorialDialogFragment;
import com.norvenia.photolab.fragments.PhotoMultiListFragment;
import com.norvenia.photolab.fragments.ProCompositionFragment;
import com.norvenia.photolab.fragments.ProCompositionWatchVideoDialogFragment;
import com.norvenia.photolab.loaders.FeedLoader;
import com.norvenia.photolab.models.AdType;
import com.norvenia.photolab.models.Banner;
import com.norvenia.photolab.models.CategoryModel;
import com.norvenia.photolab.models.CompositionModel;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.models.config.Alert;
import com.norvenia.photolab.models.config.LocalizedString;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.models.neuroport.NeuroPortraitHelper;
import com.norvenia.photolab.services.OpeProcessor;
import com.norvenia.photolab.utils.AdHelper;
import com.norvenia.photolab.utils.CompatibilityHelper;
import com.norvenia.photolab.utils.KtUtils;
import com.norvenia.photolab.utils.PermissionHelper;
import com.norvenia.photolab.utils.SoundControlState;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.VideoAdsClient;
import com.norvenia.photolab.utils.analytics.AnalyticsDeviceInfo;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper;
import com.norvenia.photolab.utils.lifecycle.OnBackPressedListener;
import com.norvenia.photolab.utils.video.SimplePlayerEventsListener;
import com.norvenia.photolab.utils.video.VideoPlayerManager;
import com.norvenia.photolab.utils.video.VideoProxy;
import com.norvenia.stickers.utils.DisplayDimension;
import com.norvenia.stickers.utils.FileExtension;
import com.norvenia.stickers.utils.GlideUtils;
import com.norvenia.stickers.utils.UtilsCommon;
import com.norvenia.stickers.utils.toast.ToastType;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import unnamed.PhotoChooserDismissListener;
import unnamed.TaskRunnable;
import unnamed.TaskSupplier;
import unnamed.ToolbarDismissListener;

/**
 * Serves as the client of PhotoChooserPagerFragment and as its camera-click processor.
 * updateCameraMode hands this instance to the pager fragment and to the camera preview fragment
 * each time it places or finds one.
 */
public class NewPhotoChooserActivity extends UploaderSensitiveActivity implements PhotoChooserPagerFragment.PhotoChooserClient,
        PhotoChooserPagerFragment.OnCameraClickProcessor {
    public static final String LOG_TAG = UtilsCommon.getLogTag("NewPhotoChooserActivity");

    /**
     * Camera-first mode comes from Settings for this template, and the tutorial is never
     * suppressed. buildIntent fills in everything else.
     */
    public static Intent newIntent(Context context, TemplateModel template) {
        boolean cameraPhotoChooser = Settings.isCameraPhotoChooser(context, template);
        return buildIntent(context, template, cameraPhotoChooser, false);
    }

    /**
     * Targets the portrait subclass. The title is chosen in order: the pro combo default name when
     * profiles are not allowed and a pro composition is opened in the free version; the
     * select-photo string for neuro portrait or doll templates; otherwise the template title. The
     * id is also stored on its own so onCreate can log it if unparcelling the template fails. The
     * caller's screen name is added only when the context is an Activity, otherwise null.
     */
    public static Intent buildIntent(Context context, TemplateModel template, boolean startCamera,
                                           boolean suppressTutorial) {
        Intent intent = new Intent(context, NewPhotoChooserActivityPortrait.class);
        String title = !Utils.isProfileAllowed(context) && template instanceof CompositionModel &&
                template.isPro && Utils.isFreeVersion(context) ? context.getString(R.string.pro_combo_default_name) :
                NeuroPortraitHelper.isNeuroPortrait(template) || DollActivity.isDollTemplate(template) ? context.getString(R.string.constructor_select_photo) : template.title;
        intent.putExtra(Intent.EXTRA_TITLE, title);
        intent.putExtra(TemplateModel.EXTRA, template);
        intent.putExtra("log_template_id", template.id);
        intent.putExtra("suppress_tutorial", suppressTutorial);
        intent.putExtra("start_camera", startCamera);
        String fromTab = context instanceof Activity ? AnalyticsUtils.getScreenName(((Activity) context)) : null;
        intent.putExtra("from_tab_or_activity", fromTab);
        return intent;
    }

    /**
     * Same as newIntent plus the deep-link flag, which onCreate stores in mFromDeepLink and
     * getNavigationParentIntent reads to decide whether up-navigation has a parent.
     */
    public static Intent newDeepLinkIntent(Context context, TemplateModel template) {
        Intent intent = buildIntent(context, template, Settings.isCameraPhotoChooser(context, template), false);
        intent.putExtra("from_deep_link", true);
        return intent;
    }

    /**
     * onCreate honours the lazy-init flag only on first creation and only with a preview layout.
     * The category id is stored only when positive, so null, 0 or -5 leave the extra out. onCreate
     * then passes null rather than the -1 default.
     */
    public static Intent newLazyInitIntent(Context context, TemplateModel template, Integer forceCategoryId,
                                           boolean startCamera) {
        Intent intent = buildIntent(context, template, startCamera, false);
        intent.putExtra("lazy_init_photo_chooser", true);
        if (forceCategoryId != null && forceCategoryId.intValue() > 0) {
            intent.putExtra("force_category_id", forceCategoryId);
        }
        return intent;
    }

    /**
     * Given to PhotoChooserWebTutorialDialogFragment.show as its callback every time
     * showWebTutorialIfNeeded shows the web tutorial.
     */
    public final ToolbarDismissListener tutorialCallback = new ToolbarDismissListener(this, 1);

    public TemplateModel template;
    public CompositionModel composition;

    public boolean isComposition;
    public boolean proCombo;

    /**
     * True when the header shows the result and the original side by side through
     * CollapsingCompositionLayout. It can only be true together with mWithPreviewLayout, and is
     * decided once on first creation.
     */
    @State
    boolean mWithOriginalLayout;
    /**
     * False selects the no-preview layout, which has no collapsing preview, no overlay button and
     * no toolbar menu.
     */
    @State
    boolean mWithPreviewLayout;
    /**
     * Whether the shared container holds the camera preview rather than the pager. Only onCreate
     * and updateCameraMode write it; permission checks, the tutorial and the header click logic
     * read it.
     */
    @State
    protected boolean mInCamera;
    /**
     * Mirrors !hasRequiredPermissions() as last refreshed. While it is true, the overlay and
     * preview click handlers ignore taps.
     */
    @State
    boolean mNoPermissions;

    public AppBarLayout appBarLayout;
    public CoordinatorLayout appBarCoordinator;
    public CollapsingToolbarLayout collapsingToolbar;
    public ComboActionPanelTransformer comboActionPanel;
    /**
     * Scroll flags of the collapsing toolbar as configured in onCreate, which are the camera-first
     * flags when startCamera is set. refreshPermissionState restores them after it has set the
     * flags to 0.
     */
    public int appBarScrollFlags;

    /**
     * Switches between the large preview frame and the overlay button. onDestroy detaches its
     * global layout listeners.
     */
    public ViewVisibilitySwitcher visibilitySwitcher;

    /**
     * Final header preview size in pixels, computed once in onCreate. It also sizes the image
     * requests, goes to the camera fragment as an argument and becomes the offset listener's
     * scroll range.
     */
    public int previewSideSize;
    public int toolbarHeight;

    /**
     * Set whenever a chosen photo is passed on to crop or processing. onResume reads it once for
     * the multi-move hint and then clears it.
     */
    @State
    boolean mReturnedFromCrop;
    /**
     * Models supplied through the intent. When this is non-empty the chooser acts as a picker that
     * hands its result back (see startCropOrReturn and the crop result case). It also skips
     * history, warnings and ad preloading.
     */
    public CropNRotateModel[] cropModels;

    public Toolbar actionToolbar;
    public View categoryContainer;
    @State
    CategoryModel mCategoryModel;
    /**
     * Boxed, so it stays null when it was not read from the intent. getNavigationParentIntent then
     * falls back to the intent extra.
     */
    @State
    protected Boolean mFromDeepLink;
    /**
     * Starts from the intent and becomes true once the web tutorial has been shown, through the
     * assignment inside showWebTutorialIfNeeded, which keeps it from showing a second time.
     */
    @State
    protected boolean mSuppressTutorial;

    /**
     * When true, onResume increments the analytics photo chooser id once and clears the flag.
     * Every hand-off of a chosen photo sets it again.
     */
    @State
    protected boolean mIncreasePhotoChooserId = false;
    /**
     * Camera-first request from the intent. It stays fixed while mInCamera changes, and it gates
     * onCameraClick.
     */
    public boolean startCamera;

    /**
     * Height of the tags row, or 0 when the row is not shown. It is added both to the header
     * height and to the vertical space reserved under the header.
     */
    public int tagsListHeight;
    public TagChipAdapter tagAdapter;

    /**
     * Shared by the like, repost and comment buttons, whether those buttons come from the bottom
     * badge panel or from toolbar menu action views.
     */
    public final View.OnClickListener actionClickListener = new NewPhotoChooserActionClickListener(this);
    /**
     * inflateToolbarMenu can reassign this to the menu item's action view, so it refers to
     * whichever view was bound last. The same holds for the repost and comment buttons.
     */
    public AppCompatCheckedTextView likeButton;
    public AppCompatTextView repostButton;
    public AppCompatTextView commentButton;
    public Toolbar.OnMenuItemClickListener toolbarMenuListener;
    /**
     * Non-null once the star tutorial popup has been created. The delayed task in onCreate checks
     * it so that no second popup is made.
     */
    public PopupWindow starTutorialPopup;

    /**
     * Non-null once a reward has been earned, either from the sticky event or directly from the ad
     * callback. onResume then relaunches the pro combo.
     */
    public RewardedEvent rewardedEvent;
    public VideoPlayerManager videoPlayerManager;
    /**
     * Taken from the template only with the original layout; otherwise it is null, which rules out
     * video.
     */
    public String resultPreviewVideoUrl;
    @State
    public boolean hasVideo;
    public PlayerView playerView;
    public SoundControlState soundControlState;
    /**
     * Gets the first chance at toolbar menu clicks; null when nothing takes them over.
     */
    public Toolbar.OnMenuItemClickListener menuItemClickListener;
    /**
     * Shown once from onEnterAnimationComplete when it is not already showing.
     */
    public PhotoChooserPreviewOverlayController previewOverlayController;
    /**
     * Receives app bar offsets for the overlay card. updateCameraMode replays its last offset
     * after changing useTabsOffset.
     */
    public PhotoChooserOverlayOffsetChangedListener overlayOffsetListener;
    /**
     * Fallback that forces lazy init after 3 s. While it is non-null, lazy init has not run yet,
     * and onResume uses this to defer the ad preload.
     */
    public Runnable lazyInitRunnable;
    /**
     * Set by onResume when the ad preload is deferred and cleared by showInterstitialIfNeeded.
     * onPause runs the preload if the flag is still set.
     */
    public boolean interstitialPending;
    /**
     * Created only for pro combos whose rewarded ad unit id is configured. When it is null, the
     * back press never offers the watch-video dialog.
     */
    public VideoAdsClient videoAdsClient;

    /**
     * As a sticky subscriber it also receives an event posted before it registered. finish removes
     * the sticky event so that the next chooser does not see it.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void handle(RewardedEvent event) {
        this.rewardedEvent = event;
    }

    /**
     * Returns null for plain templates. onCreate caches the result in the composition field, and
     * most code reads that field.
     */
    public CompositionModel getCompositionModel() {
        return (template instanceof CompositionModel) ? (CompositionModel) template : null;
    }

    @Override
    public final int getBaseContentLayout() {
        return 0;
    }

    /**
     * Looks the fragment up by tag rather than by container id, so it returns null while the
     * camera preview occupies the container.
     */
    public final PhotoChooserPagerFragment getPagerFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(PhotoChooserPagerFragment.TAG);
        return (fragment instanceof PhotoChooserPagerFragment) ? (PhotoChooserPagerFragment) fragment : null;
    }

    /**
     * Camera mode needs only the camera permission; 0 is PackageManager.PERMISSION_GRANTED.
     * Gallery mode needs the image read permission as PermissionHelper judges it.
     */
    public final boolean hasRequiredPermissions() {
        boolean hasPermissions = mInCamera ? checkSelfPermission("android.permission.CAMERA") == 0 :
                PermissionHelper.Companion.hasImagePermission(this);
        return hasPermissions;
    }

    /**
     * Chooses between three layouts from flags that onCreate sets before super.onCreate on first
     * creation: no preview, preview with original (side by side), or preview only.
     */
    @Override
    public final int getContentContainerLayout() {
        if (!mWithPreviewLayout) {
            return R.layout.photo_chooser_activity_no_preview;
        } else if (mWithOriginalLayout) {
            return R.layout.photo_chooser_new_composition_activity_content;
        } else {
            return R.layout.photo_chooser_activity_content;
        }
    }


    /**
     * False for a null array and for an empty one alike.
     */
    public final boolean hasCropModels() {
        return !UtilsCommon.isEmpty(cropModels);
    }

    public boolean hasNoCropModels() {
        return !hasCropModels();
    }

    @Override
    @SuppressLint("RtlHardcoded")
    public void onCreate(Bundle savedInstanceState) {
        Resources res = getResources();
        Intent intent = getIntent();

        // Runs before any field or intent extra is read, and is given the saved state along with
        // the intent.
        UtilsCommon.setupIntentExtras(this, intent, savedInstanceState);

        // Landscape is also forced for activities opened from the camera. It changes the preview
        // sizing, the shared-element target and the immediate collapse further down.
        boolean landscape = res.getBoolean(R.bool.landscape) ||
                intent.getBooleanExtra("from_camera", false);

        // -1 marks an unknown id in the failure log. On recreation it stays -1, because the intent
        // is not read.
        long logTemplateId = -1;

        // Unparcelling can throw for a stale or malformed payload. The failure is logged and
        // recorded, and the null check below then finishes the activity.
        try {
            if (savedInstanceState == null) {
                logTemplateId = intent.getLongExtra("log_template_id", -1L);
                mFromDeepLink = intent.getBooleanExtra("from_deep_link", false);
                mSuppressTutorial = intent.getBooleanExtra("suppress_tutorial", false);
                template = intent.getParcelableExtra(TemplateModel.EXTRA);
            } else {
                template = savedInstanceState.getParcelable(TemplateModel.EXTRA);
            }
        } catch (Throwable ex) {
            String message = "getParcelable Template failed: id=" + logTemplateId;
            Log.e(LOG_TAG, message, ex);
            AnalyticsUtils.recordCrash(this, message, ex);
        }

        // Nothing below can run without a template. super.onCreate is still called before finish,
        // because Android throws when an activity's onCreate does not call through to it.
        if (template == null) {
            Log.e(LOG_TAG, "Template is null!");

            AnalyticsUtils.logBreadcrumb("savedInstanceState=" +
                    (savedInstanceState == null ? "null" : savedInstanceState.toString()));
            AnalyticsUtils.logBreadcrumb("fromDeepLink=" + mFromDeepLink);
            AnalyticsUtils.logBreadcrumb("logTemplateId=" + logTemplateId);
            AnalyticsUtils.recordCrash(this, null, new NullPointerException("this.mTemplate = null"));

            super.onCreate(savedInstanceState);
            finish();
            return;
        }
        soundControlState = new SoundControlState(this, template);
        startCamera = intent.getBooleanExtra("start_camera", false);

        // On first creation, camera mode follows the intent unless the template defaults to its
        // IWS tab. On recreation the current value is kept.
        mInCamera = savedInstanceState == null ? startCamera &&
                !template.isIWSTabDefault() : mInCamera;
        if (intent.hasExtra(CropNRotateModel.TAG)) {
            cropModels = (CropNRotateModel[]) Utils.getCropModelArray(intent.getExtras(), CropNRotateModel.TAG);
        }
        composition = getCompositionModel();
        isComposition = template instanceof CompositionModel;
        // A pro combo is a pro composition opened in the free version. Its content is locked
        // behind ProCompositionFragment and a rewarded video, and the header overlay stays
        // disabled.
        proCombo = isComposition && template.isPro && Utils.isFreeVersion(this);
        // Layout flags are decided only on first creation and restored as @State afterwards, so a
        // settings change cannot switch layouts within one session. Neuro portraits and templates
        // without a preview URL get the no-preview layout. The original layout needs a
        // composition, or the original-style setting together with both a result URL and an
        // original URL.
        if (savedInstanceState == null) {
            mIncreasePhotoChooserId = !intent.getBooleanExtra("not_increment_photochooser_id", false);
            mWithPreviewLayout = !NeuroPortraitHelper.isNeuroPortrait(template) && !TextUtils.isEmpty(template.getPreviewUrl(this));
            mWithOriginalLayout = mWithPreviewLayout && (isComposition
                    || (Settings.withOriginalTemplateStyle(this) && !TextUtils.isEmpty(template.resultUrl) && !TextUtils.isEmpty(template.originalUrl)));
        }
        // Comes after the layout flags are set, because getContentContainerLayout chooses the
        // layout from them.
        super.onCreate(savedInstanceState);

        // Logged on first creation only, so a rotation does not count as a second showing.
        if (savedInstanceState == null) {
            String fromTabOrActivity = intent.getStringExtra("from_tab_or_activity");
            VMAnalyticManager analyticManager = AnalyticsWrapper.getAnalyticManager(this);
            EventParams.Builder params = EventParams.builder();
            params.putString("fromTabOrActivity", fromTabOrActivity);
            analyticManager.logEvent("photo_chooser_screen_shown", params.build(), false);
        }
        // Records that a refetch of an outdated composition is running, which keeps the stale copy
        // out of history below.
        boolean dataUpdated = false;
        if (composition != null && Utils.isProfileAllowed(this)) {
            CompositionModel compositionModel = composition;
            // The title becomes a link to the author's profile only when the composition carries a
            // valid user.
            if (getTitleView() != null && compositionModel.isUserValid()) {
                loadUserPic(compositionModel.userProfilePicture);
                getTitleView().setBackgroundResource(R.drawable.default_borderless_selector);
                getTitleView().setOnClickListener(new UserProfileClickListener(this, compositionModel));
            }
            if (composition.outdated) {
                // The stale composition is fetched again with the toolbar update enabled, and the
                // first NewPhotoChooserRunnable variant runs afterwards.
                fetchCompositionThen(true, new NewPhotoChooserRunnable(this, 0));
                dataUpdated = true;
            }
        }

        // History is written once per launch. It is skipped when picking for existing crop models,
        // for fake ids, and while an outdated composition is being refetched.
        if (savedInstanceState == null && !dataUpdated && !hasCropModels() && !TemplateModel.isFakeId(template.id)) {
            HistorySource.putAsync(this, template);
        }

        // The lock overlay is shown, and ProCompositionFragment is added only when the
        // FragmentManager does not already hold it. After recreation the manager restores that
        // fragment itself.
        if (proCombo && isComposition) {
            findViewById(R.id.lock_pro_combo_content).setVisibility(View.VISIBLE);
            FragmentManager fragmentManager = getSupportFragmentManager();
            Fragment proCompositionFragment = fragmentManager.findFragmentByTag(ProCompositionFragment.TAG);
            if (proCompositionFragment == null) {
                FragmentTransaction trans = fragmentManager.beginTransaction();
                CompositionModel composition = (CompositionModel) template;
                Fragment fragment = new ProCompositionFragment();
                Bundle args = new Bundle();
                args.putParcelable(TemplateModel.EXTRA, composition);
                fragment.setArguments(args);
                trans.add(R.id.lock_pro_combo_content, fragment, ProCompositionFragment.TAG);
                trans.commit();
            }
            // An empty ad unit id means no client. That also turns off the watch-video dialog on
            // back press.
            String adMobShareVideoId = Settings.getAdMobShareVideoId(this);
            videoAdsClient = TextUtils.isEmpty(adMobShareVideoId) ? null : new VideoAdsClient(this, adMobShareVideoId);
            if (videoAdsClient != null) {
                final String legacyId = template.legacyId;
                final String videoId = Settings.getAdMobShareVideoId(this);
                // rewarded and clicked are state of this callback alone and feed only the close
                // analytics. A dismissal after a reward logs end_close; one without a reward logs
                // force_close.
                videoAdsClient.callback = new VideoAdsClient.VideoAdCallback() {
                    public boolean rewarded;
                    public boolean clicked;

                    @Override
                    public void onRewardedAdFailedToLoad() {
                    }

                    @Override
                    public void onRewardedAdDismissed() {
                        String closeType = rewarded ? "end_close" : "force_close";
                        AnalyticsEvent.logRewardedVideoClose(NewPhotoChooserActivity.this, legacyId, videoId, closeType,
                                "pro_combo", clicked);
                    }

                    @Override
                    public void onUserEarnedReward() {
                        // Posted as sticky so the event is still there when onResume runs. The
                        // field is set directly as well, so this instance does not depend on the
                        // delivery.
                        rewarded = true;
                        rewardedEvent = new RewardedEvent();
                        EventBus.getDefault().postSticky(rewardedEvent);
                    }

                    @Override
                    public void onRewardedAdClicked() {
                        clicked = true;
                    }

                    @Override
                    public void onRewardedAdLoaded() {
                    }
                };
            }
        }

        // This field value is used by updateCameraMode, updateCollapsingPreview and the offset
        // listener's padding. Two blocks below declare local variables with the same name.
        toolbarHeight = getResources().getDimensionPixelSize(R.dimen.toolbar_height);
        appBarLayout = (AppBarLayout) findViewById(R.id.app_bar_layout);
        appBarCoordinator = findViewById(R.id.coordinator_layout);

        actionToolbar = findViewById(R.id.action_toolbar);
        collapsingToolbar = findViewById(R.id.collapsing_toolbar_layout);
        categoryContainer = findViewById(R.id.category_container);

        // Formats are inferred from the URL's extension only. Both the main request and the feed
        // thumbnail are decoded as previewExt.
        String previewUrl = template.getPreviewUrl(this);
        Uri previewUri = Utils.parseUriOrNull(previewUrl);
        FileExtension.Ext previewExt = FileExtension.toExt(MimeTypeMap.getFileExtensionFromUrl(previewUrl));
        String feedPreviewUrl = isComposition ? ((CompositionModel) template).feedPreviewUrl : null;
        Uri feedUri = Utils.parseUriOrNull(feedPreviewUrl);
        // the feed preview is used as a fallback only if its format can stand in for the main preview
        boolean withFeedPreview = false;
        if (!TextUtils.isEmpty(feedPreviewUrl)) {
            FileExtension.Ext feedExt = FileExtension.toExt(MimeTypeMap.getFileExtensionFromUrl(feedPreviewUrl));
            // For example, a WEBP preview with a WEBP feed image is accepted as the same format,
            // and a WEBP preview with any other feed format is refused. Two formats that are
            // neither WEBP nor GIF are accepted even when they differ.
            withFeedPreview = previewExt == feedExt
                    || (previewExt != FileExtension.Ext.WEBP && feedExt != FileExtension.Ext.WEBP
                    && previewExt != FileExtension.Ext.GIF && feedExt != FileExtension.Ext.GIF);
        }
        // Everything up to the matching else applies to the preview layout only. Without a
        // preview, only the overlay button is hidden.
        if (mWithPreviewLayout) {
            // Camera-first launches switch to a plain AppBarLayout.Behavior and to flags that keep
            // the header collapsed when scrolling back and snap it to an end state. The next read
            // captures these flags in appBarScrollFlags.
            if (startCamera) {
                CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) appBarLayout
                        .getLayoutParams();

                params.setBehavior(new AppBarLayout.Behavior());
                appBarLayout.setLayoutParams(params);

                AppBarLayout.LayoutParams collapsingToolbarLP = (AppBarLayout.LayoutParams) collapsingToolbar
                        .getLayoutParams();
                collapsingToolbarLP.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL
                        | AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED
                        | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS_COLLAPSED
                        | AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP);
                collapsingToolbar.setLayoutParams(collapsingToolbarLP);
            }
            appBarScrollFlags = ((AppBarLayout.LayoutParams) collapsingToolbar.getLayoutParams()).getScrollFlags();

            resultPreviewVideoUrl = mWithOriginalLayout ? template.resultPreviewVideoUrl : null;
            // Video needs a device that is not low-end and a non-empty URL. With a WEBP preview it
            // also needs the template to have sound.
            hasVideo = !UtilsCommon.isLowEndDevice(this, false) && !TextUtils.isEmpty(resultPreviewVideoUrl)
                    && (previewExt != FileExtension.Ext.WEBP || template.hasSound());
            ImageView previewLarge = findViewById(R.id.preview_large);
            playerView = findViewById(R.id.videoView);
            // The player is made invisible but keeps its place in the layout when there is no
            // video.
            if (!hasVideo && playerView != null) {
                playerView.setVisibility(View.INVISIBLE);
            }
            if (hasVideo && playerView != null && previewLarge != null) {
                playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_ZOOM);
                // The proxy URL is played when VideoProxy returns one; otherwise the raw URL is
                // used.
                String url = VideoProxy.getProxyUrl(this, resultPreviewVideoUrl);
                Uri uri = Utils.parseUriOrNull(TextUtils.isEmpty(url) ? resultPreviewVideoUrl : url);
                // The initial volume is 1 or 0 from the shared sound state. Passing the lifecycle
                // lets the manager follow the activity's lifecycle.
                videoPlayerManager = new VideoPlayerManager(getLifecycle(), this, playerView, uri,
                        soundControlState.soundOn.booleanValue() ? 1.0F : 0.0F,
                        new SimplePlayerEventsListener() {
                            @Override
                            public void setPaused(boolean isPaused) {
                                if (UtilsCommon.isDestroyed(NewPhotoChooserActivity.this)) {
                                    return;
                                }
                                final int value = isPaused ? View.VISIBLE : View.GONE;
                                previewLarge.setVisibility(value);
                            }
                        });
            }
            // Default side size. It stays in use unless the original-layout sizing or the pro
            // clamp below changes it.
            final float expandedSideSize = res.getDimensionPixelSize(R.dimen.photo_chooser_preview_side_size);
            // Tags appear only for non-pro compositions that have tags, only with the setting on,
            // and only in layouts that contain the tags list.
            if (composition != null && !composition.isPro) {
                ArrayList<CompositionAPI.Tag> tags = composition.getDescriptionTags();
                if (!UtilsCommon.isEmpty(tags) && Settings.isShowTagsOnComboPage(this)) {
                    RecyclerView tagsList = findViewById(R.id.tags_list);
                    if (tagsList != null) {
                        tagsListHeight = res.getDimensionPixelOffset(R.dimen.tags_list_height);
                        tagsList.setVisibility(View.VISIBLE);
                        Context context = getApplicationContext();
                        // Built on the application context. The list shares the activity's
                        // recycled view pool.
                        tagsList.setLayoutManager(new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false));
                        tagsList.setRecycledViewPool(getRecycledViewPool());
                        tagAdapter = new TagChipAdapter(this, new OnItemClickListener() {
                            @Override
                            public void onItemClick(RecyclerView.ViewHolder holder, View view) {
                                // Two more cases abort: a holder that was unbound (NO_POSITION),
                                // and another activity start still being locked. Each start here
                                // is followed by updateLockTime, the same lock pair used around
                                // every activity start in this class.
                                if (UtilsCommon.isDestroyed(NewPhotoChooserActivity.this) || tagAdapter == null) {
                                    return;
                                }
                                int position = holder.getAdapterPosition();
                                if (position == RecyclerView.NO_POSITION || isLockedStartNextActivity()) {
                                    return;
                                }

                                CompositionAPI.Tag tag = tagAdapter.getItem(position);
                                if (tag == null) {
                                    return;
                                }
                                String analyticId = template.getAnalyticId();
                                AnalyticsEvent.logTagClick(context, tag, true, analyticId, position);

                                Intent intent = CompositionTagActivity.buildIntent(NewPhotoChooserActivity.this, tag.term);
                                withExtraTheme(intent);
                                startActivity(intent);
                                updateLockTime();
                            }
                        });
                        // The old count is read before the list is swapped so refreshFromCount can
                        // notify the old range.
                        int oldItemCount = tagAdapter.getItemCount();
                        tagAdapter.tags = tags;
                        tagAdapter.tagColor = null;
                        tagAdapter.refreshFromCount(oldItemCount);
                        tagsList.setAdapter(tagAdapter);
                    }
                }
            }

            // Aspect ratios are sanitised first, because they divide screen sizes below.
            float postCardAspectRatio = Utils.sanitizeScale(template.resultAspect);
            float originalAspectRatio = Utils.sanitizeScale(template.originalAspect);
            float sideSize = expandedSideSize;

            if (mWithOriginalLayout) {
                CollapsingCompositionLayout ccl = (CollapsingCompositionLayout) collapsingToolbar;
                //  calculate size start
                DisplayMetrics dm = res.getDisplayMetrics();
                // Worked example for the sizing below: a 1080 x 2340 screen, result aspect 0.75,
                // original aspect 1.0, an 8 px divider, 500 px reserved and a 120 px bottom panel.
                int screenWidth = dm.widthPixels;
                int screenHeight = dm.heightPixels;

                int statusBarHeight = res.getDimensionPixelOffset(R.dimen.status_bar_height);
                int toolbarHeight = res.getDimensionPixelOffset(R.dimen.toolbar_height);
                int tabsHeight = res.getDimensionPixelOffset(R.dimen.photo_chooser_tabs_height);
                // Vertical space reserved under the header: status bar, toolbar, tabs and the tags
                // row. Another 176 dp is added when permissions are missing, and the
                // selected-preview strip when the template is a multi template.
                int multiListPaddingsHeight = statusBarHeight + toolbarHeight + tabsHeight + tagsListHeight;
                multiListPaddingsHeight += hasRequiredPermissions() ? 0 : UtilsCommon.dpToPx(176);
                if (template != null && template.isMultiTemplate()) {
                    multiListPaddingsHeight += res.getDimensionPixelOffset(R.dimen.selected_preview_container_side_size);
                }

                // Height of the like and comment panel under the images. It is 0 for pro or plain
                // templates and when comments are off, and the layout is told this height.
                int bottomHeight = composition != null && !composition.isPro && Settings.isAllowComments(this) ?
                        getResources().getDimensionPixelOffset(R.dimen.photo_chooser_collapsing_mix_actions_height) : 0;
                ccl.setBottomPanelHeight(bottomHeight);

                float dividerWidth = ccl.getDividerWidth();
                // Largest height at which both images fit side by side across the screen. In the
                // example, (1080 - 8 / 2) / (1.0 + 0.75) = 1076 / 1.75, which gives 614.
                int maxWidth = (int) ((screenWidth - dividerWidth / 2) / (originalAspectRatio + postCardAspectRatio));
                // In portrait, only the screen height minus the reserved space limits the side:
                // 2340 - 500 = 1840. In landscape it is also capped at maxWidth plus that reserved
                // space.
                int maxPreviewSideSizePortrait = Math.min(landscape ? maxWidth + multiListPaddingsHeight : Integer.MAX_VALUE,
                        screenHeight - multiListPaddingsHeight);

                // Height a full-width result image would need, capped so it never exceeds
                // maxPreviewSideSizePortrait. In the example 1080 / max(0.75, 1080 / 1840 = 0.587)
                // = 1440; a narrower aspect would be limited to 1840.
                float portraitSide = screenWidth / Math.max(postCardAspectRatio, screenWidth / (float) maxPreviewSideSizePortrait);

                // Camera-first uses the side-by-side height plus the bottom panel: 614 + 120 =
                // 734. Otherwise maxWidth is kept only when portraitSide lies strictly between
                // maxWidth and maxWidth + bottomHeight. In the example 1440 is above 734, so
                // sideSize becomes 1440.
                if (startCamera) {
                    sideSize = maxWidth + bottomHeight;
                } else {
                    sideSize = maxWidth;
                    if (!(portraitSide > sideSize) || !(portraitSide < maxWidth + bottomHeight)) {
                        sideSize = portraitSide;
                    }
                }
                //  calculate size end
            }
            // Pro compositions must fit the preview and the info block under the toolbar. With a
            // height of 2340, a toolbar of 168 and info of 600, the maximum is 2172; 1440 + 600 =
            // 2040 fits, but a side of 1700 would be cut to 1572.
            if (composition != null && composition.isPro) {
                int toolbarHeight = getResources().getDimensionPixelOffset(R.dimen.toolbar_height);
                int maxHeight = getResources().getDisplayMetrics().heightPixels - toolbarHeight;
                int infoContentHeight = getResources().getDimensionPixelOffset(R.dimen.pro_combo_info_content_height);
                if (sideSize + infoContentHeight > maxHeight) {
                    sideSize = maxHeight - infoContentHeight;
                }
            }
            // The fractional part is dropped. From here on every consumer uses this integer size.
            previewSideSize = (int) sideSize;

            View previewLargeFrame = findViewById(R.id.preview_large_frame);
            View previewOriginalFrame = findViewById(R.id.preview_original_frame);

            CardView overlayButton = findViewById(R.id.preview_overlay_button);
            // The layout must give the overlay card an ImageView as its first child. That image
            // later receives the overlay bitmap and is also the landscape transition target.
            ImageView childAt = (ImageView) overlayButton.getChildAt(0);

            previewOverlayController = new PhotoChooserPreviewOverlayController(this, overlayButton);
            visibilitySwitcher = new ViewVisibilitySwitcher(previewLargeFrame, overlayButton);
            // Landscape calls setVisibleView(false) and, on the next line, gives the
            // shared-element name to the overlay image instead of the large frame. The name is
            // derived from the template id.
            if (landscape) {
                visibilitySwitcher.setVisibleView(false);
            }
            Utils.setGeneratedTransitionName(landscape ? childAt : previewLargeFrame, template.id);

            View collapsingTopBadgesContainer = previewLargeFrame.findViewById(R.id.collapsing_top_badges_container);
            // Top detection icons are bound only for non-pro compositions. bindDetectionIcons
            // reports whether any were bound, and only then is the list of collapsing views
            // created; otherwise it stays null.
            boolean hasCollapsingDetectionIcons = composition != null && !composition.isPro &&
                    Utils.bindDetectionIcons(collapsingTopBadgesContainer, template, true);

            ArrayList<CollapsingView> collapsingViews = null;
            if (hasCollapsingDetectionIcons) {
                collapsingViews = new ArrayList<>();
            }

            if (mWithOriginalLayout) {
                CollapsingCompositionLayout ccl = (CollapsingCompositionLayout) collapsingToolbar;

                if (hasCollapsingDetectionIcons) {
                    collapsingViews.add(new CollapsingView(collapsingTopBadgesContainer));
                }
                View bottomBadgesContainer = findViewById(R.id.collapsing_bottom_badges_container);
                // The bottom action panel exists only with comments allowed and a container in the
                // layout. Otherwise the three buttons stay null here, although inflateToolbarMenu
                // can still supply them from the menu.
                if (Settings.isAllowComments(this) && bottomBadgesContainer != null) {
                    repostButton = bottomBadgesContainer.findViewById(R.id.btn_repost);
                    commentButton = bottomBadgesContainer.findViewById(R.id.btn_comment);
                    likeButton = bottomBadgesContainer.findViewById(R.id.btn_like);
                    CheckableImageView btnSoundControl = bottomBadgesContainer.findViewById(R.id.btn_sound_control);
                    // The sound button appears only for templates with sound that actually play
                    // video in a player view. Its checked state starts from the shared sound
                    // state.
                    if (template.hasSound() && hasVideo && playerView != null) {
                        btnSoundControl.setVisibility(View.VISIBLE);
                        btnSoundControl.setChecked(soundControlState.isSoundOn());
                        btnSoundControl.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (UtilsCommon.isDestroyed(NewPhotoChooserActivity.this)) {
                                    return;
                                }

                                if (videoPlayerManager != null) {
                                    // toggleSound changes the player volume and returns the new
                                    // state, which the button then reflects.
                                    boolean soundOn = soundControlState.toggleSound(videoPlayerManager);
                                    btnSoundControl.setChecked(soundOn);

                                    // Analytics records whether the header was expanded when the
                                    // button was tapped. Any behavior other than an expanded
                                    // CustomBehavior counts as collapsed.
                                    CoordinatorLayout.Behavior behavior = ((CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams()).getBehavior();
                                    String state = (behavior instanceof CustomBehavior && ((CustomBehavior) behavior).isExpanded()) ?
                                            "expanded" : "collapsed";
                                    AnalyticsEvent.logSoundControlClick(NewPhotoChooserActivity.this, template.getAnalyticId(), state, soundOn);
                                }
                            }
                        });
                    }
                    View bottomBadgePanel = bottomBadgesContainer.findViewById(R.id.collapsing_bottom_badge_panel);
                    // The panel is hidden for plain templates and pro compositions, though the
                    // container itself is still shown below.
                    if (composition == null || composition.isPro) {
                        bottomBadgePanel.setVisibility(View.GONE);
                    }

                    // Gets the panel and all four buttons, some of which can be null.
                    // updateLikesState later asks it to reapply its progress.
                    comboActionPanel = new ComboActionPanelTransformer(bottomBadgePanel, repostButton, commentButton, likeButton, btnSoundControl);

                    bottomBadgesContainer.setVisibility(View.VISIBLE);
                }
                if (repostButton != null) {
                    repostButton.setOnClickListener(actionClickListener);
                }
                if (commentButton != null) {
                    commentButton.setOnClickListener(actionClickListener);
                }
                if (likeButton != null) {
                    likeButton.setOnClickListener(actionClickListener);
                }
                // The header animates in only on first creation in portrait. Restored or landscape
                // screens are placed without animation.
                boolean animateIn = savedInstanceState == null && !landscape;
                ccl.setImages(visibilitySwitcher, previewLargeFrame, previewOriginalFrame, collapsingViews, sideSize,
                        postCardAspectRatio, originalAspectRatio, animateIn, comboActionPanel);
                // Pro combos keep the overlay preview disabled, in step with the offset listener's
                // isDisabled below.
                if (proCombo) ccl.setDisableOverlayPreview(true);
            } else {
                // Without the original layout there is a single image sized by the same side and
                // result aspect.
                CollapsingImageLayout il = (CollapsingImageLayout) collapsingToolbar;
                il.setImage(visibilitySwitcher, previewLargeFrame, sideSize, postCardAspectRatio);
            }

            // Landscape passes the app bar so the header is also collapsed at once, without
            // animation.
            updateCollapsingPreview(toolbarHeight, landscape ? appBarLayout : null, tagsListHeight);
            if (landscape) {
                if (mWithOriginalLayout) {
                    // In landscape with the original layout, the large frame is hidden but keeps
                    // its space.
                    previewLargeFrame.setVisibility(View.INVISIBLE);
                }
            }

            //  LOAD IMAGES
            final View stub = findViewById(R.id.preview_large_stub);
            View progressBar = findViewById(R.id.preview_loading_progressbar);
            CompatibilityHelper.tintProgressBar((ProgressBar) progressBar);

            final boolean hasFeedPreview = withFeedPreview;
            final View finalStub = stub;
            final View finalProgressBar = progressBar;
            final View badgesContainer = collapsingTopBadgesContainer;
            // One listener serves both the main request and the feed thumbnail, so loaded is
            // shared: once either image is ready, later failures are ignored. Returning false lets
            // Glide go on to update the target as usual.
            RequestListener loadListener = new RequestListener() {
                private boolean loaded = false;

                @Override
                public boolean onLoadFailed(GlideException e, Object model, Target target, boolean first) {
                    // a failure of the feed preview thumbnail, or after the preview was shown, is ignored
                    if (loaded || (hasFeedPreview && UtilsCommon.areEqual(model, feedUri))) {
                        return true;
                    }

                    if (!UtilsCommon.isDestroyed(NewPhotoChooserActivity.this)) {
                        // On a real failure the stub replaces the spinner. Badges are shown
                        // whether the load succeeds or fails.
                        finalStub.setVisibility(View.VISIBLE);
                        finalProgressBar.setVisibility(View.GONE);
                        badgesContainer.setVisibility(View.VISIBLE);
                    }
                    return false;
                }

                @Override
                public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean first) {
                    this.loaded = true;
                    if (!UtilsCommon.isDestroyed(NewPhotoChooserActivity.this)) {
                        finalStub.setVisibility(View.GONE);
                        finalProgressBar.setVisibility(View.GONE);
                        badgesContainer.setVisibility(View.VISIBLE);
                    }
                    return false;
                }
            };

            View topBadgesContainer = overlayButton.findViewById(R.id.top_badges_container);

            // Requested at display width by the header side size, in the preview's own format.
            RequestBuilder load = GlideUtils.loadImage(
                    Glide.get(this).getRequestManagerRetriever().get(this),
                    previewUri,
                    previewExt,
                    DisplayDimension.displayWidth,
                    previewSideSize);

            // The feed preview loads as a thumbnail and is shown until the full preview arrives.
            // Its failures are screened out by the listener's model check.
            if (withFeedPreview)
                load.thumbnail(GlideUtils.loadImage(
                        Glide.get(this).getRequestManagerRetriever().get(this),
                        feedUri,
                        previewExt,
                        DisplayDimension.displayWidth,
                        previewSideSize).addListener(loadListener));
            load.addListener(loadListener);
            load.into(previewLarge);

            if (hasCollapsingDetectionIcons) {
                collapsingViews.add(new CollapsingView(topBadgesContainer));
            }
            // Overlay badges are always bound. The collapsing list only gets this container when
            // top icons were bound above.
            Utils.bindDetectionIcons(topBadgesContainer, template, false);

            // The card is resized to the fragment's preview size when its height differs, or when
            // its width differs and that size is positive. Both sides are then set to the same
            // value.
            int overlapWidth = PhotoChooserImageFragment.getPreviewSize(overlayButton);
            ViewGroup.LayoutParams lp = overlayButton.getLayoutParams();
            if (lp != null && (overlapWidth > 0 && lp.width != overlapWidth || lp.height != overlapWidth)) {
                lp.height = overlapWidth;
                lp.width = overlapWidth;
                overlayButton.setLayoutParams(lp);
            }
            // Shared holder passed to the overlay request's listener and to the offset listener
            // below, so the result of the bitmap load can reach the offset listener.
            AtomicBoolean useCenterCrop = new AtomicBoolean(false);
            // Loaded as an untransformed bitmap with the stub as the error image. Only source data
            // is kept in the disk cache, and the size matches the main preview request.
            GlideUtils.createBitmapRequest(Glide.get(this).getRequestManagerRetriever().get(this), previewUri)
                    .error(R.drawable.ic_image_stub)
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .dontAnimate()
                    .dontTransform()
                    .override(DisplayDimension.displayWidth, previewSideSize)
                    .addListener(new NewPhotoChooserOverlayRequestListener(useCenterCrop))
                    .into(childAt);
            // Tapping the overlay scrolls the current chooser to the top and reopens the header.
            // It acts only while the header is collapsed and permissions are granted. Stopping the
            // nested scroll first ends any running scroll before the header moves. With the
            // original layout and a non-zero middle position, the header goes to the middle
            // instead of opening fully.
            overlayButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (UtilsCommon.isDestroyed(NewPhotoChooserActivity.this)) {
                        return;
                    }
                    PhotoChooserPagerFragment pagerFragment = getPagerFragment();
                    PhotoChooser photoChooserFragment = pagerFragment != null ? pagerFragment.getCurrentChooser() : null;

                    if (photoChooserFragment != null) {
                        photoChooserFragment.scrollToTop();
                    }

                    if (appBarLayout == null || mNoPermissions) {
                        return;
                    }

                    CoordinatorLayout.Behavior behavior =
                            ((CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams()).getBehavior();
                    if (behavior instanceof CustomBehavior && !((CustomBehavior) behavior).isCollapsed(appBarLayout)) {
                        return;
                    }
                    if (behavior != null) {
                        behavior.onStopNestedScroll(appBarCoordinator, appBarLayout, appBarLayout, 0);
                    }

                    if (mWithOriginalLayout && behavior instanceof CustomBehavior) {
                        if (((CustomBehavior) behavior).getMiddlePosition() != 0) {
                            ((CustomBehavior) behavior).goMiddlePosition(appBarCoordinator, appBarLayout);
                            return;
                        }
                    }

                    appBarLayout.setExpanded(true, true);
                }
            });

            // The scroll range equals the header preview size and the top padding equals the
            // toolbar height. isDisabled turns the listener off for pro combos, and
            // updateCameraMode keeps useTabsOffset in step with the mode.
            overlayOffsetListener = new PhotoChooserOverlayOffsetChangedListener(this,
                    template != null && template.isMultiTemplate());
            overlayOffsetListener.useTabsOffset = !mInCamera;
            overlayOffsetListener.overlapWidth = overlapWidth;
            overlayOffsetListener.useCenterCrop = useCenterCrop;
            overlayOffsetListener.card = overlayButton;
            overlayOffsetListener.image = childAt;
            overlayOffsetListener.previewView = previewLargeFrame;
            overlayOffsetListener.collapsingViews = collapsingViews;
            overlayOffsetListener.appBar = appBarLayout;
            overlayOffsetListener.coordinator = appBarCoordinator;
            overlayOffsetListener.collapsingToolbar = collapsingToolbar;
            overlayOffsetListener.scrollRange = previewSideSize;
            overlayOffsetListener.isDisabled = proCombo;
            overlayOffsetListener.paddingTop = toolbarHeight;
            overlayOffsetListener.paddingBottom = 0;
            overlayOffsetListener.visibilitySwitcher = visibilitySwitcher;
            // The category chip is disabled while the header is collapsed. State changes reach the
            // camera preview fragment only in camera mode, and that fragment is found by tag.
            overlayOffsetListener.stateListener = new PhotoChooserOverlayOffsetChangedListener.OnStateChangeListener() {
                private boolean collapsed;

                @Override
                public void onStateChanged(PhotoChooserOverlayOffsetChangedListener.State state) {
                    if (UtilsCommon.isDestroyed(NewPhotoChooserActivity.this)) {
                        return;
                    }
                    boolean isCollapsed = state == PhotoChooserOverlayOffsetChangedListener.State.COLLAPSED;
                    if (categoryContainer != null) {
                        categoryContainer.setEnabled(!isCollapsed);
                    }
                    if (!mInCamera) {
                        return;
                    }

                    FragmentManager mgr = getSupportFragmentManager();
                    Fragment fragment = mgr.findFragmentByTag(PhotoChooserCameraPreviewFragment.TAG);
                    if (fragment instanceof PhotoChooserCameraPreviewFragment) {
                        ((PhotoChooserCameraPreviewFragment) fragment).onOverlayStateChanged(state);
                    }

                    if (collapsed != isCollapsed) {
                        collapsed = isCollapsed;
                    }
                }
            };
            appBarLayout.addOnOffsetChangedListener(overlayOffsetListener);

            // Only the side-by-side layout gets these tap rules, because only it has a
            // CustomBehavior with a middle position.
            if (mWithOriginalLayout) {
                View.OnClickListener collapsingClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (UtilsCommon.isDestroyed(NewPhotoChooserActivity.this)) {
                            return;
                        }
                        CoordinatorLayout.Behavior behavior =
                                ((CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams()).getBehavior();
                        if (!(behavior instanceof CustomBehavior) || mNoPermissions) {
                            return;
                        }

                        // In camera mode a tap collapses the header. Otherwise a tap moves an
                        // expanded header to the middle, and from any other position opens it
                        // fully.
                        if (mInCamera) {
                            appBarLayout.setExpanded(false, true);
                        } else {
                            CustomBehavior customBehavior = (CustomBehavior) behavior;
                            if (customBehavior.isExpanded()) {
                                customBehavior.goMiddlePosition(appBarCoordinator, appBarLayout);
                            } else {
                                appBarLayout.setExpanded(true, true);
                            }
                        }
                    }
                };
                previewLarge.setOnClickListener(collapsingClickListener);
                // The video's content frame gets the same handler, so a tap on a playing video
                // acts like a tap on the still preview.
                if (hasVideo) {
                    View playerView = this.playerView;
                    if (playerView != null) {
                        View content = playerView.findViewById(R.id.exo_content_frame);
                        if (content != null) {
                            content.setOnClickListener(collapsingClickListener);
                        }
                    }
                }
                Uri originalUri = Utils.parseUriOrNull(template.originalUrl);
                ImageView originalImage = findViewById(R.id.preview_original);
                View stubOriginal = findViewById(R.id.preview_original_stub);
                View originalProgressBar = findViewById(R.id.preview_original_loading_progressbar);
                CompatibilityHelper.tintProgressBar(((ProgressBar) originalProgressBar));
                // Original image request: untransformed bitmap sized to the header side. Its error
                // image is a plain surface-variant colour.
                GlideUtils.createBitmapRequest(Glide.get(this).getRequestManagerRetriever().get(this), originalUri)
                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                        .dontAnimate()
                        .dontTransform()
                        .override(previewSideSize)
                        .error(new ColorDrawable(MaterialColors.getColor(originalImage, R.attr.colorSurfaceVariant)))
                        .addListener(new RequestListener<Bitmap>() {
                            @Override
                            public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean first) {
                                if (!UtilsCommon.isDestroyed(NewPhotoChooserActivity.this)) {
                                    originalProgressBar.setVisibility(View.GONE);
                                    stubOriginal.setVisibility(View.VISIBLE);
                                }
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean first) {
                                if (!UtilsCommon.isDestroyed(NewPhotoChooserActivity.this)) {
                                    // Clearing the frame background removes the placeholder once
                                    // the bitmap is in place.
                                    previewOriginalFrame.setBackground(null);
                                    originalProgressBar.setVisibility(View.GONE);
                                    stubOriginal.setVisibility(View.GONE);
                                }
                                return false;
                            }
                        })
                        .into(originalImage);
                // Portrait only. On first launch the first runnable variant is posted 1.5 s later;
                // a recreated activity posts the second variant for the next message loop.
                if (!landscape) {
                    if (savedInstanceState == null) {
                        appBarLayout.postDelayed(new NewPhotoChooserRunnable(this, 1), 1500);
                    } else {
                        appBarLayout.post(new NewPhotoChooserRunnable(this, 2));
                    }
                }
            }
        } else {
            findViewById(R.id.preview_overlay_button).setVisibility(View.GONE);
        }

        // Lazy init happens only on first creation, when the intent asks for it and a preview
        // layout exists. In every other case resetLazyInit runs at once at the end.
        boolean lazyInitPhotoChooser = savedInstanceState == null &&
                intent.getBooleanExtra("lazy_init_photo_chooser", false)
                && mWithPreviewLayout;

        // The fallback fires after 3 s. Online, the fragment waits for the shared-element enter
        // transition to end or be cancelled; offline, it waits for the first layout pass of the
        // app bar. Whichever trigger runs first removes the fallback, and later calls only rebind
        // the fragment that is already in place.
        if (lazyInitPhotoChooser) {
            lazyInitRunnable = new Runnable() {
                @Override
                public void run() {
                    if (UtilsCommon.isDestroyed(NewPhotoChooserActivity.this)) {
                        return;
                    }
                    resetLazyInit();
                }
            };
            appBarLayout.postDelayed(lazyInitRunnable, 3000);

            if (Utils.isOnline(this)) {
                Window window = getWindow();
                Transition transition = window != null ? window.getSharedElementEnterTransition() : null;
                // With no enter transition, or no window, there is nothing to wait for and lazy
                // init runs now.
                if (transition != null) {
                    transition.addListener(new Transition.TransitionListener() {
                        @Override
                        public void onTransitionStart(Transition transition) {
                        }

                        @Override
                        public void onTransitionEnd(Transition transition) {
                            if (UtilsCommon.isDestroyed(NewPhotoChooserActivity.this)) {
                                return;
                            }
                            resetLazyInit();
                        }

                        @Override
                        public void onTransitionCancel(Transition transition) {
                            if (!UtilsCommon.isDestroyed(NewPhotoChooserActivity.this)) {
                                resetLazyInit();
                            }
                        }

                        @Override
                        public void onTransitionPause(Transition transition) {
                        }

                        @Override
                        public void onTransitionResume(Transition transition) {
                        }
                    });
                } else {
                    resetLazyInit();
                }
            } else {
                View view = appBarLayout;
                if (view != null) {
                    ViewTreeObserver vto = view.getViewTreeObserver();
                    if (vto != null && vto.isAlive()) {
                        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                // The listener removes itself on its first callback so that it
                                // runs once.
                                if (view.getViewTreeObserver().isAlive()) {
                                    view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                }
                                if (UtilsCommon.isDestroyed(NewPhotoChooserActivity.this)) {
                                    return;
                                }
                                resetLazyInit();
                            }
                        });
                    } else {
                        resetLazyInit();
                    }
                } else {
                    resetLazyInit();
                }
            }
        } else {
            resetLazyInit();
        }

        // Shown 2 s later for a composition the user does not own, on first creation and outside
        // camera mode. The conditions are checked again when the task runs, because the user may
        // have moved on or started another screen.
        if (composition != null && !composition.meOwner
                && savedInstanceState == null && !mInCamera && PhotoChooserStarTutorialLayout.shouldShow(this)) {
            appBarCoordinator.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (UtilsCommon.isDestroyed(NewPhotoChooserActivity.this) || isLockedStartNextActivity() || starTutorialPopup != null) {
                        return;
                    }
                    if (composition != null && !composition.meOwner) {
                        starTutorialPopup = PhotoChooserStarTutorialLayout.createPopup(NewPhotoChooserActivity.this, new PhotoChooserStarTutorialLayout(NewPhotoChooserActivity.this),
                                appBarCoordinator);
                    }

                    if (starTutorialPopup != null) {
                        starTutorialPopup.setOnDismissListener(new PhotoChooserDismissListener(NewPhotoChooserActivity.this));
                    }
                }
            }, 2000L);
        }

        // Neuro portraits and templates with a web tutorial URL show the help icon and a title
        // click handler, each with its own listener variant.
        if (NeuroPortraitHelper.isNeuroPortrait(template)) {
            setHelpIconVisible(true);
            setTitleClickListener(new NewPhotoChooserClickListener(this, 2));
        } else if (!TextUtils.isEmpty(PhotoChooserWebTutorialDialogFragment.getTutorialUrl(template))) {
            setHelpIconVisible(true);
            setTitleClickListener(new NewPhotoChooserClickListener(this, 3));
        }

        // Initial sync of the menu, the counters and the like state. updateMenu can rebind the
        // like, repost and comment buttons to menu action views.
        updateMenu();
        updateCommentsCount();
        updateChildrenCount();
        updateLikesState();
        // Set here as well, because with lazy init pending updateCameraMode has not yet run
        // refreshPermissionState.
        mNoPermissions = !hasRequiredPermissions();
        // Back presses go to the pager fragment first. Only if it does not consume the press can a
        // pro combo with a loaded rewarded ad show the watch-video dialog instead of leaving.
        // Returning false leaves the press to the default handling.
        backPressedOwner.addListener(new OnBackPressedListener() {
            @Override
            public boolean onBackPressed(boolean fromSystem) {
                FragmentManager fragmentManager = getSupportFragmentManager();
                Fragment fragment = fragmentManager.findFragmentByTag(PhotoChooserPagerFragment.TAG);
                boolean consumed = fragment instanceof PhotoChooserPagerFragment && (
                        (PhotoChooserPagerFragment) fragment).handleBackPress();
                if (consumed) {
                    return true;
                }
                if (proCombo && videoAdsClient != null && videoAdsClient.isAdLoaded()) {
                    boolean shown;
                    if (UtilsCommon.isDestroyed(NewPhotoChooserActivity.this)) {
                        shown = false;
                    } else {
                        ProCompositionWatchVideoDialogFragment dialog = new ProCompositionWatchVideoDialogFragment();
                        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                        // commitAllowingStateLoss lets the dialog be added even after the activity
                        // state has been saved.
                        transaction.add(dialog, ProCompositionWatchVideoDialogFragment.TAG);
                        transaction.commitAllowingStateLoss();
                        shown = true;
                    }
                    if (shown) {
                        return true;
                    }
                }
                return false;
            }
        });
        // At most one of the nations warning and the 18+ alert is shown, and neither when picking
        // for existing crop models. Each path ends in showWebTutorialIfNeeded unless the user
        // backs out.
        if (template.hasNationsWarning() && !hasCropModels()) {
            NationsWarningDialogFragment.Callback nationsWarningCallback = new NationsWarningDialogFragment.Callback() {

                @Override
                public void onButtonClicked(int button) {
                    if (UtilsCommon.isDestroyed(NewPhotoChooserActivity.this)) {
                        return;
                    }
                    // The negative button calls setBackPressedEnabled(false) and skips the
                    // tutorial. Any other button, or cancelling, continues to the tutorial check.
                    if (button == DialogInterface.BUTTON_NEGATIVE) {
                        setBackPressedEnabled(false);
                        return;
                    }
                    showWebTutorialIfNeeded();
                }

                @Override
                public void onCancelled() {
                    if (UtilsCommon.isDestroyed(NewPhotoChooserActivity.this)) {
                        return;
                    }
                    showWebTutorialIfNeeded();
                }
            };
            // On recreation the FragmentManager restores the dialog fragment without its callback,
            // so the new callback is attached to the restored instance.
            if (savedInstanceState == null) {
                NationsWarningDialogFragment.showNationsWarning(this, template.id, false, nationsWarningCallback);
            } else {
                if (!UtilsCommon.isDestroyed(this)) {
                    Fragment fragment = getSupportFragmentManager().findFragmentByTag(NationsWarningDialogFragment.TAG);
                    if (fragment instanceof NationsWarningDialogFragment) {
                        ((NationsWarningDialogFragment) fragment).callback = nationsWarningCallback;
                    }
                }
            }
        } else if (template.has18ageWarning() && ConfigAlertDialogFragment.sEnabled && !hasCropModels()) {
            // When no alert with this key is configured, the tutorial check runs directly.
            Alert alert = Settings.getAlert(this, "aa");
            if (alert != null) {
                ConfigAlertDialogFragment.showWithCallback(this, alert, new NationsWarningDialogFragment.Callback() {
                    @Override
                    public void onButtonClicked(int button) {
                        if (UtilsCommon.isDestroyed(NewPhotoChooserActivity.this)) {
                            return;
                        }
                        // Both choices are logged. Confirming continues to the tutorial; any other
                        // button calls setBackPressedEnabled(false).
                        String result = button == DialogInterface.BUTTON_POSITIVE ? "confirm" : "go_back";
                        AnalyticsEvent.logAlertButtonClick(NewPhotoChooserActivity.this, "aa", Long.toString(template.id), result);

                        if (button == DialogInterface.BUTTON_POSITIVE) {
                            ConfigAlertDialogFragment.sEnabled = false;
                            showWebTutorialIfNeeded();
                        } else {
                            setBackPressedEnabled(false);
                        }
                    }

                    @Override
                    public void onCancelled() {

                    }
                });
                AnalyticsEvent.logAlertShown(this, "aa", Long.toString(template.id));
            } else {
                showWebTutorialIfNeeded();
            }
        } else {
            showWebTutorialIfNeeded();
        }

        // Only plain, non-fake templates in the original layout show a category. A missing model
        // is loaded off the main thread with the optional forced id, and its result handler takes
        // over; a restored model is bound directly.
        if (!isComposition && !TemplateModel.isFakeId(template.id) && mWithOriginalLayout) {
            if (mCategoryModel == null) {
                final Integer categoryId = intent.hasExtra("force_category_id")
                        ? Integer.valueOf(intent.getIntExtra("force_category_id", -1)) : null;
                KtUtils.Companion.executeAsync("getCategoryModel", this, new TaskSupplier(1, this, categoryId),
                        new ActivityResultHandler(this, 1));
            } else {
                bindCategory();
            }
        }
    }

    /**
     * Ends lazy init. It drops the fallback runnable and then applies camera mode, which falls
     * back to the pager on devices without a camera. Repeated calls only rebind the client of the
     * fragment already in the container.
     */
    public void resetLazyInit() {
        if (UtilsCommon.isDestroyed(this)) {
            return;
        }
        if (lazyInitRunnable != null) {
            appBarLayout.removeCallbacks(lazyInitRunnable);
            lazyInitRunnable = null;
        }
        boolean startCamera = mInCamera;
        updateCameraMode(startCamera && Utils.hasCamera(this));
    }

    /**
     * Only a camera-first chooser handles camera clicks itself: it switches to the camera preview,
     * collapses the header with animation and returns true. Otherwise it returns false and leaves
     * the click to the caller.
     */
    @Override
    public boolean onCameraClick() {
        if (startCamera) {
            updateCameraMode(true);
            appBarLayout.setExpanded(false, true);
            return true;
        }
        return false;
    }

    /**
     * The one place that switches between the camera preview and the pager in the shared
     * container. Without a preview layout the collapsing toolbar is hidden in camera mode. In
     * camera mode the toolbar's negative bottom margin equals its height, which pulls the
     * following content up by that amount.
     */
    public final void updateCameraMode(boolean cameraMode) {
        mInCamera = cameraMode;
        collapsingToolbar.setVisibility(mWithPreviewLayout || !mInCamera ? View.VISIBLE : View.GONE);
        if (toolbar != null) {
            ViewGroup.MarginLayoutParams params = ((ViewGroup.MarginLayoutParams) toolbar.getLayoutParams());
            params.bottomMargin = cameraMode ? -toolbarHeight : 0;
            toolbar.setLayoutParams(params);
        }
        // useTabsOffset changes with the mode, so the last offset is replayed to recompute the
        // overlay. Integer.MIN_VALUE marks that no offset has been received, and the stored value
        // is reset to that mark before the replay.
        if (overlayOffsetListener != null) {
            overlayOffsetListener.useTabsOffset = !mInCamera;
            int lastOffset = overlayOffsetListener.lastOffset;
            if (lastOffset != Integer.MIN_VALUE) {
                overlayOffsetListener.lastOffset = Integer.MIN_VALUE;
                overlayOffsetListener.onOffsetChanged(overlayOffsetListener.appBar, lastOffset);
            }
        }

        // Permissions depend on the mode just set, so they are refreshed before the fragment swap.
        refreshPermissionState();

        FragmentManager fm = getSupportFragmentManager();
        Fragment cameraPreviewFragment = fm.findFragmentById(R.id.photo_chooser_pager_container);

        // If the container already holds the wanted fragment type, only its client is set again;
        // this covers a fragment restored by the FragmentManager after recreation. Otherwise the
        // new fragment replaces the old one with a slide animation, or is added to an empty
        // container. commitAllowingStateLoss allows the swap from delayed callbacks that run after
        // state was saved.
        if (mInCamera) {
            if (cameraPreviewFragment instanceof PhotoChooserCameraPreviewFragment) {
                ((PhotoChooserCameraPreviewFragment) cameraPreviewFragment).client = NewPhotoChooserActivity.this;
            } else {
                PhotoChooserCameraPreviewFragment fragment = new PhotoChooserCameraPreviewFragment();
                fragment.client = NewPhotoChooserActivity.this;
                Bundle args = new Bundle();
                args.putParcelable(TemplateModel.EXTRA, template);
                args.putParcelableArray(CropNRotateModel.TAG, cropModels);
                // The camera fragment receives the template, the incoming crop models and the
                // computed header size.
                args.putInt("previewSideSize", previewSideSize);
                fragment.setArguments(args);
                FragmentTransaction transaction = fm.beginTransaction();
                if (cameraPreviewFragment != null) {
                    transaction.setCustomAnimations(R.anim.stckr_edit_panel_pop_enter, R.anim.stckr_edit_panel_exit);
                    transaction.replace(R.id.photo_chooser_pager_container, fragment, PhotoChooserCameraPreviewFragment.TAG);
                } else {
                    transaction.add(R.id.photo_chooser_pager_container, fragment, PhotoChooserCameraPreviewFragment.TAG);
                }
                transaction.commitAllowingStateLoss();
            }
        } else {
            if (cameraPreviewFragment instanceof PhotoChooserPagerFragment) {
                ((PhotoChooserPagerFragment) cameraPreviewFragment).client = NewPhotoChooserActivity.this;
            } else {
                Fragment fragment = PhotoChooserPagerFragment.newInstance(template, cropModels, NewPhotoChooserActivity.this, true,
                        useLegacyPager());
                FragmentTransaction transaction = fm.beginTransaction();
                if (cameraPreviewFragment != null) {
                    transaction.setCustomAnimations(R.anim.stckr_edit_panel_pop_enter, R.anim.stckr_edit_panel_exit);
                    transaction.replace(R.id.photo_chooser_pager_container, fragment, PhotoChooserPagerFragment.TAG);
                } else {
                    transaction.add(R.id.photo_chooser_pager_container, fragment, PhotoChooserPagerFragment.TAG);
                }
                transaction.commitAllowingStateLoss();
            }
        }
    }

    /**
     * Passed to PhotoChooserPagerFragment.newInstance when the pager is created. Subclasses may
     * override it.
     */
    public boolean useLegacyPager() {
        return false;
    }

    /**
     * Returns the action toolbar from the content layout rather than the base class's toolbar.
     */
    @Override
    public Toolbar getToolbar() {
        return actionToolbar;
    }

    /**
     * Analytics uses only the first model, so the list must not be empty. In camera mode, with no
     * start lock and a network connection, photos skip crop and go straight to processing and
     * ResultActivity. Otherwise they go through startCropOrReturn, with a shared-element
     * transition only for non-camera picks that supply an image view.
     */
    @Override
    public void onPhotosChosen(List<CropNRotateModel> cropModels, String action,
                               ImageView imageView, int position, String searchQuery, String tabTag, String lensGroup) {
        CropNRotateModel cropModel = cropModels.get(0);
        AnalyticsEvent.logPhotoSelected(this, template.legacyId,
                action, Utils.getMd5OfUri(cropModel.uriPair.source.getUri()),
                isComposition ? AnalyticsEvent.PhotoSelectedFor.Composition : AnalyticsEvent.PhotoSelectedFor.Default,
                0, position, searchQuery, tabTag, lensGroup);

        if (mInCamera && !isLockedStartNextActivity() && UtilsCommon.isNetworkConnected(this)) {
            try {
                CropNRotateModel[] cropNRotateModels = cropModels.toArray(new CropNRotateModel[cropModels.size()]);

                // The current session id goes with this processing run and a fresh one is drawn
                // for the next choice, so two runs do not share an id.
                double sessionId = this.sessionId;
                this.sessionId = BaseEvent.nextRandom();

                OpeProcessor.processTemplate(this, sessionId, template, cropNRotateModels);
                WebSpinnerPreloadManager apm = (WebSpinnerPreloadManager) AdHelper.getPreloadManager(this);
                AdType adType = apm.getAdType();
                Intent intent = ResultActivity.createIntent(this, sessionId, template, cropNRotateModels, adType, false, null);
                withExtraTheme(intent);
                // With an interstitial ready for processing, the result screen opens without an
                // animation.
                if (adType == AdType.INTERSTITIAL && apm.isProcessingInterstitialAdReady()) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                }
                startActivity(intent);

                updateLockTime();

                // Marks the hand-off for onResume: the multi-move hint check and another photo
                // chooser id increment.
                mReturnedFromCrop = true;
                mIncreasePhotoChooserId = true;
            } catch (Throwable ex) {
                Log.e(LOG_TAG, "onImageSelected", ex);
            }
        } else {
            // Built unconditionally. It is dropped when the photo came from the camera or there is
            // no image view to animate from.
            Pair<View, String>[] transitionPairs = new Pair[]{new Pair<>(imageView,
                    getString(R.string.transition_image_name))};

            startCropOrReturn(cropModels, "camera".equals(action) || imageView == null ? null : transitionPairs);
        }
    }

    /**
     * Without the original layout the base class applies the colour. Otherwise the toolbar is
     * always tinted, and the app bar only when UtilsCommon.shouldTintAppBar agrees.
     */
    @Override
    public final void setAppBarColor(int color) {
        if (!mWithOriginalLayout) {
            super.setAppBarColor(color);
            return;
        }

        View toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setBackgroundColor(color);
        }

        View appBarLayout = UtilsCommon.shouldTintAppBar(this) ? findViewById(R.id.app_bar_layout) : null;
        if (appBarLayout != null) {
            appBarLayout.setBackgroundColor(color);
        }
    }

    /**
     * Same split as setAppBarColor, applied to a gradient background.
     */
    @Override
    public final void setAppBarBackground(GradientDrawable drawable) {
        if (!mWithOriginalLayout) {
            super.setAppBarBackground(drawable);
            return;
        }

        View toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setBackground(drawable);
        }

        View appBarLayout = UtilsCommon.shouldTintAppBar(this) ? findViewById(R.id.app_bar_layout) : null;
        if (appBarLayout != null) {
            appBarLayout.setBackground(drawable);
        }
    }

    /**
     * Removing the sticky reward keeps it from unlocking the next pro combo chooser that
     * registers.
     */
    @Override
    public final void finish() {
        EventBus.getDefault().removeStickyEvent(RewardedEvent.class);
        super.finish();
    }

    /**
     * Correction is switched off on the composition layout before the exit transition runs.
     */
    @Override
    public final void finishAfterTransition() {
        if (collapsingToolbar != null && mWithOriginalLayout) {
            CollapsingCompositionLayout cccl = (CollapsingCompositionLayout) collapsingToolbar;
            cccl.setDisableCorrection(true);
        }

        super.finishAfterTransition();
    }

    @Override
    public final double getSessionId() {
        return sessionId;
    }

    /**
     * Recent picks go straight to crop or return, without the camera path and without the
     * analytics of onPhotosChosen.
     */
    @Override
    public void onRecentChosen(List<CropNRotateModel> cropModels, Pair<View, String>... transitionPairs) {
        startCropOrReturn(cropModels, transitionPairs);
    }

    /**
     * A parent exists only when this is the task root and the chooser came from a deep link. The
     * flag is read from state or, when that is null, from the intent. Every other case returns
     * null.
     */
    @Override
    public final Intent getNavigationParentIntent() {
        if (isTaskRoot()) {
            if ((mFromDeepLink != null && mFromDeepLink)) {
                return super.getNavigationParentIntent();
            } else {
                Intent intent = getIntent();
                if (intent != null && intent.getBooleanExtra("from_deep_link", false)) {
                    return super.getNavigationParentIntent();
                }
            }
        }
        return null;
    }

    /**
     * Reports a need for permissions only outside camera mode.
     */
    @Override
    public final boolean needsPermissions() {
        return !mInCamera;
    }

    @TargetApi(19)
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.w(LOG_TAG, "onActivityResult request:" + requestCode + " result:" + resultCode);
        // After destruction only the base class sees the result.
        if (UtilsCommon.isDestroyed(this)) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        switch (requestCode) {
            case 4587: {
                finish();
            }
            // falls through: the login result is handled as well
            case 51735: {
                // After a successful login the feed is marked changed and the composition is
                // refetched, then the interrupted action resumes. A like is replayed by clicking
                // the button if not yet liked. A bookmark is toggled if the user is neither the
                // owner nor already bookmarked, into a collection unless the login came from the
                // menu. The intent is expected to be present with RESULT_OK.
                if (resultCode == Activity.RESULT_OK) {
                    final CompositionLoginActivity.From loginFrom =
                            data.getParcelableExtra(CompositionLoginActivity.From.EXTRA);
                    FeedLoader.notifyFeedChanged(this);

                    fetchCompositionThen(false, new Runnable() {
                        @Override
                        public void run() {
                            if (UtilsCommon.isDestroyed(NewPhotoChooserActivity.this) || composition == null) {
                                return;
                            }
                            updateMenu();
                            if (loginFrom == CompositionLoginActivity.From.Like) {
                                if (!composition.meLiked && likeButton != null) {
                                    likeButton.performClick();
                                }
                            } else if (loginFrom == CompositionLoginActivity.From.Bookmark) {
                                if (!(composition.meOwner || composition.meBookmarked) && getToolbarMenu() != null) {
                                    boolean toCollection = !data.getBooleanExtra("from_menu", false);
                                    toggleBookmark(false, toCollection, composition);
                                }
                            }
                        }
                    });
                }
                super.onActivityResult(requestCode, resultCode, data);
                break;
            }
            // Result of the crop that startCropOrReturn started for existing crop models. The
            // models are forwarded to this activity's caller and it finishes. Without a break, the
            // default branch then passes the result to the base class as well.
            case 7684: {
                if (resultCode == RESULT_OK && data != null && data.hasExtra(CropNRotateModel.TAG)) {
                    setResult(resultCode, data);
                    finish();
                }
            }
            default: {
                super.onActivityResult(requestCode, resultCode, data);
                break;
            }
        }
    }

    @SafeVarargs
    public final void startCropOrReturn(List<CropNRotateModel> cropModels, Pair<View, String>... transitionPairs) {
        // The start lock and connectivity are checked first. Without a network only a toast is
        // shown and nothing starts.
        if (UtilsCommon.isDestroyed(this) || isLockedStartNextActivity()) {
            return;
        }

        if (!UtilsCommon.isNetworkConnected(this)) {
            Utils.showToast(this, R.string.no_connection, ToastType.MESSAGE);
            return;
        }

        final boolean cropModelsExists = hasCropModels();
        try {
            int size = cropModels.size();
            CropNRotateModel[] models = cropModels.toArray(new CropNRotateModel[size]);

            // When picking for existing models and every chosen model is locked or already a
            // result, there is nothing to crop, so the models go straight back to the caller with
            // RESULT_OK.
            if (cropModelsExists) {
                boolean allLockedOrResults = true;
                for (CropNRotateModel model : cropModels) {
                    if (!model.isLockedOrResult()) {
                        allLockedOrResults = false;
                        break;
                    }
                }
                if (allLockedOrResults) {
                    Intent intent = new Intent();
                    intent.putExtra(CropNRotateModel.TAG, models);
                    setResult(Activity.RESULT_OK, intent);
                    updateLockTime();
                    finish();
                    return;
                }
            }

            // The crop intent carries the current session id, and a new one is drawn right after.
            Intent intent = CropNRotateActivity.createCropIntent(this, sessionId, template, size, models,
                    false, false);
            withExtraTheme(intent);

            this.sessionId = BaseEvent.nextRandom();
            // With no transition, or offline, the crop screen starts plainly after Glide is told
            // to trim its memory through onLowMemory. Otherwise the transition bundle is used. A
            // result is awaited only when picking for existing models.
            if (!Utils.isOnline(this) || UtilsCommon.isEmpty(transitionPairs)) {
                Glide.get(this).onLowMemory();
                if (cropModelsExists) {
                    startActivityForResult(intent, 7684);
                } else {
                    startActivity(intent);
                }
            } else {
                Bundle transitionOptions = Utils.makeTransitionOptions(this, transitionPairs);
                if (cropModelsExists) {
                    ActivityCompat.startActivityForResult(
                            this, intent,
                            7684, transitionOptions);
                } else {
                    ContextCompat.startActivity(this, intent, transitionOptions);
                }
            }

            // Marks the hand-off, as the camera path does, for onResume.
            mReturnedFromCrop = true;
            mIncreasePhotoChooserId = true;

            updateLockTime();
        } catch (Throwable ex) {
            Log.e(LOG_TAG, "onImageSelected", ex);
        }
    }

    /**
     * Returns true only when the tutorial dialog was actually shown. Camera mode or an earlier
     * showing rule it out. The assignment inside the condition stores show's result in
     * mSuppressTutorial, so a successful show also blocks later calls. The help icon is hidden
     * once the tutorial has been shown.
     */
    public final boolean showWebTutorialIfNeeded() {
        boolean result = !mInCamera && !mSuppressTutorial && (mSuppressTutorial =
                PhotoChooserWebTutorialDialogFragment.show(this, template, tutorialCallback,
                        false)
        );
        if (result) {
            setHelpIconVisible(false);
        }
        return result;
    }

    /**
     * Clears the pending flag first, then only asks the preload manager to preload processing, web
     * processing and post-download ads. Nothing is preloaded when picking for existing crop
     * models.
     */
    public final void showInterstitialIfNeeded(Context context) {
        interstitialPending = false;
        if (hasCropModels()) {
            return;
        }
        WebSpinnerPreloadManager pm = (WebSpinnerPreloadManager) AdHelper.getPreloadManager(context);
        pm.preloadProcessingAds();
        pm.preloadWebProcessingAd();
        pm.preloadPostdownloadAd("interstitial");
    }

    @Override
    public final void onPause() {
        // A preload deferred by onResume that has not run yet is done now, unless the activity is
        // finishing.
        if (interstitialPending && !isFinishing()) {
            showInterstitialIfNeeded(this);
        }
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();

        // A composition blocked while this screen was in the background closes it.
        if (composition != null && BlockedContentSource.isBlockedModel(this, composition)) {
            finish();
            return;
        }

        // Incremented once per showing: on the first resume and after each photo hand-off, because
        // both set the flag.
        if (mIncreasePhotoChooserId) {
            AnalyticsDeviceInfo.incrementPhotoChooserId(this);
            mIncreasePhotoChooserId = false;
        }

        // Sound may have been toggled on another screen, so both the bottom button and the menu
        // icon are resynced on each resume.
        if (template.hasSound()) {
            View btnSoundControl = findViewById(R.id.btn_sound_control);
            if (btnSoundControl instanceof CheckableImageView) {
                ((CheckableImageView) btnSoundControl).setChecked(soundControlState.isSoundOn());
            }
            Menu menu = getToolbarMenu();
            if (menu != null) {
                MenuItem item = menu.findItem(R.id.sound_control);
                if (item != null) {
                    item.setIcon(soundControlState.isSoundOn() ? R.drawable.ic_sound_on_white : R.drawable.ic_sound_off_white);
                    CompatibilityHelper.tintMenuItem(item, getTintColor());
                }
            }
        }

        // After a reward, the pro combo reopens through a new intent built with a new
        // CompositionModel created from the current one, and this instance finishes.
        if (proCombo && composition != null && rewardedEvent != null) {
            Intent proIntent = buildIntent(this, new CompositionModel(composition), false, false);
            withExtraTheme(proIntent);
            startActivity(proIntent);
            finish();
            return;
        }

        // Permissions may have changed in system settings while the activity was paused.
        refreshPermissionState();

        // With lazy init still pending, the preload is deferred by 3 s, or 10 s on low-end
        // devices, and flagged as pending so that onPause can run it early. Otherwise it runs now.
        if (hasNoCropModels()) {
            final Context context = getApplicationContext();
            if (lazyInitRunnable != null) {
                interstitialPending = true;
                collapsingToolbar.postDelayed(new TaskRunnable(12, this, context),
                        UtilsCommon.isLowEndDevice(context, false) ? 10000L : 3000L);
            } else {
                showInterstitialIfNeeded(context);
            }
        }

        // Returning from crop on a multi-template pager opens the multi-list help 0.5 s later,
        // only if the multi-move tutorial was already shown. The task checks again that the screen
        // is still free.
        if (mReturnedFromCrop && !isComposition && template.isMultiTemplate() && !mInCamera &&
                PhotoChooserMultiMoveTutorialLayout.wasShown(this)) {
            appBarCoordinator.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (UtilsCommon.isDestroyed(NewPhotoChooserActivity.this) || isLockedStartNextActivity()) {
                        return;
                    }
                    PhotoChooserPagerFragment pager = getPagerFragment();
                    PhotoMultiListFragment multiListFragment =
                            pager != null ? pager.getMultiListFragment() : null;
                    View controlHelp = multiListFragment != null ? multiListFragment.controlHelpView : null;
                    if (controlHelp != null) {
                        controlHelp.performClick();
                    }
                }
            }, 500L);
        }

        // Cleared on every resume so the hint fires only for the resume right after a hand-off.
        mReturnedFromCrop = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved explicitly because onCreate reads the template from this bundle on recreation, not
        // from the intent.
        outState.putParcelable(TemplateModel.EXTRA, template);
    }

    @Override
    public final void onDestroy() {
        // Each global layout listener is removed only if it was added and its observer is still
        // alive; removing a listener from a dead ViewTreeObserver throws.
        ViewVisibilitySwitcher switcher = visibilitySwitcher;
        if (switcher != null) {
            if (switcher.firstListenerAdded) {
                ViewTreeObserver observer = switcher.firstObserver;
                if (observer != null && observer.isAlive()) {
                    switcher.firstObserver.removeOnGlobalLayoutListener(switcher);
                    switcher.firstListenerAdded = false;
                }
            }
            if (switcher.secondListenerAdded) {
                ViewTreeObserver observer = switcher.secondObserver;
                if (observer != null && observer.isAlive()) {
                    switcher.secondObserver.removeOnGlobalLayoutListener(switcher);
                    switcher.secondListenerAdded = false;
                }
            }
        }
        super.onDestroy();
    }

    @Override
    public final void onStoragePermissionGranted() {
        refreshPermissionState();
        goMiddlePositionIfExpanded();
    }

    @Override
    public final void onProVersionBought(String packageName, boolean alreadyOwn, boolean exempt, boolean nulled) {
        super.onProVersionBought(packageName, alreadyOwn, exempt, nulled);
    }

    /**
     * Returns the same coordinator as getCoordinatorView.
     */
    @Override
    public final CoordinatorLayout getParentView() {
        return appBarCoordinator;
    }


    @Override
    public final CoordinatorLayout getCoordinatorView() {
        return appBarCoordinator;
    }

    /**
     * Only for the side-by-side layout. An expanded header moves to the middle when permissions
     * are granted, or always for pro combos.
     */
    public final void goMiddlePositionIfExpanded() {
        if (mWithOriginalLayout && !UtilsCommon.isDestroyed(this)) {
            CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams();
            CoordinatorLayout.Behavior behavior = params.getBehavior();
            if (behavior instanceof CustomBehavior) {
                if (((CustomBehavior) behavior).isExpanded() && (!mNoPermissions || proCombo)) {
                    ((CustomBehavior) behavior).goMiddlePosition(appBarCoordinator, appBarLayout);
                }
            }
        }
    }

    /**
     * Ignored without the preview layout, where the app bar has no preview to follow.
     */
    public final void addOffsetChangedListener(AppBarLayout.OnOffsetChangedListener listener) {
        if (mWithPreviewLayout && appBarLayout != null) {
            appBarLayout.addOnOffsetChangedListener(listener);
        }
    }

    /**
     * Also installs the empty-view click handlers whenever the empty view is shown.
     */
    public final void refreshPermissionState() {
        boolean hasPermissions = hasRequiredPermissions();
        mNoPermissions = !hasPermissions;
        // The no-permissions view appears only in camera mode.
        boolean showEmptyView = mInCamera && mNoPermissions;
        findViewById(R.id.no_permissions_view).setVisibility(showEmptyView ? View.VISIBLE : View.GONE);
        if (showEmptyView) {
            findViewById(R.id.no_permissions_gallery_control).setOnClickListener(new NewPhotoChooserClickListener(this, 0));
            findViewById(R.id.empty_view_button).setOnClickListener(new NewPhotoChooserClickListener(this, 1));
        }

        AppBarLayout.LayoutParams lp = (AppBarLayout.LayoutParams) collapsingToolbar.getLayoutParams();
        // The flags drop to 0, which stops the header from scrolling, only when the empty view is
        // shown and this is not a pro combo. Every other case restores appBarScrollFlags.
        int scrollFlags = hasPermissions || proCombo || !showEmptyView ? appBarScrollFlags : 0;
        lp.setScrollFlags(scrollFlags);
        collapsingToolbar.setLayoutParams(lp);
    }

    /**
     * Once the enter animation ends, the composition layout's animation end time is reset and its
     * layout updated. The overlay preview is then shown once if it is not yet visible.
     */
    @Override
    public final void onEnterAnimationComplete() {
        super.onEnterAnimationComplete();
        if (collapsingToolbar != null && mWithOriginalLayout) {
            CollapsingCompositionLayout layout = (CollapsingCompositionLayout) collapsingToolbar;
            layout.animationEndTime = 0L;
            layout.updateLayout();
            if (previewOverlayController != null && !previewOverlayController.shown) {
                previewOverlayController.show(false);
            }
        }
    }

    /**
     * Needs both a composition and a bound like button. The count is formatted, the checked state
     * follows meLiked, and the action panel reapplies its progress so the new text is laid out.
     */
    public final void updateLikesState() {
        if (composition != null && likeButton != null) {
            String text = Utils.formatCount(getApplicationContext(), composition.likes);
            boolean colored = composition.meLiked;
            likeButton.setText(text);
            likeButton.setChecked(colored);
            if (comboActionPanel != null) {
                comboActionPanel.applyProgress();
            }
        }
    }

    /**
     * Repost count from amountChildren, shown only when the button is bound.
     */
    public final void updateChildrenCount() {
        if (composition != null && repostButton != null) {
            repostButton.setText(Utils.formatCount(getApplicationContext(), composition.amountChildren));
        }

    }

    /**
     * Comment count, shown only when the button is bound; the comments-count event updates the
     * number and calls this again.
     */
    public final void updateCommentsCount() {
        if (composition != null && commentButton != null) {
            commentButton.setText(Utils.formatCount(getApplicationContext(), composition.amountComments));
        }
    }

    /**
     * Menus exist only with a preview layout. Compositions get the owner or user menu when
     * profiles are allowed; real templates get the effect menu; fake ids get nothing.
     */
    public final void updateMenu() {
        if (!mWithPreviewLayout) {
            return;
        }
        if (composition != null) {
            if (Utils.isProfileAllowed(this)) {
                if (composition.meOwner) {
                    inflateToolbarMenu(R.menu.mix_my_photochooser);
                } else {
                    inflateToolbarMenu(R.menu.mix_user_photochooser);
                }
            }
        } else if (!TemplateModel.isFakeId(template.id)) {
            inflateToolbarMenu(R.menu.effect_photochooser);
        }
    }

    /**
     * Visibility is written only when it differs from the current value. For compositions, more is
     * always visible; share, like, repost and comment follow the comments setting; delete is shown
     * for the owner and never hidden here; info needs template models; sound control follows the
     * same rule as the bottom sound button. Plain templates are left unchanged.
     */
    public final void updateComposeMenuItems() {
        Menu menu = getToolbarMenu();
        if (menu == null) {
            return;
        }
        final boolean showMenuItems = Settings.isAllowComments(this);
        CompositionModel compositionModel = composition;

        if (compositionModel != null) {
            boolean hasItems = compositionModel.hasTemplateModels();

            {
                MenuItem item = menu.findItem(R.id.more);
                boolean visible = true;
                if (item != null && item.isVisible() != visible) {
                    item.setVisible(visible);
                }
            }

            {
                MenuItem item = menu.findItem(R.id.share);
                if (item != null && item.isVisible() != showMenuItems) {
                    item.setVisible(showMenuItems);
                }
            }

            {
                MenuItem item = menu.findItem(R.id.like);
                if (item != null && item.isVisible() != showMenuItems) {
                    item.setVisible(showMenuItems);
                }
            }

            {
                MenuItem item = menu.findItem(R.id.repost);
                if (item != null && item.isVisible() != showMenuItems) {
                    item.setVisible(showMenuItems);
                }
            }

            {
                MenuItem item = menu.findItem(R.id.comment);
                if (item != null && item.isVisible() != showMenuItems) {
                    item.setVisible(showMenuItems);
                }
            }

            if (compositionModel.meOwner) {
                MenuItem item = menu.findItem(R.id.delete);
                if (item != null && !item.isVisible()) {
                    item.setVisible(true);
                }
            }

            {
                MenuItem item = menu.findItem(com.applovin.sdk.R.id.info);
                if (item != null && item.isVisible() != hasItems) {
                    item.setVisible(hasItems);
                }
            }

            {
                MenuItem item = menu.findItem(R.id.sound_control);
                if (item != null && item.isVisible() != (template.hasSound() && hasVideo && playerView != null)) {
                    item.setVisible(template.hasSound() && hasVideo && playerView != null);
                }
            }

            {
                // Bookmark icons and the overflow title follow meBookmarked. Only the toolbar star
                // is tinted here.
                MenuItem star = menu.findItem(R.id.star);
                if (star != null) {
                    star.setIcon(compositionModel.meBookmarked ?
                            R.drawable.ic_add_to_collection_pressed :
                            R.drawable.ic_add_to_collection_normal);
                    CompatibilityHelper.tintMenuItem(star, getTintColor());
                }
            }

            {
                MenuItem star = menu.findItem(R.id.more_star);
                if (star != null) {
                    star.setIcon(compositionModel.meBookmarked ?
                            R.drawable.ic_add_to_collection_pressed_gray :
                            R.drawable.ic_add_to_collection_normal_gray);
                    star.setTitle(compositionModel.meBookmarked ?
                            R.string.remove_from_favorites : R.string.menu_add_to_favs);
                }
            }

            {
                MenuItem item = menu.findItem(R.id.more_share);
                if (item != null && !Settings.isAllowComments(this)) {
                    item.setVisible(false);
                }
            }

            {
                MenuItem item = menu.findItem(R.id.more_copy_link);
                if (item != null && !Settings.isAllowComments(this)) {
                    item.setVisible(false);
                }
            }
        }
    }

    /**
     * Any throwable raised while dispatching is printed and the event is reported as consumed, so
     * a failing touch handler does not end the activity.
     */
    @Override
    public final boolean dispatchTouchEvent(MotionEvent ev) {
        try {
            return super.dispatchTouchEvent(ev);
        } catch (Throwable ex) {
            ex.printStackTrace();
            return true;
        }
    }

    /**
     * Stores the listener without installing it. inflateToolbarMenu installs its own listener on
     * the base class.
     */
    @Override
    public final void setToolbarMenuListener(Toolbar.OnMenuItemClickListener listener) {
        toolbarMenuListener = listener;
    }

    /**
     * Returns true only when a login screen was started, and its result resumes the bookmark.
     * Otherwise the bookmark or unbookmark request runs in the background and false is returned.
     * The current state is read from the composition field while the id comes from the argument,
     * so callers pass the same composition. Analytics is logged only for menu actions.
     */
    public final boolean toggleBookmark(boolean isMenuAction, boolean toCollection, CompositionModel compositionModel) {
        if (composition == null) {
            return false;
        }
        long docId = compositionModel.id;
        final boolean wasBookmarked = composition.meBookmarked;
        final Context appContext = getApplicationContext();
        boolean isNotAuthorized = !UserToken.hasToken(appContext);

        if (isMenuAction) {
            if (toCollection) {
                // Collection label: login when signed out, otherwise remove or add from the state
                // before the toggle. The user id is sent only when signed in.
                AnalyticsEvent.logCollectionAction(appContext, "add_to_collection", "photo_chooser",
                        (isNotAuthorized ? "login" : wasBookmarked ? "remove" : "add"), Long.toString(docId),
                        isNotAuthorized ? null : Integer.toString(Profile.getUserId(appContext)),
                        null, null);
            } else {
                AnalyticsEvent.logFavouritesAction(this,
                        (isNotAuthorized ? "login" : wasBookmarked ? "remove_from_favourites" : "add_to_favourites"),
                        "photo_chooser_more",
                        "photo_chooser", Long.toString(docId),
                        isNotAuthorized ? null : Integer.toString(Profile.getUserId(appContext)));
            }
        }

        if (isNotAuthorized) {
            // The last argument is the negation of toCollection and comes back as the from_menu
            // extra; the login result reads it to choose the toggle target.
            Intent intent = CompositionLoginActivity.createIntent(
                    this, CompositionLoginActivity.From.Bookmark, docId,
                    !toCollection);
            withExtraTheme(intent);
            startActivityForResult(intent, 51735);
            return true;
        }

        CompositionAPI api = RestClient.getClient(appContext);
        (wasBookmarked ? api.unbookmark(docId) : api.bookmark(docId))
                .enqueue(new NewPhotoChooserBookmarkCallback(this, appContext, compositionModel, wasBookmarked, docId));
        return false;
    }

    /**
     * Does nothing when there is no composition, and the callback then never runs. Otherwise the
     * callback runs from the fetch callback, which also gets the toolbar flag.
     */
    public final void fetchCompositionThen(boolean updateToolbar, Runnable callback) {
        CompositionModel compositionModel = composition;
        if (compositionModel == null) {
            return;
        }
        long docId = compositionModel.id;

        RestClient.getClient(this).fetchDoc(docId)
                .enqueue(new NewPhotoChooserFetchCallback(this, updateToolbar, this, compositionModel, callback));
    }

    /**
     * Header height equals preview side plus toolbar plus tags row; for example 1440 + 168 + 0 =
     * 1608. A missing layout or a zero toolbar height skips the resize. With an app bar given, the
     * header is collapsed at once without animation.
     */
    private void updateCollapsingPreview(int toolbarHeight, AppBarLayout appBarLayout, int tagsListHeight) {
        ViewGroup.LayoutParams params = collapsingToolbar.getLayoutParams();
        if (params == null || toolbarHeight == 0) {
            return;
        }

        int previewMargins = 0;
        int height = previewSideSize + Math.max(0, previewMargins) +
                Math.max(0, toolbarHeight) + tagsListHeight;
        if (params.height != height) {
            params.height = height;
            collapsingToolbar.setLayoutParams(params);
        }

        if (appBarLayout != null) {
            appBarLayout.setExpanded(false, false);
        }
    }

    /**
     * Hidden when no category model has been loaded. Otherwise it shows the localised title and
     * preview image and opens on tap.
     */
    public final void bindCategory() {
        if (categoryContainer == null) {
            return;
        }
        if (mCategoryModel == null) {
            categoryContainer.setVisibility(View.GONE);
            return;
        }

        TextView categoryName = categoryContainer.findViewById(R.id.category_name);
        ImageView categoryImage = categoryContainer.findViewById(R.id.category_preview);

        categoryName.setText(LocalizedString.getLocalized(this, mCategoryModel.title));
        Glide.get(this).getRequestManagerRetriever()
                .get(this)
                .asBitmap()
                .load(Utils.parseUriOrNull(mCategoryModel.preview))
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .dontAnimate()
                .into(categoryImage);
        categoryContainer.setVisibility(View.VISIBLE);
        categoryContainer.setOnClickListener(new NewPhotoChooserClickListener(this, 4));
    }

    /**
     * After the base class inflates the menu, the like, repost and comment action views replace
     * the button fields, get the shared click listener and are tinted with the menu colour. The
     * action views must be of the cast types. The base class then gets a new item click listener,
     * and visibility is synced.
     */
    @Override
    public final void inflateToolbarMenu(int menuId) {
        super.inflateToolbarMenu(menuId);
        int tintColor = getTintColor();
        ColorStateList colorStateList = ColorStateList.valueOf(tintColor);
        Menu menu = getToolbarMenu();
        if (menu == null) {
            return;
        }

        {
            MenuItem item = menu.findItem(R.id.like);
            if (item != null) {
                likeButton = (AppCompatCheckedTextView) item.getActionView();
                likeButton.setOnClickListener(actionClickListener);
                likeButton.setTextColor(tintColor);
                likeButton.setCheckMarkTintList(colorStateList);
                TextViewCompat.setCompoundDrawableTintList(likeButton, colorStateList);
            }
        }

        {
            MenuItem item = menu.findItem(R.id.repost);
            if (item != null) {
                repostButton = (AppCompatTextView) item.getActionView();
                repostButton.setOnClickListener(actionClickListener);
                repostButton.setTextColor(tintColor);
                TextViewCompat.setCompoundDrawableTintList(repostButton, colorStateList);
            }
        }

        {
            MenuItem item = menu.findItem(R.id.comment);
            if (item != null) {
                commentButton = (AppCompatTextView) item.getActionView();
                commentButton.setOnClickListener(actionClickListener);
                commentButton.setTextColor(tintColor);

                TextViewCompat.setCompoundDrawableTintList(commentButton, colorStateList);
            }
        }

        {
            MenuItem item = menu.findItem(R.id.sound_control);
            // The sound icon is set only for templates with sound; updateComposeMenuItems decides
            // its visibility.
            if (item != null && template.hasSound()) {
                item.setIcon(soundControlState.isSoundOn() ? R.drawable.ic_sound_on_white : R.drawable.ic_sound_off_white);
                CompatibilityHelper.tintMenuItem(item, tintColor);
            }
        }

        CompatibilityHelper.tintMenuItem(menu.findItem(R.id.delete), tintColor);

        super.setToolbarMenuListener(new NewPhotoChooserMenuItemClickListener(this, tintColor));
        updateComposeMenuItems();
    }

    /**
     * Leaves camera mode first. The guide banner opens only if no web tutorial was shown just now,
     * the template is a neuro portrait and the guide was not shown before.
     */
    public final void showNeuroPortraitGuide() {
        updateCameraMode(false);

        if (!showWebTutorialIfNeeded() && NeuroPortraitHelper.isNeuroPortrait(template)
                && !WebBannerActivity.neuroTutorialShown) {
            startActivity(WebBannerActivity.createIntent(this, new Banner("ai-drawing__guide", this), null, false));
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void handle(CommentsCountChangedEvent event) {
        // A sticky event is removed once handled so that it is not delivered again, for example to
        // a recreated activity. The count is applied only when the event's document id matches
        // this composition.
        if (UtilsCommon.isDestroyed(this)) {
            return;
        }
        EventBus.getDefault().removeStickyEvent(event);
        CompositionModel compositionModel = composition;
        if (compositionModel != null && compositionModel.id == event.docId) {
            compositionModel.amountComments = event.count;
            updateCommentsCount();
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void handle(DescriptionChangedEvent event) {
        // The event is removed and matched by document id as for comment counts. An unchanged
        // description does nothing.
        if (UtilsCommon.isDestroyed(this)) {
            return;
        }
        EventBus.getDefault().removeStickyEvent(event);
        CompositionModel compositionModel = composition;
        if (compositionModel != null && compositionModel.id == event.docId) {
            String description = event.description;
            if (!TextUtils.equals(compositionModel.description, description)) {
                ArrayList<CompositionAPI.Tag> oldTags = composition.getDescriptionTags();
                composition.setDescription(description);
                // the tags list is built in onCreate, so a tag change needs a rebuild
                if (!UtilsCommon.areEqual(oldTags, composition.getDescriptionTags())) {
                    recreate();
                }
            }
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void handle(NewRepostEvent event) {
        // The event is removed as for the other counters. The count is reset and redrawn only
        // while the composition id is 0.
        if (UtilsCommon.isDestroyed(this)) {
            return;
        }
        EventBus.getDefault().removeStickyEvent(event);
        CompositionModel compositionModel = composition;
        if (compositionModel != null && compositionModel.id == 0L) {
            compositionModel.amountChildren = 0;
            updateChildrenCount();
        }
    }
}
