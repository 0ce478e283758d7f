/*
 * Shows a processed result, either an image or an MP4 video, on a CollageView and manages a
 * watermark sticker and share or watermark tutorial hints on top of it. newInstance packs the
 * arguments, onCreateView reads the URI and video flag, and onViewCreated sets up the canvas,
 * touch handling, the optional player, image loading and a stack of watermark candidates.
 * addWatermarkSticker pops one candidate at a time, and a failed watermark load pops the next.
 * notifyWatermarkDone marks the host ShareActivity ready to save and runs any deferred save once
 * watermark setup ends or is skipped. tutorialPopup is the shared flag that is non-null while the
 * tutorial popup is open, and several nested listeners keep the hint positions in step with the
 * share list's layout.
 */
package com.norvenia.photolab.fragments;

import android.animation.Animator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AnticipateOvershootInterpolator;
import android.widget.PopupWindow;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.media3.ui.PlayerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.signature.ObjectKey;
import com.informe.barbify.R;
import com.norvenia.photolab.activities.ShareActivity;
import com.norvenia.photolab.activities.ToolbarActivity;
import com.norvenia.photolab.controls.tutorial.ShareTutorialLayout;
import com.norvenia.photolab.events.ProcessingErrorEvent;
import com.norvenia.photolab.events.ProcessingResultEvent;
import com.norvenia.photolab.events.RewardedEvent;
import com.norvenia.photolab.exceptions.CouldNotOpenImageException;
import com.norvenia.photolab.exceptions.ExternalStorageAbsent;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.VideoAdsClient;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.share.ShareActivityHelper;
import com.norvenia.photolab.utils.video.SimplePlayerEventsListener;
import com.norvenia.photolab.utils.video.VideoPlayerManager;
import com.norvenia.stickers.controls.CollageView;
import com.norvenia.stickers.controls.StickerDrawable;
import com.norvenia.stickers.controls.WatermarkStickerDrawable;
import com.norvenia.stickers.utils.FileExtension;
import com.norvenia.stickers.utils.SimpleAnimatorListener;
import com.norvenia.stickers.utils.SimpleAsyncImageLoader;
import com.norvenia.stickers.utils.SimpleStickerStateChangeListener;
import com.norvenia.stickers.utils.UtilsCommon;
import com.norvenia.stickers.utils.toast.ToastCompat;
import com.norvenia.stickers.utils.toast.ToastType;
import com.norvenia.stickers.utils.toast.ToastUtils;

import java.util.Stack;

import org.greenrobot.eventbus.EventBus;

public class ShareFragment extends ToolbarFragment {

    public static final String TAG = UtilsCommon.getTag("ShareFragment");

    /**
     * Assigned in onViewCreated and null before it, which is why onResume and removeWatermark
     * check it before use.
     */
    public CollageView collageView;
    /**
     * Read from the arguments and used as the cache key that ExtendedAsyncImageLoader gives Glide;
     * null means no key is supplied.
     */
    public String resultTrackingInfo;
    public Uri imageUri;
    /**
     * True when the result URI has an MP4 extension; it turns off zoom and makes the touch
     * listener consume every event.
     */
    public boolean isVideo;
    public GestureDetector gestureDetector;
    /**
     * Watermark candidates, popped last-in first-out, so the configured watermark is tried before
     * the default one it falls back to.
     */
    public Stack<Settings.Watermark> watermarkStack;
    /**
     * Set only after onViewCreated finishes watermark setup; onLoadSucceeded schedules the
     * tutorial only once this is true.
     */
    public boolean watermarkReady = false;
    /**
     * Non-null while the tutorial popup is showing; it blocks a second popup and is cleared by
     * TutorialDismissListener.
     */
    public PopupWindow tutorialPopup;

    /**
     * Installed as the title click handler only when both the share tip and the watermark tip
     * apply.
     */
    public final View.OnClickListener tutorialClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ShareFragment fragment = ShareFragment.this;
            if (UtilsCommon.isFragmentDead(fragment)) {
                return;
            }
            showShareTutorial(fragment);
        }
    };

    /**
     * If the collage is zoomed, it resets the zoom and retries after 500 ms, so the hints are
     * measured against an unzoomed canvas. Otherwise it hides the help icon, opens the popup
     * anchored to the share list and places the hints. The hints are then placed again on each
     * global layout and by TutorialLayoutRetry, because the list may not be laid out yet.
     */
    public static void showShareTutorial(final ShareFragment fragment) {
        if (fragment.tutorialPopup != null || UtilsCommon.isFragmentDead(fragment)) {
            return;
        }
        // A non-identity user matrix means the user has zoomed or panned, which would shift the
        // watermark's on-screen rectangle used by the hint.
        if (!fragment.collageView.userMatrix.isIdentity()) {
            fragment.collageView.resetZoom();
            fragment.collageView.postOnAnimationDelayed(new ShareTutorialRetry(fragment), 500);
            return;
        }
        final ToolbarActivity activity = (ToolbarActivity) fragment.getActivity();
        activity.setHelpIconVisible(false);
        final View shareList = activity.findViewById(R.id.share_list);
        final ShareTutorialLayout shareTutorialLayout = new ShareTutorialLayout(activity);
        fragment.tutorialPopup = ShareTutorialLayout.showTutorial(activity, shareTutorialLayout, shareList);
        // On dismiss, the help icon comes back and tutorialPopup is cleared, which allows the
        // tutorial to be opened again.
        fragment.tutorialPopup.setOnDismissListener(new TutorialDismissListener(fragment, activity));
        fragment.updateTutorialLayout(shareList, shareTutorialLayout);

        ViewTreeObserver vto = shareList.getViewTreeObserver();
        if (vto != null && vto.isAlive()) {
            vto.addOnGlobalLayoutListener(new TutorialGlobalLayoutListener(fragment, shareList, shareTutorialLayout));
        }
        // The first placement runs after 50 ms. TutorialLayoutRetry then places the hints three
        // more times at growing intervals.
        shareList.postDelayed(new TutorialLayoutRetry(fragment, shareList, shareTutorialLayout), 50);
    }

    /**
     * savedCollageBundle may be null, in which case onViewCreated loads destinationUri instead.
     * The version is stored as its enum ordinal, so the Kind constants must keep their order for
     * the stored int to map back.
     */
    public static ShareFragment newInstance(double sessionId, ProcessingResultEvent.Kind version,
                                            Uri destinationUri, String resultTrackingInfo,
                                            Bundle savedCollageBundle,
                                            boolean isWatermarkRemoved, boolean isWatermarkEmbedded) {
        ShareFragment fragment = new ShareFragment();

        Bundle args = new Bundle();
        args.putParcelable("EXTRA_IMAGE_URI", destinationUri);
        args.putDouble("session_id", sessionId);
        args.putInt(ProcessingResultEvent.Kind.EXTRA, version.ordinal());
        args.putString("result_tracking_info", resultTrackingInfo);
        args.putBundle("EXTRA_COLLAGE", savedCollageBundle);
        args.putBoolean("wm_removed", isWatermarkRemoved);
        args.putBoolean("wm_embedded", isWatermarkEmbedded);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Activity activity = getActivity();
        // Only for users who have not paid and whose host is a ToolbarActivity: it loads the
        // banner and makes the toolbar visible if it was hidden.
        if (activity instanceof ToolbarActivity && Utils.isNotPaidUser(activity)) {
            ToolbarActivity tb = (ToolbarActivity) activity;
            tb.loadAdBanner(true);
            if (tb.toolbar != null && tb.toolbar.getVisibility() != View.VISIBLE) {
                tb.toolbar.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The arguments must come from newInstance, because they are dereferenced here without a
        // null check.
        Bundle args = getArguments();
        resultTrackingInfo = args.getString("result_tracking_info");
        imageUri = args.getParcelable("EXTRA_IMAGE_URI");
        String ext = FileExtension.getExtension(imageUri);
        isVideo = FileExtension.isMp4(ext);
        return inflater.inflate(R.layout.share, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (tutorialPopup != null) {
            tutorialPopup.dismiss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The watermark is removed on resume when it is still drawn but shouldShowWatermark now
        // says no. For example, the host reports it removed or the app is no longer the free
        // version.
        boolean watermarkPresent = collageView != null && collageView.getWatermarkSticker() != null;
        if (watermarkPresent && !shouldShowWatermark(getActivity())) {
            removeWatermark();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("signature", resultTrackingInfo);
    }

    @TargetApi(23)
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final Context context = getContext();

        collageView = view.findViewById(R.id.collageView);
        collageView.setActiveCornerEnable(true);
        collageView.setStickersInteractive(false);
        // Zoom is only available for still images. Video playback is shown in a separate
        // PlayerView.
        collageView.setSupportZoom(!isVideo);
        collageView.setClipImageBounds(true);
        collageView.setImageLoader(new ExtendedAsyncImageLoader(Glide.with(this)));
        // This listener is replaced further down by a wrapper that forwards double taps only when
        // zoom is supported.
        collageView.setOnStickerStateChangeListener(stickerStateListener);
        // A single tap on the watermark sticker cancels the pending tutorial. It then either
        // removes the watermark or, in the free version, records the tap, opens the upgrade dialog
        // and pulses the sticker. Returning true marks that tap as handled.
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (UtilsCommon.isFragmentDead(ShareFragment.this)) {
                    return true;
                }
                boolean watermarkClicked = false;
                StickerDrawable oncePressedSticker = collageView.findStickerAt(e.getX(), e.getY());
                if (oncePressedSticker != null && collageView.getWatermarkSticker() == oncePressedSticker) {
                    watermarkClicked = true;
                    collageView.removeCallbacks(showTutorialRunnable);
                    WatermarkStickerDrawable wmSticker = collageView.getWatermarkSticker();
                    if (wmSticker != null) {
                        if (!Utils.isFreeVersion(getContext())) {
                            removeWatermark();
                        } else {
                            FragmentActivity activity = getActivity();
                            if (!UtilsCommon.isActivityDead(activity)) {
                                ShareActivityHelper.setWatermarkTapped(true, activity);
                                ShareActivityHelper.GoProDialogFragment goProDialog =
                                        new ShareActivityHelper.GoProDialogFragment();
                                FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
                                transaction.add(goProDialog, ShareActivityHelper.GoProDialogFragment.TAG);
                                // commitAllowingStateLoss avoids an exception when the tap arrives
                                // after the activity has saved its state, at the cost of possibly
                                // losing the dialog.
                                transaction.commitAllowingStateLoss();
                                ShareActivityHelper.animateStickerPulse(collageView, wmSticker);
                            }
                        }
                    }
                }
                return watermarkClicked || super.onSingleTapUp(e);
            }
        });
        // Returning true stops the event from reaching the collage's own touch handling. For video
        // every event is stopped, while for images only the events the detector reports as
        // handled, such as a watermark tap, are stopped.
        collageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (UtilsCommon.isViewDetached(v)) {
                    return false;
                }
                boolean result = gestureDetector.onTouchEvent(event);
                return isVideo || result;
            }
        });

        // Double taps reach stickerStateListener only while zoom is on, so video results ignore
        // them.
        collageView.setOnStickerStateChangeListener(new SimpleStickerStateChangeListener() {
            @Override
            public void onDoubleTap(MotionEvent e) {
                if (collageView.supportZoom) {
                    stickerStateListener.onDoubleTap(e);
                }
            }
        });
        if (isVideo) {
            PlayerView videoView = view.findViewById(R.id.videoView);
            videoView.setVisibility(View.VISIBLE);

            // The player follows this fragment's lifecycle. The collage background is drawn only
            // while playback is paused.
            new VideoPlayerManager(getLifecycle(), context, videoView, imageUri, 1f,
                    new SimplePlayerEventsListener() {
                @Override
                public void setPaused(boolean paused) {
                    if (UtilsCommon.isFragmentDead(ShareFragment.this)) {
                        return;
                    }

                    collageView.setDrawBackground(paused);
                }
            });
        }

        ToolbarActivity activity = (ToolbarActivity) getActivity();
        // Only on first creation; after recreation, no image loading, watermark stack building or
        // tutorial scheduling happens here.
        if (savedInstanceState == null) {
            Bundle args = getArguments();
            if (args != null) {
                Bundle savedCollage = args.getBundle("EXTRA_COLLAGE");
                // A saved collage takes priority over the raw result URI.
                if (savedCollage != null) {
                    collageView.restoreState(savedCollage);
                } else {
                    Uri uri = args.getParcelable("EXTRA_IMAGE_URI");
                    collageView.setImageUri(uri);
                }
                if (shouldShowWatermark(activity)) {
                    // The default is pushed first and the configured watermark second, so the
                    // configured one is popped and tried first and the default serves as fallback.
                    watermarkStack = new Stack<>();
                    Settings.Watermark defWatermark = Settings.Watermark.getDefault();
                    if (defWatermark != null) {
                        watermarkStack.push(defWatermark);
                    }
                    Settings.Watermark cfgWatermark = Settings.getWatermark(context, (activity instanceof ShareActivity ) ? ((ShareActivity) activity).getCompositionSteps() : null);
                    if (cfgWatermark != null && cfgWatermark.isValid()) {
                        watermarkStack.push(cfgWatermark);
                    }
                    addWatermarkSticker();
                } else {
                    // With no watermark to load, the host is marked ready to save at once.
                    notifyWatermarkDone();
                }
                watermarkReady = true;
                // Only the share-only tip is scheduled here. When the watermark tip is needed,
                // scheduling waits for the watermark to load in onLoadSucceeded.
                if (isShareTipNeeded() && !isWatermarkTipNeeded(activity)) {
                    collageView.postDelayed(showTutorialRunnable, 2000);
                }
            }
        }

        // The help icon and title click open the tutorial only when both tips apply.
        boolean shouldShowTutorial = isShareTipNeeded() && isWatermarkTipNeeded(activity);
        activity.setHelpIconVisible(shouldShowTutorial);
        activity.setTitleClickListener(shouldShowTutorial ? tutorialClickListener : null);

        // The rewarded-ad callback records whether a reward was earned and whether the ad was
        // clicked, then logs both when the ad is dismissed.
        VideoAdsClient videoAdsClient = activity instanceof ShareActivity ? ((ShareActivity) activity).videoAdsClient : null;
        if (videoAdsClient != null) {
            final String legacyId = ((ShareActivity) activity).mTemplate.legacyId;
            final String adMobId = Settings.getAdMobShareVideoId(context);
            final String resultUrl = ((ShareActivity) activity).getResultUrl();

            videoAdsClient.callback = new VideoAdsClient.VideoAdCallback() {

                public boolean userEarnedReward;
                public boolean adClicked;

                @Override
                public void onRewardedAdLoaded() {
                }

                @Override
                public void onRewardedAdFailedToLoad() {
                }

                @Override
                public void onRewardedAdDismissed() {
                    // An ad closed after earning the reward is logged as "end_close", and one
                    // closed earlier as "force_close".
                    AnalyticsEvent.logRewardedDone(context, legacyId, adMobId, userEarnedReward ? "end_close" : "force_close", resultUrl, adClicked);
                }

                // The watermark is removed only if the fragment is still alive. The sticky
                // RewardedEvent is posted regardless, so subscribers registering later still
                // receive it.
                @Override
                public void onUserEarnedReward() {
                    userEarnedReward = true;

                    ShareFragment fragment = ShareFragment.this;
                    if (!UtilsCommon.isFragmentDead(fragment)) {
                        removeWatermark();
                    }
                    EventBus.getDefault().postSticky(new RewardedEvent());
                }

                @Override
                public void onRewardedAdClicked() {
                    adClicked = true;
                }
            };
        }

    }

    /**
     * It bounces the canvas to its edge only when the sticker under the tap is not the watermark.
     * If there is no watermark and no sticker under the tap, both sides are null and compare
     * equal, so nothing happens.
     */
    public final SimpleStickerStateChangeListener stickerStateListener = new SimpleStickerStateChangeListener() {
        @Override
        public void onDoubleTap(MotionEvent e) {
            StickerDrawable doubleTappedSticker = collageView.findStickerAt(e.getX(), e.getY());
            if (collageView.getWatermarkSticker() != doubleTappedSticker) {
                collageView.bounceToEdge(e);
            }
        }
    };

    /**
     * True only in the free version, when neither argument flag marks the watermark as removed or
     * embedded, settings do not hide it, and the host is a ShareActivity that has not removed it.
     */
    public boolean shouldShowWatermark(FragmentActivity activity) {
        return Utils.isFreeVersion(activity)
                && getArguments() != null
                && !getArguments().getBoolean("wm_removed", false)
                && !getArguments().getBoolean("wm_embedded", false)
                && !Settings.isHideWatermark(activity)
                && activity instanceof ShareActivity
                && !((ShareActivity) activity).isWatermarkRemoved();
    }

    /**
     * Requires a live fragment, a ShareActivity host with a composition share, and no valid custom
     * share alert, since such an alert suppresses the tip.
     */
    public boolean isShareTipNeeded() {
        return !UtilsCommon.isFragmentDead(this)
                && getActivity() instanceof ShareActivity
                && ((ShareActivity) getActivity()).hasCompositionShare()
                && !(((ShareActivity) getActivity()).customShare != null
                && ((ShareActivity) getActivity()).customShare.shareAlert != null
                && ((ShareActivity) getActivity()).customShare.shareAlert.isValid());
    }

    /**
     * The watermark tip applies only while the watermark should show and no valid custom share
     * alert is configured.
     */
    public boolean isWatermarkTipNeeded(FragmentActivity activity) {
        return shouldShowWatermark(activity)
                && activity instanceof ShareActivity
                && !(((ShareActivity) activity).customShare != null
                && ((ShareActivity) activity).customShare.shareAlert != null
                && ((ShareActivity) activity).customShare.shareAlert.isValid());
    }

    /**
     * Posted with a 2 s delay. It continues only when ShareTutorialLayout.isTutorialShown returns
     * true. With both tips it opens the popup; with one tip it shows that tip as a toast 200 dp
     * above the bottom.
     */
    public final Runnable showTutorialRunnable = new Runnable() {
        @Override
        public void run() {
            if (UtilsCommon.isFragmentDead(ShareFragment.this)) {
                return;
            }
            ToolbarActivity activity = (ToolbarActivity) getActivity();
            if (!ShareTutorialLayout.isTutorialShown(activity)) {
                return;
            }
            boolean isShareTip = isShareTipNeeded();
            boolean isWatermarkTip = isWatermarkTipNeeded(activity);
            if (isShareTip && isWatermarkTip) {
                showShareTutorial(ShareFragment.this);
            } else if (isWatermarkTip) {
                ToastCompat toast = ToastUtils.makeToast(activity, activity.getString(R.string.watermark_tap_to_remove), ToastType.TIP);
                toast.setGravity(Gravity.BOTTOM | Gravity.CENTER, 0, UtilsCommon.dpToPx(200));
                toast.show();
            } else if (isShareTip) {
                ToastCompat toast = ToastUtils.makeToast(activity, Utils.getStringWithAppName(getResources(), R.string.mixes_tutorial_share), ToastType.TIP);
                toast.setGravity(Gravity.BOTTOM | Gravity.CENTER, 0, UtilsCommon.dpToPx(200));
                toast.show();
            }
        }
    };

    /**
     * Binds the shared image loader to this fragment's collage and activity, so the loader's
     * callbacks can act on the fragment.
     */
    public class ExtendedAsyncImageLoader extends SimpleAsyncImageLoader {

        public ExtendedAsyncImageLoader(RequestManager rm) {
            super(rm);
        }

        @Override
        public CollageView getCollageView() {
            return collageView;
        }

        @Override
        public Context getLoaderContext() {
            return getActivity();
        }

        @Override
        public ObjectKey getCacheKey(Uri uri) {
            // The tracking info becomes the cache key; without it, null is returned and no custom
            // key is used.
            return ShareFragment.this.resultTrackingInfo == null ? null : new ObjectKey(ShareFragment.this.resultTrackingInfo);
        }

        @Override
        public int getMaxDimension() {
            return 200;
        }

        @Override
        public void onBeforeDraw() {
        }

        @Override
        public void onLoadPrepared() {
        }

        /**
         * A failed watermark load removes any watermark sticker and tries the next candidate from
         * the stack. Once the stack is empty, addWatermarkSticker ends setup with
         * notifyWatermarkDone. Any other failure reports an error for the input session and closes
         * the activity.
         */
        @Override
        public void onLoadFailed(Uri uri, StickerDrawable drawable, Exception e) {
            if (UtilsCommon.isFragmentDead(ShareFragment.this)) {
                return;
            }
            Log.e(SimpleAsyncImageLoader.TAG, "ExtendedAsyncImageLoader", e);
            if (drawable instanceof WatermarkStickerDrawable) {
                removeWatermark();
                addWatermarkSticker();
            } else {
                Activity activity = getActivity();
                if (activity instanceof ShareActivity) {
                    Double sessionId = ((ShareActivity) activity).getInputSessionId();
                    // A null session id or -1 means there is no session to report to, so no error
                    // event is posted, but the activity still finishes.
                    if (sessionId != null && sessionId != -1) {
                        EventBus.getDefault().postSticky(new ProcessingErrorEvent(sessionId,
                                UtilsCommon.isExternalStorageAvailable() ? new CouldNotOpenImageException() : new ExternalStorageAbsent()));
                    }
                    activity.finish();
                }

            }
        }

        /**
         * Only watermark loads matter here. A successful load may schedule the watermark tip and
         * then lets a pending save proceed.
         */
        @Override
        public void onLoadSucceeded(Uri uri, StickerDrawable drawable) {
            if (drawable instanceof WatermarkStickerDrawable) {
                if (UtilsCommon.isFragmentDead(ShareFragment.this)) {
                    return;
                }
                if (isWatermarkTipNeeded(getActivity()) && watermarkReady) {
                    collageView.postDelayed(showTutorialRunnable, 2000);
                }
                notifyWatermarkDone();
            }
        }
    }

    /**
     * Pops a single candidate. When there is no context or the stack is empty, setup ends without
     * a sticker. A popped candidate that is null or invalid also ends setup, without trying the
     * next one.
     */
    public void addWatermarkSticker() {
        Context context = getContext();
        if (context == null || UtilsCommon.isEmpty(watermarkStack)) {
            notifyWatermarkDone();
            return;
        }
        Settings.Watermark watermark = watermarkStack.pop();
        if (watermark == null || !watermark.isValid()) {
            notifyWatermarkDone();
            return;
        }
        Uri tinted = Utils.parseUriOrNull(watermark.tintedUrl);
        if (tinted == null) {
            // Without a parseable tinted URL, the drawable falls back to
            // WatermarkStickerDrawable.noWatermarkUri.
            tinted = WatermarkStickerDrawable.noWatermarkUri;
        }
        Uri soft = Utils.parseUriOrNull(watermark.url);
        WatermarkStickerDrawable wmDrawable = new WatermarkStickerDrawable(context, tinted, soft, watermark.gravity, watermark.size, watermark.margin, watermark.blurPadding, watermark.blur == 1, watermark.noCropSquare == 1, collageView.getImageLoader());
        wmDrawable.setRect(0, 0, 1, 1);
        collageView.addSticker(wmDrawable, false);

        Activity activity = getActivity();
        // The host's local URIs are reset whenever the sticker set changes, both here and in
        // removeWatermark.
        if (activity instanceof ShareActivity) {
            ((ShareActivity) activity).resetLocalUris();
        }

        if (collageView != null) {
            // The sticker grows in from twice its size and fades in over 1200 ms after a 500 ms
            // delay. Alpha is set to 0 first so the sticker stays hidden during that delay.
            PropertyValuesHolder scale = PropertyValuesHolder.ofFloat("scale", 2f, 1f);
            PropertyValuesHolder alpha = PropertyValuesHolder.ofFloat("alpha", 0f, 1f);
            wmDrawable.setAlpha(0);

            final ValueAnimator valueAnimator = ValueAnimator.ofPropertyValuesHolder(scale, alpha);
            valueAnimator.addUpdateListener(new WatermarkAnimatorUpdateListener(wmDrawable));
            valueAnimator.addListener(new WatermarkAnimatorCancelListener(wmDrawable));
            valueAnimator.setInterpolator(new AnticipateOvershootInterpolator());
            valueAnimator.setStartDelay(500);
            valueAnimator.setDuration(1200);

            collageView.runAnimator(valueAnimator);
        }
    }

    /**
     * The pending save is posted to the main looper rather than run inline, and cleared right away
     * so it runs only once.
     */
    public void notifyWatermarkDone() {
        Activity activity = getActivity();
        if (activity instanceof ShareActivity) {
            ShareActivity shareActivity = (ShareActivity) activity;
            shareActivity.isReadyForSave = true;
            if (shareActivity.pendingSave != null) {
                new Handler(Looper.getMainLooper()).post(shareActivity.pendingSave);
                shareActivity.pendingSave = null;
            }
        }
    }

    /**
     * Does nothing when there is no collage or no watermark sticker, so a repeated call has no
     * effect.
     */
    public void removeWatermark() {
        if (collageView != null) {
            WatermarkStickerDrawable wmSticker = collageView.getWatermarkSticker();
            if (wmSticker != null) {
                collageView.removeSticker(wmSticker);
                collageView.invalidate();

                Activity activity = getActivity();
                if (activity instanceof ShareActivity) {
                    ((ShareActivity) activity).resetLocalUris();
                }
            }
        }
    }

    public void updateTutorialLayout(View shareList, ShareTutorialLayout tutorialLayout) {
        if (UtilsCommon.isFragmentDead(this) || tutorialPopup == null || collageView == null) {
            return;
        }
        // Place the watermark hint over the watermark sticker, mapped into view coordinates
        StickerDrawable watermarkSticker = collageView.getWatermarkSticker();
        View watermarkHintView = tutorialLayout.watermarkHintView;
        if (watermarkSticker != null) {
            // The sticker's rectangle is copied before mapping, so the sticker's own bounds are
            // not changed. The previous hint bounds are passed back into placeHint.
            Matrix matrix = collageView.getDisplayMatrix(false);
            RectF watermarkRect = watermarkSticker.getRectCopy();
            matrix.mapRect(watermarkRect);
            tutorialLayout.watermarkHintBounds = tutorialLayout.placeHint(collageView, watermarkHintView, watermarkRect, tutorialLayout.watermarkHintBounds);
        } else {
            // With no watermark, placeHint is called with nulls for the view, rectangle and
            // previous bounds.
            tutorialLayout.watermarkHintBounds = tutorialLayout.placeHint(null, watermarkHintView, null, null);
        }
        // The share hint spans from the list's horizontal padding to shareListRight across the
        // list's full height. The rectangle is then shifted right by half of 4 dp and inset by 4
        // dp on every side. For example, if 4 dp is 8 px, left becomes padding + 12 px and right
        // becomes shareListRight − 4 px, with 8 px removed at top and bottom.
        RectF shareRect = new RectF(tutorialLayout.getResources()
                .getDimensionPixelSize(R.dimen.share_list_padding_horizontal), 0.0f,
                tutorialLayout.shareListRight, shareList.getHeight());
        int padding = UtilsCommon.dpToPx(4);
        shareRect.offset(padding / 2, 0.0f);
        float inset = padding;
        shareRect.inset(inset, inset);
        tutorialLayout.shareHintBounds = tutorialLayout.placeHint(shareList, tutorialLayout.shareHintView, shareRect, tutorialLayout.shareHintBounds);
        tutorialLayout.invalidate();
    }

    /**
     * Calls showShareTutorial again after a zoom reset. That call rechecks the matrix, so it keeps
     * retrying every 500 ms until the zoom is back to identity.
     */
    static final class ShareTutorialRetry implements Runnable {

        public final ShareFragment fragment;

        public ShareTutorialRetry(ShareFragment shareFragment) {
            this.fragment = shareFragment;
        }

        @Override // java.lang.Runnable
        public void run() {
            ShareFragment.showShareTutorial(this.fragment);
        }
    }

    /**
     * Runs however the popup closes, including the dismiss in onDestroy, and re-enables opening
     * the tutorial.
     */
    static final class TutorialDismissListener
            implements PopupWindow.OnDismissListener {

        public final ShareFragment fragment;
        public final ToolbarActivity activity;

        public TutorialDismissListener(ShareFragment shareFragment, ToolbarActivity toolbarActivity) {
            this.fragment = shareFragment;
            this.activity = toolbarActivity;
        }

        @Override
        public void onDismiss() {
            this.activity.setHelpIconVisible(true);
            this.fragment.tutorialPopup = null;
        }
    }

    /**
     * Repositions the hints on each layout pass. Once tutorialPopup is null, so the popup is gone,
     * it unregisters itself. Errors during removal are only printed.
     */
    static final class TutorialGlobalLayoutListener implements
            ViewTreeObserver.OnGlobalLayoutListener {
        public final ShareFragment fragment;
        public final View shareList;
        public final ShareTutorialLayout shareTutorialLayout;

        public TutorialGlobalLayoutListener(ShareFragment shareFragment, View view, ShareTutorialLayout shareTutorialLayout) {
            this.fragment = shareFragment;
            this.shareList = view;
            this.shareTutorialLayout = shareTutorialLayout;
        }

        @Override
        public void onGlobalLayout() {
            if (UtilsCommon.isFragmentDead(this.fragment)) {
                return;
            }
            this.fragment.updateTutorialLayout(this.shareList, this.shareTutorialLayout);
            if (this.fragment.tutorialPopup != null) {
                return;
            }
            try {
                ViewTreeObserver viewTreeObserver = this.shareList.getViewTreeObserver();
                if (viewTreeObserver != null && viewTreeObserver.isAlive()) {
                    viewTreeObserver.removeOnGlobalLayoutListener(this);
                }
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * With tryCount starting at 3, the repost delays are 1000/9 = 111 ms, then 1000/4 = 250 ms,
     * then 1000/1 = 1000 ms. After that tryCount is 0 and it stops, giving four placements
     * counting the first one at 50 ms.
     */
    static final class TutorialLayoutRetry implements Runnable {
        public int tryCount;

        public final ShareFragment fragment;
        public final View shareList;
        public final ShareTutorialLayout shareTutorialLayout;

        public TutorialLayoutRetry(ShareFragment shareFragment, View view, ShareTutorialLayout shareTutorialLayout) {
            this.fragment = shareFragment;
            this.shareList = view;
            this.shareTutorialLayout = shareTutorialLayout;
            this.tryCount = 3;
        }

        @Override // java.lang.Runnable
        public void run() {
            if (UtilsCommon.isFragmentDead(this.fragment)) {
                return;
            }
            this.fragment.updateTutorialLayout(this.shareList, this.shareTutorialLayout);
            if (this.tryCount > 0) {
                // The delay is computed from tryCount before it is decremented.
                this.shareList.postDelayed(this, 1000 / (this.tryCount * this.tryCount));
                this.tryCount--;
            }
        }
    }

    /**
     * Applies the animated scale, refits the sticker, and maps the alpha fraction to 0–255. The
     * anticipate-overshoot interpolator pushes values past both ends, so alpha is clamped: 1.1
     * gives 280 and becomes 255, and −0.1 gives −25 and becomes 0. Scale is not clamped.
     */
    static final class WatermarkAnimatorUpdateListener
            implements ValueAnimator.AnimatorUpdateListener {

        public final WatermarkStickerDrawable wmDrawable;

        public WatermarkAnimatorUpdateListener(WatermarkStickerDrawable watermarkStickerDrawable) {
            this.wmDrawable = watermarkStickerDrawable;
        }

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            float scale = (Float) animation.getAnimatedValue("scale");
            this.wmDrawable.scale = scale;
            this.wmDrawable.fitToAspect(false);
            int alpha = (int) (255 * ((Float) animation.getAnimatedValue("alpha")));
            int clampedAlpha = 0;
            if (alpha >= 0) {
                clampedAlpha = alpha <= 255 ? alpha : 255;
            }
            this.wmDrawable.setAlpha(clampedAlpha);
        }
    }

    /**
     * A cancelled animation snaps the sticker to its final state, scale 1 and fully opaque, so it
     * is never left hidden or enlarged.
     */
    static final class WatermarkAnimatorCancelListener extends SimpleAnimatorListener {

        public final WatermarkStickerDrawable wmDrawable;

        public WatermarkAnimatorCancelListener(WatermarkStickerDrawable watermarkStickerDrawable) {
            this.wmDrawable = watermarkStickerDrawable;
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            this.wmDrawable.scale = 1.0f;
            this.wmDrawable.fitToAspect(false);
            this.wmDrawable.setAlpha(255);
        }
    }
}
