/*
 * Plays the draw-transition preview on the sharing screen and drives video rendering for it.
 * onCreateView sets up a ClipPainter from a TransitionGenerator and shows the result in a
 * CollageView. It loads the original bitmap into mPainter.bitmap through Glide and observes the
 * ShareDrawTransitionViewModel state. Once a bitmap arrives, scheduleRedraw advances
 * mPainter.visibleLimit with elapsed time up to the painter's total duration, waits 500 ms, then
 * replays. onPause stops that loop and onResume restarts it. startProcessing stores a
 * RenderCallback, which onStateChanged fires when the state becomes OK.
 */
package com.norvenia.photolab.draw;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Space;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.evernote.android.state.State;
import com.informe.barbify.R;
import com.norvenia.analytics.vmanalytics.EventParams;
import com.norvenia.analytics.vmanalytics.VMAnalyticManager;
import com.norvenia.photolab.controls.InvertedRoundedRectView;
import com.norvenia.photolab.doll.DollFragmentObserver;
import com.norvenia.photolab.fragments.ToolbarFragment;
import com.norvenia.photolab.livedata.StatedData;
import com.norvenia.photolab.models.CompositionModel;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.OriginalToResultMatrix;
import com.norvenia.photolab.models.ResultDraw;
import com.norvenia.photolab.models.TypedContent;
import com.norvenia.photolab.utils.ErrorLocalization;
import com.norvenia.photolab.utils.ResultImageLoader;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper;
import com.norvenia.photolab.utils.glide.BlurTransformation;
import com.norvenia.photolab.utils.glide.MatrixTransformation;
import com.norvenia.stickers.controls.ClipPainter;
import com.norvenia.stickers.controls.CollageView;
import com.norvenia.stickers.models.Size;
import com.norvenia.stickers.utils.UtilsCommon;
import com.norvenia.stickers.utils.toast.ToastType;

import unnamed.ViewClickDispatcher2;

public class ShareDrawTransitionFragment extends ToolbarFragment {

    public static final String TAG = UtilsCommon.getTag("ShareDrawTransitionFragment");

    @State
    protected Uri mDownloadedUri;
    @State
    protected String mSavedVideoUriString;
    @State
    protected ResultDraw mResultDraw;
    @State
    protected ClipPainter mPainter;
    @State
    int mDebugVariant = -1;
    /**
     * Multiplier on elapsed time in the redraw loop. At 1 the transition plays in real time; at 2,
     * a 3000 ms transition would reach its end after 1500 ms.
     */
    public final float timeScale = 1F;

    public View rootView;
    public View lockFrame;
    public MatrixTransformation matrixTransformation;
    public CollageView collageView;
    public TextView progressText;
    public ShareDrawTransitionViewModel viewModel;
    public Runnable redrawRunnable;
    public CustomTarget<Bitmap> bitmapTarget;

    /**
     * Handles view-model state updates and ignores a null state. ERROR shows the localized error
     * and finishes the activity. PROCESS shows progress text formatted with state.args. OK hides
     * the lock frame and stores the output path so it is saved with instance state. Any other
     * state changes nothing.
     */
    public static void onStateChanged(ShareDrawTransitionFragment fragment, ShareDrawTransitionActivity activity, StatedData<String> state) {
        if (state == null) {
            return;
        }
        switch (state.state) {
            case ERROR:
                ErrorLocalization.logAndShowError(fragment.requireContext(), ResultDrawFragment.logTag, state.error);
                activity.finish();
                break;
            case PROCESS:
                fragment.progressText.setText(fragment.getString(R.string.result_draw_transition_processing, state.args));
                break;
            case OK:
                fragment.setLockFrameVisible(false);
                fragment.mSavedVideoUriString = state.value;
                // The pending callback receives the path once and is then cleared, so a later OK
                // update cannot deliver it again.
                if (fragment.renderCallback != null) {
                    fragment.renderCallback.onRendered(state.value);
                    fragment.renderCallback = null;
                }
                break;
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When the view comes back from the back stack it is reused as is. The bitmap is
        // reloaded, because onDestroyView cleared its Glide target, and the state observer is
        // registered again for the new view lifecycle.
        if (rootView != null && mResultDraw != null) {
            loadOriginalBitmap();
            viewModel.state.observe(getViewLifecycleOwner(), new DollFragmentObserver(this, (ShareDrawTransitionActivity) requireActivity(), 1));
            return rootView;
        }

        ShareDrawTransitionActivity activity = (ShareDrawTransitionActivity) requireActivity();
        final Resources res = getResources();

        View v = inflater.inflate(R.layout.fragment_share_draw_transition, container, false);

        lockFrame = v.findViewById(R.id.lockFrame);
        collageView = v.findViewById(R.id.collageView);

        progressText = v.findViewById(R.id.progress_text);

        // The gradient spans the first 120 dp of the text horizontally. CLAMP keeps the end color
        // beyond that, so longer text is solid at its right end.
        LinearGradient shader = new LinearGradient(
                0, 0, UtilsCommon.dpToPx(120), 0,
                new int[]{0xfffc8b1c, 0xffd70b77},
                new float[]{0, 1}, Shader.TileMode.CLAMP);
        progressText.getPaint().setShader(shader);

        ProgressBar posBar = v.findViewById(android.R.id.progress);
        CircularProgressDrawable circularProgressDrawable = new CircularProgressDrawable(requireContext());
        circularProgressDrawable.setColorSchemeColors(0xfffc8b1c, 0xffd70b77, 0xff9a10c1);
        circularProgressDrawable.setStrokeWidth(UtilsCommon.dpToPx(3));
        posBar.setIndeterminateDrawable(circularProgressDrawable);

        InvertedRoundedRectView invertedRoundedRectView = v.findViewById(R.id.invertedRoundedRectView);
        invertedRoundedRectView.setColor(Color.BLACK);
        invertedRoundedRectView.setRadius(UtilsCommon.dpToPx(28));

        // On a fresh start, the ResultDraw comes from the arguments and a new empty ClipPainter is
        // created. After recreation, both come from saved state instead. Missing arguments finish
        // the activity and return an empty Space, so none of the setup below runs.
        if (savedInstanceState == null) {
            Bundle extras = getArguments();
            if (extras == null || null == (mResultDraw = extras.getParcelable(ResultDraw.EXTRA))) {
                Log.e(TAG, "No extras");
                Utils.showToastText(activity, "No extras", ToastType.MESSAGE);
                activity.finish();
                return new Space(activity);
            }
            mPainter = new ClipPainter();
        }

        v.findViewById(R.id.backBtn).setOnClickListener(new ViewClickDispatcher2(7, this, activity));

        // Without a result matrix or a result size the transition cannot be laid out, so the
        // screen closes the same way as for missing arguments.
        OriginalToResultMatrix matrix = OriginalToResultMatrix.getFrom(mResultDraw.result.getExtras());
        Size resultSize = mResultDraw.result.getSize();
        if (matrix == null || resultSize == null) {
            Log.e(TAG, "No Matrix");
            Utils.showToastText(activity, "No Matrix", ToastType.MESSAGE);
            activity.finish();
            return new Space(activity);
        }

        // An override generator stored under 0 takes precedence; otherwise the default generator
        // under 0 is used.
        TransitionGenerator generator = TransitionGenerator.overrides.get(0);
        if (generator == null) {
            generator = TransitionGenerator.defaults.get(0);
        }

        // The initializer only fills a painter that has no actions yet. A painter restored from
        // saved state keeps its actions rather than being rebuilt.
        if (!mPainter.hasActions()) {
            generator.initializer.invoke(mPainter, resultSize);
        }

        mPainter.loadShaders(requireContext());

        // The generator's optional background drawable becomes the painter's newDrawable.
        Integer backgroundDrawableResId = generator.backgroundRes;
        if (backgroundDrawableResId != null) {
            mPainter.newDrawable = ResourcesCompat.getDrawable(res, backgroundDrawableResId, activity.getTheme());
        }

        // The painter crops to the matrix's result crop. The same matrix, together with the result
        // size, builds the MatrixTransformation used for both the bitmap request and the view
        // model.
        RectF mask = matrix.getResultCrop();
        mPainter.cropRect = mask;
        matrixTransformation = new MatrixTransformation(matrix, resultSize);

        mPainter.isEnabled = false;
        mPainter.visibleLimit = null;
        mPainter.showDefault = false;

        // The collage view allows zoom but not sticker interaction, and it clips the image to its
        // bounds.
        collageView.setStickersInteractive(false);
        collageView.setSupportZoom(true);
        collageView.setAnimateImageChanging(false);
        collageView.setClipImageBounds(true);
        collageView.setImageLoader(new ResultImageLoader(this, collageView, mResultDraw.result.imageInfo));

        // Only on a fresh start does the collage view get content. It takes the stored collage
        // bundle if the ResultDraw carries one, and otherwise just the result image URI.
        if (savedInstanceState == null) {
            if (mResultDraw.collageBundle != null) {
                collageView.restoreState(mResultDraw.collageBundle);
            } else {
                collageView.setImageUri(mResultDraw.result.uri);
            }
        }

        collageView.setIsPaintMode(true, mPainter);

        loadOriginalBitmap();

        CropNRotateModel originalModel = mResultDraw.original;
        // The blurred background uses the cached copy of the original when its URI is not empty,
        // and the source URI otherwise. It is decoded at only 100x100 before the blur is applied.
        Uri uri = UtilsCommon.isEmpty(originalModel.uriPair.cache) ? originalModel.uriPair.source.getUri() : originalModel.uriPair.cache;
        Glide.with(this).asBitmap()
                .load(uri)
                .override(100, 100)
                .transform(new BlurTransformation(BlurTransformation.DEFAULT_RADIUS))
                .into((ImageView) v.findViewById(R.id.blurBg));

        // ViewModelProvider uses the factory only when the store has no instance yet. On later
        // calls the existing view model keeps its state, and the values passed to the factory are
        // not applied again.
        ShareDrawTransitionViewModel.Factory factory = new ShareDrawTransitionViewModel.Factory(mSavedVideoUriString, requireContext(), mPainter, mResultDraw, matrixTransformation);
        viewModel = new ViewModelProvider(getViewModelStore(), factory).get(ShareDrawTransitionViewModel.class);
        viewModel.state.observe(getViewLifecycleOwner(), new DollFragmentObserver(this, activity, 1));

        rootView = v;
        return rootView;
    }

    @Override
    public final void onDestroyView() {
        // Dropping renderCallback keeps a render that finishes later from calling into a destroyed
        // view. Clearing the Glide target releases the bitmap request; its onLoadCleared nulls the
        // painter bitmap unless the fragment already counts as dead.
        renderCallback = null;
        if (bitmapTarget != null) {
            Glide.with(this).clear(bitmapTarget);
        }
        super.onDestroyView();
    }

    @Override
    public final void onPause() {
        // Removes whichever runnable is pending, a frame or the replay pause, and resets
        // visibleLimit and redraws. redrawRunnable becomes null, which tells onResume and the
        // bitmap callback to start the loop again.
        if (redrawRunnable != null) {
            collageView.removeCallbacks(redrawRunnable);
            redrawRunnable = null;
            mPainter.visibleLimit = null;
            collageView.invalidate();
        }
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // The loop restarts here only with a usable bitmap and no loop already scheduled. If the
        // bitmap is still loading, its callback starts the loop instead.
        if (mPainter.bitmap != null
                && !mPainter.bitmap.isRecycled()
                && redrawRunnable == null) {
            scheduleRedraw();
        }
    }

    /**
     * A failed load of the original bitmap ends this screen: the error is recorded as a crash,
     * shown as a toast, and the activity is finished. Returning false leaves Glide's normal
     * failure handling and the target's own callback in place.
     */
    public final RequestListener<Bitmap> loadListener = new RequestListener<>() {
        @Override
        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
            Fragment fragment = ShareDrawTransitionFragment.this;
            if (UtilsCommon.isFragmentDead(fragment)) {
                return false;
            }

            if (e != null) {
                e.printStackTrace();
            }

            Context context = fragment.requireContext();

            AnalyticsUtils.recordCrash(context, null, e);

            Utils.showToast(context, R.string.error_could_not_load_photo, ToastType.ERROR);

            fragment.requireActivity().finish();

            return false;
        }

        @Override
        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
            // Success needs no work here, because the target receives the bitmap.
            return false;
        }
    };

    @SuppressWarnings("ConstantConditions")
    public final void loadOriginalBitmap() {
        // The previous request is cleared first, so an old target cannot deliver a bitmap after a
        // reload starts.
        if (bitmapTarget != null) {
            Glide.with(this).clear(bitmapTarget);
        }

        // The painter is captured once, so both callbacks write to the painter that existed when
        // the request was made.
        final ClipPainter painter = mPainter;
        bitmapTarget = new CustomTarget<>() {
            @Override
            public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                ShareDrawTransitionFragment fragment = ShareDrawTransitionFragment.this;
                if (UtilsCommon.isFragmentDead(fragment)) {
                    return;
                }
                // A delivered bitmap is drawn at once and starts the animation loop unless one is
                // already scheduled.
                painter.bitmap = bitmap;
                fragment.collageView.invalidate();
                if (redrawRunnable == null) {
                    scheduleRedraw();
                }
            }

            @Override
            public void onLoadCleared(@Nullable Drawable placeholder) {
                ShareDrawTransitionFragment fragment = ShareDrawTransitionFragment.this;
                if (UtilsCommon.isFragmentDead(fragment)) {
                    return;
                }
                painter.bitmap = null;
                fragment.collageView.invalidate();
            }
        };

        // The original is requested through the ResultDraw's builder with the same
        // MatrixTransformation the view model gets. Failures reach loadListener.
        mResultDraw.getOriginalRequestBuilder(requireContext(), matrixTransformation)
                .addListener(loadListener)
                .into(bitmapTarget);
    }

    /**
     * Starts one pass of the transition. visibleLimit begins at 0, and each frame sets it to
     * elapsed milliseconds times timeScale. Frames are posted at least 16 ms apart, or later when
     * the painter's getOverflow returns more.
     */
    public final void scheduleRedraw() {
        if (UtilsCommon.isFragmentDead(this)) {
            return;
        }
        final long startTime = SystemClock.uptimeMillis();
        final int duration = mPainter.getTotalDuration();
        mPainter.visibleLimit = 0;
        collageView.invalidate();

        redrawRunnable = new Runnable() {
            @Override
            public void run() {
                ShareDrawTransitionFragment target = ShareDrawTransitionFragment.this;
                if (UtilsCommon.isFragmentDead(target)) {
                    return;
                }

                // Example: with a total duration of 3000, a frame at 1200 ms sets visibleLimit to
                // 1200 and posts the next frame. A frame at 3010 ms sets 3010 and ends the pass.
                // With a duration of 0, the very first frame ends the pass.
                long delay = (long) ((SystemClock.uptimeMillis() - startTime) * timeScale);

                if (delay < duration) {
                    target.mPainter.visibleLimit = (int) delay;
                    delay = Math.max(16, target.mPainter.getOverflow());
                    target.collageView.postDelayed(this, delay);
                } else {
                    // The final frame leaves visibleLimit at or past the duration, then queues a
                    // replay 500 ms later. Because the replay is stored in redrawRunnable, onPause
                    // can cancel the pause as well. Each replay takes a new start time and reads
                    // the total duration again.
                    target.mPainter.visibleLimit = (int) delay;
                    // replay the transition after a short pause
                    target.redrawRunnable = new RedrawRunnable(target::scheduleRedraw, 1);
                    target.collageView.postDelayed(target.redrawRunnable, 500);
                }
                target.collageView.invalidate();
            }
        };

        // The first frame waits at least 16 ms, just like later frames.
        collageView.postDelayed(redrawRunnable, Math.max(16, mPainter.getOverflow()));
    }

    public RenderCallback renderCallback;

    /**
     * If the view model already holds an output path, the callback fires at once and is not
     * stored. Otherwise it is kept for the OK case in onStateChanged, the start is logged with the
     * composition id, the activity's mFrom and a tab id, and the lock frame fades in. Only one
     * callback is held, so a second call before completion replaces the first.
     */
    public final void startProcessing(RenderCallback callback) {
        StatedData<String> state = viewModel.state.getValue();
        if (state != null && state.value != null) {
            callback.onRendered(state.value);
            return;
        }
        this.renderCallback = callback;
        ShareDrawTransitionActivity activity = (ShareDrawTransitionActivity) requireActivity();
        TypedContent template = activity.mTemplate;
        // The tab id can only come from a CompositionModel template; for any other template the
        // source is null.
        String source = template instanceof CompositionModel ? ((CompositionModel) template).source : null;
        VMAnalyticManager manager = AnalyticsWrapper.getAnalyticManager(activity);
        EventParams.Builder builder = EventParams.builder();
        builder.putLong(template.id, "composition_id");
        builder.putString("from", activity.mFrom);
        builder.putString("tabLegacyId", AnalyticsEvent.toTabLegacyId(source));
        manager.sendEvent("sharing_draw_processing_start", builder.build(), false);
        setLockFrameVisible(true);
    }

    /**
     * Showing resets alpha to 0 and fades to 1 over 500 ms. Hiding sets GONE at once, with no
     * fade.
     */
    public final void setLockFrameVisible(boolean visible) {
        if (visible) {
            lockFrame.setAlpha(0F);
            lockFrame.animate()
                    .alpha(1F)
                    .setDuration(500)
                    .start();
        }
        lockFrame.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Receives the rendered video's file path, at most once for each stored callback.
     */
    public interface RenderCallback {
        void onRendered(String filePath);
    }
}
