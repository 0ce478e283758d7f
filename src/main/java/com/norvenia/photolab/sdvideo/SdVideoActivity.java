package com.norvenia.photolab.sdvideo;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;

import com.informe.barbify.R;
import com.norvenia.photolab.activities.ToolbarActivity;
import com.norvenia.photolab.broadcasts.ConnectionLiveData;
import com.norvenia.photolab.fragments.VideoChooserFragment;
import com.norvenia.photolab.utils.ErrorHandler;
import com.norvenia.photolab.utils.KtUtils;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.viewmodel.SdVideoViewModel;
import com.norvenia.stickers.models.Size;
import com.norvenia.stickers.utils.UtilsCommon;
import com.norvenia.stickers.utils.toast.ToastType;

import unnamed.BackStackChangeListener;
import unnamed.CallbackDispatcher;
import unnamed.CallbackDispatcher2;

/**
 * The video effects screen. The user picks a video, chooses its frames on the timeline, gives each
 * frame an effect and gets the rendered video. Each step is a fragment on one back stack over the
 * video chooser; the view model keeps the video, the frames and the render.
 */
public class SdVideoActivity extends ToolbarActivity {

    public static final String TAG = UtilsCommon.getTag("SdVideoActivity");

    /**
     * The shortest video that can be used, and the longest one the chooser lists, in ms.
     */
    private static final int MIN_DURATION = 2000;
    private static final int MAX_DURATION = 2 * 60 * 60 * 1000;

    private static final String TIMELINE_TAG = "SdVideoTimelineFragment";
    private static final String EFFECTS_TAG = "SdVideoEffectsFragment";
    private static final String RESULT_TAG = "SdVideoResultFragment";

    private SdVideoViewModel viewModel;

    @Override
    public int getContentContainerLayout() {
        return R.layout.web_video_chooser_content_container;
    }

    public SdVideoViewModel getViewModel() {
        if (viewModel == null) {
            viewModel = new ViewModelProvider(this).get(SdVideoViewModel.class);
        }
        return viewModel;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentManager fm = getSupportFragmentManager();
        // The chooser is the root; after recreation the fragment manager restores the steps.
        if (fm.findFragmentById(R.id.content_frame) == null) {
            fm.beginTransaction()
                    .replace(R.id.content_frame,
                            VideoChooserFragment.newInstance(MIN_DURATION, MAX_DURATION, MAX_DURATION),
                            VideoChooserFragment.TAG)
                    .commit();
        }
        CallbackDispatcher2 resultListener = new CallbackDispatcher2(0, this, fm);
        for (String key : new String[]{"video_selected", "frames_selected", "render", "edit_effects"}) {
            fm.setFragmentResultListener(key, this, resultListener);
        }
        fm.addOnBackStackChangedListener(new BackStackChangeListener(this, fm));
        // Frames whose processing failed are sent again once the connection is back.
        ConnectionLiveData.observeConnection(this, this, new CallbackDispatcher(this, 4));
        refreshState();
    }

    @Override
    public void updateTitle() {
        refreshState();
    }

    /**
     * The chooser shows its title and a close button; the later steps show a back button.
     */
    public void refreshState() {
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            setTitleRes(R.string.sd_video_select_video_title);
            showIconButton(R.drawable.stckr_ic_close);
        } else {
            setTitleText(0, "");
            showBackIcon();
        }
    }

    /**
     * Shows the tutorial layout over the whole window; a tap anywhere closes it.
     */
    public void showTutorial(View layout, @Nullable PopupWindow.OnDismissListener dismissListener) {
        if (UtilsCommon.isFinishingOrDestroyed(this)) {
            return;
        }
        final PopupWindow popup = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, true);
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.setOnDismissListener(dismissListener);
        layout.setOnClickListener(v -> popup.dismiss());
        final View anchor = getWindow().getDecorView();
        // Posted, so the popup waits for the window token of a screen that is still being laid out.
        anchor.post(() -> {
            if (!UtilsCommon.isFinishingOrDestroyed(this)) {
                popup.showAtLocation(anchor, Gravity.NO_GRAVITY, 0, 0);
            }
        });
    }

    /**
     * Moves between the steps: a picked video opens the timeline, chosen frames open the effects,
     * a render request opens the result and editing the effects goes back to them.
     */
    public static void onFragmentResult(@Nullable SdVideoActivity activity, @Nullable FragmentManager fm,
                                        String requestKey, Bundle result) {
        if (activity == null || fm == null || UtilsCommon.isFinishingOrDestroyed(activity)) {
            return;
        }
        switch (requestKey) {
            case "video_selected": {
                Uri uri = Utils.parseUriOrNull(result.getString("video_uri"));
                if (uri != null) {
                    activity.onVideoSelected(uri);
                }
                break;
            }
            case "frames_selected":
                showStep(fm, new SdVideoEffectsFragment(), EFFECTS_TAG);
                break;
            case "render":
                showStep(fm, new SdVideoResultFragment(), RESULT_TAG);
                break;
            case "edit_effects":
                // Back to the effects step when it is on the stack, else it is opened again.
                if (fm.findFragmentByTag(EFFECTS_TAG) == null || !fm.popBackStackImmediate(EFFECTS_TAG, 0)) {
                    showStep(fm, new SdVideoEffectsFragment(), EFFECTS_TAG);
                }
                break;
            default:
                break;
        }
    }

    private static void showStep(FragmentManager fm, Fragment fragment, String tag) {
        fm.beginTransaction()
                .replace(R.id.content_frame, fragment, tag)
                .addToBackStack(tag)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                .commitAllowingStateLoss();
    }

    /**
     * Reads the video's length and size off the main thread. A video shorter than MIN_DURATION or
     * one that can't be read is refused; any other is taken and its timeline opened.
     */
    public final void onVideoSelected(final Uri uri) {
        final SdVideoActivity activity = this;
        KtUtils.executeAsync(TAG, this, () -> readVideoInfo(activity, uri), info -> {
            if (UtilsCommon.isFinishingOrDestroyed(activity)) {
                return;
            }
            if (info instanceof Throwable) {
                Throwable error = (Throwable) info;
                AnalyticsEvent.logSdvVideoSelectError(activity, "metadata", error.toString());
                ErrorHandler.showError(activity, error);
                return;
            }
            long[] values = (long[]) info;
            long duration = values[0];
            if (duration < MIN_DURATION) {
                AnalyticsEvent.logSdvVideoSelectError(activity, "duration_short", String.valueOf(duration));
                Utils.showToast(activity, R.string.sd_video_duration_message_short, ToastType.ERROR);
                return;
            }
            SdVideoViewModel model = activity.getViewModel();
            model.clear();
            model.setVideo(uri, new Size((int) values[1], (int) values[2]), duration);
            showStep(activity.getSupportFragmentManager(), new SdVideoTimelineFragment(), TIMELINE_TAG);
            AnalyticsEvent.logSdvFrameChooserShow(activity);
        });
    }

    /**
     * Returns {duration, width, height} with the size as displayed (swapped for 90 and 270 degree
     * rotations), or the Throwable that stopped the read.
     */
    private static Object readVideoInfo(SdVideoActivity activity, Uri uri) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(activity, uri);
            long duration = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            long width = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            long height = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            String rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            if ("90".equals(rotation) || "270".equals(rotation)) {
                return new long[]{duration, height, width};
            }
            return new long[]{duration, width, height};
        } catch (Throwable e) {
            return e;
        } finally {
            try {
                retriever.release();
            } catch (Throwable ignored) {
                // nothing more to free
            }
        }
    }
}
