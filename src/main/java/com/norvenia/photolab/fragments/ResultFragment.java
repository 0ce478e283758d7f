/*
 * Drives the result screen, which shows a processed image or video inside the sticker editor and
 * offers extra actions through a plus control. newArguments builds the bundle that onCreateView
 * reads. onViewCreated then wires the views and the optional video player, seeds a map of which
 * postprocessing kinds are available, and starts a loader whose result updates that map and
 * rebuilds the actions. onResume calls showResultScreen, which sends the first-show analytics
 * event and schedules the tutorial, the auto-show and the banner at most once per saved state.
 * updateImage swaps in a new result without recreating the fragment. Most view methods return
 * early until onViewCreated has set resultCollageView and popups.
 */
package com.norvenia.photolab.fragments;

import android.animation.Animator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPresenter;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.signature.ObjectKey;
import com.evernote.android.state.State;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.informe.barbify.R;
import com.norvenia.analytics.vmanalytics.EventParams;
import com.norvenia.photolab.activities.BaseActivity;
import com.norvenia.photolab.activities.ConstructorActivity;
import com.norvenia.photolab.activities.ResultActivity;
import com.norvenia.photolab.activities.ToolbarActivity;
import com.norvenia.photolab.controls.tutorial.ResultTutorialLayout;
import com.norvenia.photolab.events.ProcessingErrorEvent;
import com.norvenia.photolab.events.ProcessingResultEvent;
import com.norvenia.photolab.exceptions.CouldNotOpenImageException;
import com.norvenia.photolab.exceptions.ExternalStorageAbsent;
import com.norvenia.photolab.loaders.PostprocessingCheckerLoader;
import com.norvenia.photolab.models.AdType;
import com.norvenia.photolab.models.CompositionModel;
import com.norvenia.photolab.models.CompositionStep;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.EditableMask;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.models.config.Postprocessing;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper;
import com.norvenia.photolab.utils.glide.Crop;
import com.norvenia.photolab.utils.video.SimplePlayerEventsListener;
import com.norvenia.photolab.utils.video.VideoPlayerManager;
import com.norvenia.stickers.controls.CollageView;
import com.norvenia.stickers.controls.StickerDrawable;
import com.norvenia.stickers.controls.WatermarkStickerDrawable;
import com.norvenia.stickers.editor.EditPanel;
import com.norvenia.stickers.editor.EditorAction;
import com.norvenia.stickers.editor.PlusControl;
import com.norvenia.stickers.editor.PlusEditor;
import com.norvenia.stickers.editor.Popups;
import com.norvenia.stickers.fragments.AbsEditorFragment;
import com.norvenia.stickers.utils.AnalyticsHelper;
import com.norvenia.stickers.utils.FileExtension;
import com.norvenia.stickers.utils.GlideUtils;
import com.norvenia.stickers.utils.IAsyncImageLoader;
import com.norvenia.stickers.utils.SimpleAnimatorListener;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;

import unnamed.CameraPreviewHelper;
import unnamed.DelayedRunnable;

/**
 * Receives the postprocessing check started in onViewCreated through the loader callbacks, and the
 * text editing events through the listener that onCreateView registers on the editor.
 */
@SuppressWarnings("deprecation")
public class ResultFragment extends AbsEditorFragment implements LoaderManager.LoaderCallbacks<Set<Postprocessing.Kind>>,
        PlusEditor.OnTextAddRemovedListener {

    public static final String TAG = UtilsCommon.getTag("ResultFragment");
    /**
     * Shared by every instance. onViewCreated marks taskChanged only when the host task id differs
     * from the last one seen, so in one task only the first qualifying result gets the auto-show.
     * Starting at -1 lets the first task seen qualify.
     */
    public static int lastTaskId = -1;

    public CollageView resultCollageView;
    public ViewGroup collageContainer;
    public View bottomPanel;
    public View shadowView;
    public PopupWindow popupWindow;
    public Uri imageUri;
    public TemplateModel templateModel;
    public String trackingInfo;
    public CropNRotateModel[] cropModels;
    public ArrayList<EditableMask> editableMasks;
    /**
     * Read from the arguments and passed to Settings and to the loader when they decide which
     * postprocessing kinds are available.
     */
    public int faceFound;
    public boolean showTutorial;
    /**
     * True only when onViewCreated saw a new task id on a fresh start with more than one action;
     * showResultScreen reads it to choose the auto-show and the banner delay.
     */
    public boolean taskChanged;
    public boolean showProBanner;
    public boolean isAnimatedInput;
    public EditPanel.EditorToolbar editorToolbar;
    public int editPanelSmallHeight;
    public Popups popups;
    /**
     * Set by onResume and cleared by onPause; showResultScreen does nothing while it is false.
     */
    public boolean resumed;
    public boolean isVideo;
    /**
     * Comes from the arguments; it is -1 when that key is absent.
     */
    public int lastEffectId;
    public ArrayList<CompositionStep> compositionSteps;

    /**
     * Saved and restored by the StateSaver and handed to each new VideoPlayerManager as its
     * starting volume. showResultScreen sets it to 1 the first time the screen is shown.
     */
    @State
    float mVolume;

    public VideoPlayerManager videoPlayerManager;

    /**
     * True when the host is a ResultActivity or a ConstructorActivity. Outside these hosts the
     * stickers are not interactive and the plus control stays hidden.
     */
    public boolean isResultHost;
    public boolean allowAddText;

    /**
     * Maps each postprocessing kind checked here to whether it is available. initPostprocessingMap
     * sets its keys; only those keys are ever updated by onViewCreated and onLoadFinished. It is
     * saved with the instance state.
     */
    @State
    protected HashMap<Postprocessing.Kind, Boolean> mHasPostprocessingMap = new HashMap<>();
    /**
     * Set once by showResultScreen so that the analytics event and the delayed hints are not
     * repeated after a restore.
     */
    @State
    protected boolean mResultScreenShown = false;

    /**
     * Keys written here are read back in onCreateView, onViewCreated (the collage state under
     * "EXTRA_COLLAGE") and onImageLoadFailed (the session id). onViewCreated restores the
     * template's text models only when collageState is null.
     */
    public static Bundle newArguments(double sessionId, TemplateModel templateModel,
                                      Uri imageUri, String trackingInfo, Bundle collageState, int faceFound,
                                      AdType adType, CropNRotateModel[] crops, ArrayList<EditableMask> editableMasks,
                                      int lastEffectId, boolean hasNonV4Effects, ArrayList<CompositionStep> compositionSteps) {
        Bundle args = new Bundle();
        args.putDouble("session_id", sessionId);
        args.putParcelable(TemplateModel.EXTRA, templateModel);
        args.putParcelable("EXTRA_IMAGE_URI", imageUri);
        args.putString("result_tracking_info", trackingInfo);
        args.putInt("result_face_found", faceFound);
        args.putParcelable(AdType.EXTRA, adType);
        args.putParcelableArray(CropNRotateModel.TAG, crops);
        args.putParcelable("EXTRA_COLLAGE", collageState);
        args.putParcelableArrayList(EditableMask.EXTRA, editableMasks);
        args.putInt("last_effect_id", lastEffectId);
        args.putBoolean("has_result_non_v4_effects", hasNonV4Effects);
        args.putParcelableArrayList("effect_steps", compositionSteps);
        return args;
    }

    /**
     * The field wins over the arguments, so updateImage and releaseResult change what this
     * returns. It is null when neither holds a value.
     */
    public final String getTrackingInfo() {
        if (trackingInfo != null) return trackingInfo;
        final Bundle args = getArguments();
        return args == null ? null : args.getString("result_tracking_info");
    }

    public Postprocessing.Kind getDefaultPostprocessingKind() {
        return Postprocessing.Kind.EFFECTS;
    }

    public boolean isGifAvailable() {
        Boolean gifShown;
        // The GIF entry is copied to a local first, so a missing key yields false instead of
        // failing on unboxing. For example, a map of {GIF=null} gives false, and {GIF=true} with a
        // still, supported input gives true.
        return !isAnimatedInput && ProcessingResultEvent.isPostprocessingSupported(templateModel, compositionSteps) &&
                (gifShown = mHasPostprocessingMap.get(Postprocessing.Kind.GIF)) != null && gifShown;
    }

    public boolean canAddText() {
        return allowAddText;
    }

    @Override
    public void onActionSelected(int actionId) {
        // Leaves the action unhandled once the fragment is reported dead.
        if (UtilsCommon.isDead(this)) {
            return;
        }
        switch (actionId) {
            case R.id.add_neuro:
            case R.id.add_gif: {
                // Both action ids open the same screen: add_gif maps to GIF and add_neuro maps to
                // EFFECTS. Any other id goes to the superclass.
                openPostprocessing(actionId == R.id.add_gif
                        ? Postprocessing.Kind.GIF
                        : Postprocessing.Kind.EFFECTS
                );
                break;
            }
            default:
                super.onActionSelected(actionId);
        }
    }

    /**
     * Replaces the shown result without recreating the fragment. The arguments get the new
     * tracking info too, so a recreated fragment starts from it. All view work is skipped until
     * onViewCreated has set resultCollageView.
     */
    public final void updateImage(Uri imageUri, @Nullable Bundle collageBundle, String trackingInfo, @Nullable ArrayList<EditableMask> editableMasks) {
        this.trackingInfo = trackingInfo;
        this.editableMasks = editableMasks;
        // The image is restored through the superclass before the view check, so this step also
        // runs before the view exists.
        restoreImage(imageUri, collageBundle);

        Bundle bundle = getArguments();
        if (bundle != null) {
            bundle.putString("result_tracking_info", trackingInfo);
        }
        if (UtilsCommon.isDead(this)) return;
        if (resultCollageView != null) {
            // Computed before this.imageUri is overwritten. Passing the same video uri again keeps
            // the current player instead of rebuilding it.
            boolean changed = !UtilsCommon.areEqual(imageUri, this.imageUri);
            boolean oldVideo = isVideo;
            this.imageUri = imageUri;
            String ext = FileExtension.getExtension(imageUri);
            isVideo = FileExtension.isMp4(ext);
            isAnimatedInput = isVideo || FileExtension.isGif(ext);

            if (videoPlayerManager != null && changed) {
                videoPlayerManager.destroy();
                videoPlayerManager = null;
            }
            // The preview layout is added only when switching from a still to a video, and removed
            // only on the reverse switch, so at most one copy stays in the container. At index 0
            // it is drawn before the container's other children.
            if (isVideo && !oldVideo) {
                collageContainer.addView(getLayoutInflater().inflate(R.layout.hidden_video_preview_mainbg, collageContainer, false), 0);
            } else if (oldVideo && !isVideo) {
                PlayerView playerView = collageContainer.findViewById(R.id.videoView);
                collageContainer.removeView(playerView);
            }

            Activity activity = getActivity();
            // A player is created only for a new video uri, and always after any old one was
            // destroyed above.
            if (isVideo && changed) {
                PlayerView playerView = collageContainer.findViewById(R.id.videoView);
                playerView.setVisibility(View.VISIBLE);
                videoPlayerManager = new VideoPlayerManager(getLifecycle(), activity, playerView, this.imageUri, mVolume, new SimplePlayerEventsListener() {
                    @Override
                    public void setPaused(boolean paused) {
                        if (UtilsCommon.isDead(ResultFragment.this)) return;
                        // While playback is paused the collage draws its background again.
                        resultCollageView.setDrawBackground(paused);
                    }
                });
            }

            // isAnimatedInput may have changed above, and the art style and animate actions depend
            // on it.
            updateEditorActions();

            Window window = activity.getWindow();
            if (window != null) {
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
            }
            // Zoom is turned off for video results.
            resultCollageView.setSupportZoom(!isVideo);
            resultCollageView.setStickersInteractive(true);
            if (shadowView != null) shadowView.setVisibility(View.VISIBLE);
            PlusControl plusControl = editor.plusControl;
            if (plusControl != null) {
                PlusControl.FabIconProvider iconProvider = plusControl.iconProvider;
                if (iconProvider != null) {
                    iconProvider.applyIcon(plusControl.resSetter);
                }
                updateEditorActions();
            }
            if (bottomPanel != null) bottomPanel.setVisibility(View.VISIBLE);
        }
    }

    public void openPostprocessing(@NonNull Postprocessing.Kind kind) {
        // Only a ResultActivity host can open postprocessing; under any other host the tap is
        // ignored and no event is sent.
        final FragmentActivity activity = getActivity();
        if (activity instanceof ResultActivity) {
            String templateId = templateModel.getProcessingLegacyId();
            // Locale.US keeps the lowercase fixed whatever the device locale is; GIF becomes
            // "gif".
            String from = kind.name().toLowerCase(Locale.US);
            String trackingInfo = getTrackingInfo();
            // Compositions are reported as COMBO and every other template as FX.
            AnalyticsEvent.PostprocessingSourceType sourceType = (templateModel instanceof CompositionModel
                    ? AnalyticsEvent.PostprocessingSourceType.COMBO
                    : AnalyticsEvent.PostprocessingSourceType.FX);
            EventParams.Builder builder = CameraPreviewHelper.newEventParamsBuilder("templateLegacyId", templateId, "from", from);
            builder.putString("trackingInfo", trackingInfo);
            builder.putString("type", sourceType.value);
            AnalyticsWrapper.getAnalyticManager(activity)
                    .sendEvent("postprocessing_filter_button_tapped", builder.eventParams, false);
            ((ResultActivity) activity).openPostprocessing(kind);
        }
    }

    /**
     * Rebuilds the plus-control actions in a fixed order: text, sticker, art style, animate. It does
     * nothing until onViewCreated has set popups. The control is hidden outside result hosts or
     * when no action is available.
     */
    public final void updateEditorActions() {
        if (popups == null) return;

        final boolean canAddText = canAddText();
        // Uses the default kind, which is EFFECTS here but can be overridden. Boolean.TRUE.equals
        // makes a missing map entry count as unavailable.
        final boolean canNeuro = !isAnimatedInput && ProcessingResultEvent.isPostprocessingSupported(templateModel, compositionSteps) && Boolean.TRUE.equals(mHasPostprocessingMap.get(getDefaultPostprocessingKind()));
        final boolean canGif = isGifAvailable();
        // Example: under a result host with text off, EFFECTS false and GIF true, hidden is false
        // and one action is shown.
        final boolean hidden = !isResultHost || (!canAddText && !canNeuro && !canGif);
        PlusControl control = editor.plusControl;
        // Visibility is written only when it differs from the current state.
        if (control != null && hidden != (control.getVisibility() == View.GONE)) {
            control.setVisibility(hidden
                    ? View.GONE
                    : View.VISIBLE
            );
        }

        final ArrayList<EditorAction> actions = new ArrayList<>(4);
        // Allowing text adds two entries, text and sticker, so the list can hold up to four
        // actions.
        if (canAddText) {
            actions.add(new EditorAction(R.id.add_text, R.string.add_text, R.drawable.stckr_ic_add_text));
            actions.add(new EditorAction(R.id.add_sticker, R.string.stickers_title, R.drawable.stckr_ic_add_sticker));
        }
        if (canNeuro) {
            actions.add(new EditorAction(R.id.add_neuro, R.string.add_art_style, R.drawable.stckr_ic_magic_wand));
        }
        if (canGif) {
            actions.add(new EditorAction(R.id.add_gif, R.string.add_animate, R.drawable.ic_animate));
        }
        popups.actions.clear();
        popups.actions.addAll(actions);
        // Buttons and labels are paired by index, so actionLabels must be at least as long as
        // actionButtons. With three actions and four buttons, only the fourth pair is hidden.
        for (int i = 0; i < popups.actionButtons.length; i++) {
            FloatingActionButton button = popups.actionButtons[i];
            TextView label = popups.actionLabels[i];
            if (i < actions.size()) {
                EditorAction action = actions.get(i);
                button.setImageResource(action.icon);
                label.setText(action.title);
            } else {
                button.setVisibility(View.GONE);
                label.setVisibility(View.GONE);
            }
        }
        // A single action gets its own layout from the popups.
        if (actions.size() == 1) {
            popups.applySingleAction();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Called here and in onAttach; it returns at once unless the host is a ResultActivity.
        setupActionBar();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        setupActionBar();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The arguments must be present, as built by newArguments; without them the next line
        // throws.
        Bundle args = getArguments();
        templateModel = args.getParcelable(TemplateModel.EXTRA);
        trackingInfo = args.getString("result_tracking_info");
        faceFound = args.getInt("result_face_found");
        imageUri = args.getParcelable("EXTRA_IMAGE_URI");
        String ext = FileExtension.getExtension(imageUri);
        isVideo = FileExtension.isMp4(ext);
        // Video means an mp4 extension; animated input means mp4 or gif. Animated input turns off
        // both postprocessing actions.
        isAnimatedInput = isVideo || FileExtension.isGif(ext);
        cropModels = (CropNRotateModel[]) Utils.getCropModelArray(args, CropNRotateModel.TAG);
        editableMasks = args.getParcelableArrayList(EditableMask.EXTRA);
        lastEffectId = args.getInt("last_effect_id", -1);
        compositionSteps = args.getParcelableArrayList("effect_steps");
        allowAddText = Settings.isAllowAddText(requireContext());
        // Registers this fragment so the text callbacks below receive the editor's text events.
        editor.textListener = this;
        return inflater.inflate(com.norvenia.stickers.R.layout.stckr_fragment_abs_editor, container, false);
    }

    /**
     * Set when a text sticker starts to be removed, so the next length change is not reported as
     * finished text. Every length change and every text selection clears it again.
     */
    public boolean textRemovalPending = false;

    @Override
    public void onTextStickerRemoving() {
        textRemovalPending = true;
    }

    /**
     * Sent through the stickers AnalyticsHelper tracker, unlike the other text events, which go
     * through AnalyticsWrapper.
     */
    @Override
    public void onTextAddCancelled() {
        final Context context = getContext();
        if (context != null) {
            String templateId = templateModel.getProcessingLegacyId();
            EventParams.Builder builder = EventParams.builder();
            builder.putString("templateLegacyId", templateId);
            AnalyticsHelper.getTracker(context).trackEvent(context, "text_add_closed", builder.eventParams);
        }
    }

    @Override
    public void onTextLengthChanged(int length) {
        // Example: removing a text sticker calls onTextStickerRemoving, then onTextLengthChanged,
        // which skips the event and clears the flag; the next edit is reported.
        if (!textRemovalPending) {
            Context context = getContext();
            if (context != null) {
                String templateId = templateModel.getProcessingLegacyId();
                EventParams.Builder builder = EventParams.builder();
                builder.putString("templateLegacyId", templateId);
                // This builder takes the value first and the key second.
                builder.putInt(length, "result_text_length");
                AnalyticsWrapper.getAnalyticManager(context).sendEvent("text_add_done", builder.eventParams, false);
            }
        }
        textRemovalPending = false;
    }

    @Override
    public void onTextStickerSelected() {
        // A fresh selection must not inherit a pending removal flag.
        textRemovalPending = false;
        Context context = getContext();
        if (context != null) {
            String templateId = templateModel.getProcessingLegacyId();
            EventParams.Builder builder = EventParams.builder();
            builder.putString("templateLegacyId", templateId);
            AnalyticsWrapper.getAnalyticManager(context).sendEvent("text_add_start", builder.eventParams, false);
        }
        FragmentActivity activity = getActivity();
        // The banner is hidden only for a live ResultActivity host.
        if (!UtilsCommon.isActivityDead(activity) && activity instanceof ResultActivity) {
            ((ResultActivity) activity).forceHideBanner();
        }
    }

    public final void setupActionBar() {
        final Activity activity = getActivity();
        if (!(activity instanceof ResultActivity)) {
            return;
        }
        // Keeps the layout from resizing when the keyboard opens for text stickers.
        Window window = activity.getWindow();
        if (window != null) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        }

        ResultActivity resultActivity = ((ResultActivity) activity);
        resultActivity.clearMenu();
        resultActivity.setTitleRes(R.string.result_title);
        resultActivity.showBackIcon();

        // Both listeners hide the editor actions and return false, so the click is not reported as
        // handled and the menu goes on as usual.
        resultActivity.menuItemClickListener = onMenuItemClickListener;
        resultActivity.menuPresenterCallback = menuCallback;
    }

    public final Toolbar.OnMenuItemClickListener onMenuItemClickListener = new Toolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            hideEditorActions();
            return false;
        }
    };
    public final MenuPresenter.Callback menuCallback = new MenuPresenter.Callback() {
        @Override
        public boolean onOpenSubMenu(MenuBuilder menu) {
            hideEditorActions();
            return false;
        }

        @Override
        public void onCloseMenu(MenuBuilder menu, boolean allMenusAreClosing) {
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Must be set before showResultScreen, which returns while resumed is false.
        resumed = true;
        showResultScreen();
    }

    @Override
    public void onPause() {
        // Cleared before super.onPause so that a call made while pausing finds the fragment not
        // resumed.
        resumed = false;
        super.onPause();
    }

    public void updateBottomMargin() {
        // Space for the edit panel is kept only while there are stickers
        final int bottomMargin = resultCollageView.getStickersCount() > 0
                ? editPanelSmallHeight
                : 0;
        ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) collageContainer.getLayoutParams();
        // The keyboard is hidden and the layout redone only when the margin really changes. For
        // example, adding the first sticker moves it from 0 to editPanelSmallHeight.
        if (bottomMargin != marginLayoutParams.bottomMargin) {
            UtilsCommon.hideKeyboard(resultCollageView);
            marginLayoutParams.bottomMargin = bottomMargin;
            collageContainer.setLayoutParams(marginLayoutParams);
        }
    }

    @Override
    public void onPanelStackChanged() {
        // A change in the edit panels can change the sticker count, so the margin is rechecked.
        updateBottomMargin();
    }


    public void updateToolbarState() {
        if (UtilsCommon.isDead(this)) return;

        // With no image drawable yet the toolbar menu is cleared. A null view falls into the other
        // branch, where updateMenuVisibility turns every item off.
        if (resultCollageView != null && resultCollageView.getImageDrawable() == null) {
            final Activity activity = getActivity();
            if (activity instanceof ResultActivity) {
                ((ResultActivity) activity).clearMenu();
            }
        } else {
            updateMenuVisibility(true);
        }
    }

    public void updateMenuVisibility(boolean value) {
        if (UtilsCommon.isDead(this)) {
            return;
        }
        final FragmentActivity activity = getActivity();
        if (activity instanceof ResultActivity) {
            if (value) {
                // A request to show is downgraded to hide when the view is missing or a sticker
                // has focus, so sticker editing never shares the toolbar with the result actions.
                value = resultCollageView != null && resultCollageView.getFocusedSticker() == null;
            }

            ResultActivity resultActivity = (ResultActivity) activity;
            Menu menu = resultActivity.getToolbarMenu();
            // The menu is inflated lazily and only when it is about to be shown; a hide request on
            // an empty menu does nothing.
            if ((menu == null || menu.size() <= 0) && value) {
                resultActivity.inflateToolbarMenu(R.menu.result);
                menu = resultActivity.getToolbarMenu();
            }
            if (menu != null && menu.size() > 0) {
                MenuItem item = menu.findItem(R.id.download);
                if (item != null) item.setVisible(value);
                item = menu.findItem(R.id.menu_share);
                if (item != null) item.setVisible(value);
                item = menu.findItem(R.id.more);
                if (item != null) item.setVisible(value);
                item = menu.findItem(R.id.edit_mask);
                if (item != null) {
                    // Mask editing needs at least one editable mask, and the combo item also
                    // depends on the activity allowing the constructor.
                    item.setVisible(value && !UtilsCommon.isEmpty(editableMasks));
                }
                item = menu.findItem(R.id.edit_combo);
                if (item != null) {
                    item.setVisible(value && resultActivity.shouldShowConstructor());
                }
                item = menu.findItem(R.id.result_draw);
                if (item != null) {
                    if (value) {
                        requireContext();
                    }
                    // Drawing is never offered on this screen
                    item.setVisible(false);
                }
            }
        }
    }

    /**
     * Installed as the title click listener in onViewCreated and in setPanel, and removed in the
     * editor toolbar's setTitle.
     */
    public final DispatchingClickListener menuRefreshAction = new DispatchingClickListener(this, 12);

    @Override
    @TargetApi(23)
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The host is assumed to be a BaseActivity; any other host fails this cast.
        final BaseActivity activity = (BaseActivity) getActivity();

        showProBanner = false;
        // The map is seeded only on a fresh start; with saved state it stays as restored. The
        // loader started at the end may still change it.
        if (savedInstanceState == null) {
            initPostprocessingMap(mHasPostprocessingMap);
            for (Postprocessing.Kind kind : mHasPostprocessingMap.keySet()) {
                // Replacing the values of existing keys is not a structural change, so this loop
                // over keySet does not throw ConcurrentModificationException. A kind becomes true
                // when Settings returns a non-empty list of tabs for it.
                mHasPostprocessingMap.put(kind,
                        !UtilsCommon.isNullOrEmpty(Settings.getPostprocessingTabs(activity, kind, lastEffectId, faceFound, false)));
            }
        }

        collageContainer = view.findViewById(R.id.collageViewContainer);
        editPanelSmallHeight = getResources().getDimensionPixelOffset(R.dimen.stckr_edit_panel_small_height);
        shadowView = view.findViewById(R.id.shadow);
        bottomPanel = view.findViewById(R.id.bottom_panel);

        if (isVideo) {
            // The preview layout must be in place before the player view is looked up below.
            collageContainer.addView(getLayoutInflater().inflate(R.layout.hidden_video_preview_mainbg, collageContainer, false), 0);
        }
        resultCollageView = collageView;
        if (isVideo) {
            PlayerView playerView = collageContainer.findViewById(R.id.videoView);
            playerView.setVisibility(View.VISIBLE);
            videoPlayerManager = new VideoPlayerManager(getLifecycle(), activity, playerView, imageUri, mVolume, new SimplePlayerEventsListener() {
                @Override
                public void setPaused(boolean paused) {
                    if (UtilsCommon.isDead(ResultFragment.this)) return;
                    resultCollageView.setDrawBackground(paused);
                }
            });
        }
        // popups must be set before the next updateEditorActions call, which otherwise returns
        // without doing anything.
        popups = editor.popups;

        final boolean isResultActivity = activity instanceof ResultActivity;
        isResultHost = isResultActivity || activity instanceof ConstructorActivity;

        updateEditorActions();
        taskChanged = false;
        if (isResultHost) {
            resultCollageView.setSupportZoom(!isVideo);
            // Example: the first result in task 17 with three actions sets taskChanged and stores
            // 17; a later result in the same task leaves taskChanged false. A restored fragment
            // never sets it.
            if (popups.actions.size() > 1 && savedInstanceState == null) {
                int taskId = activity.getTaskId();
                if (taskId != lastTaskId) {
                    taskChanged = true;
                    lastTaskId = taskId;
                }
            }
            Window window = activity.getWindow();
            if (window != null) {
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
            }
        } else {
            // Outside a result host the result is read-only: no sticker interaction, no zoom, no
            // shadow and no bottom panel.
            resultCollageView.setStickersInteractive(false);
            resultCollageView.setSupportZoom(false);
            if (shadowView != null) shadowView.setVisibility(View.GONE);
            if (bottomPanel != null) bottomPanel.setVisibility(View.GONE);
        }

        // Text models come from the template only on a fresh start with no saved collage bundle,
        // so stickers from either kind of saved state are not added twice.
        if (savedInstanceState == null
                && getArguments().getBundle("EXTRA_COLLAGE") == null
                && templateModel instanceof CompositionModel
                && ((CompositionModel) templateModel).hasTextModels()
        ) {
            resultCollageView.restoreStickers(((CompositionModel) templateModel).textModels);
            // When text editing is off, the restored text stays fixed and cannot take focus.
            if (!canAddText()) {
                resultCollageView.setFocusableStickers(false);
                resultCollageView.setFixedMask(255);
            }

            final String compositionId = templateModel.getAnalyticId();
            final int layers = ((CompositionModel) templateModel).templateModels.size();
            EventParams.Builder builder = EventParams.builder();
            builder.putString("compositionId", AnalyticsEvent.formatId(compositionId));
            builder.putInt(layers, "layer");
            AnalyticsWrapper.getAnalyticManager(activity)
                    .sendEvent("composition_add_text", builder.eventParams, false);

            if (canAddText() && resultCollageView.getStickersCount() > 0) {
                // The banner is wanted only when text can be added and some stickers exist, and
                // never when this is already a ProBannerResultFragment.
                showProBanner = !(this instanceof ProBannerResultFragment);
            }
        }
        if (isResultActivity) {
            final ResultActivity resultActivity = ((ResultActivity) activity);
            // The tutorial flag depends on whether the constructor and mask editing are offered.
            showTutorial = ResultTutorialLayout.isTutorialShown(activity, resultActivity.shouldShowConstructor(), !UtilsCommon.isEmpty(editableMasks));
            resultActivity.setTitleClickListener(menuRefreshAction);
            resultActivity.setHelpIconVisible(true);
        }

        // With exactly one crop model the cropped source is kept in an overlay: a long press fades
        // it in over the result, and releasing fades it out.
        if (!UtilsCommon.isNullOrEmpty(cropModels) && cropModels.length == 1) {
            final ImageView collageOverlay = view.findViewById(R.id.image_collage_overlay);
            CropNRotateModel cropModel = cropModels[0];
            // Falls back to the source uri when the cache uri is empty.
            Uri cache = UtilsCommon.isEmptyUri(cropModel.uriPair.cache) ? cropModel.uriPair.source.getUri() : cropModel.uriPair.cache;
            RequestBuilder requestBuilder = com.norvenia.photolab.utils.glide.GlideUtils.applyDefaultOptions(activity,
                    Glide.with(this).asBitmap().load(cache));
            ((RequestBuilder) requestBuilder.transform(new Crop(cropModel.cropNRotate, false), new GlideUtils.FitCenterOnlyDownscale()))
                    .into(collageOverlay);
            resultCollageView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // A long press is ignored while a sticker has focus, so it does not clash with
                    // sticker editing.
                    if (UtilsCommon.isViewDead(v)
                            || resultCollageView.getFocusedSticker() != null) {
                        return false;
                    }
                    collageOverlay.setAlpha(0f);
                    collageOverlay.setVisibility(View.VISIBLE);
                    resultCollageView.alignImageView(collageOverlay);
                    setOverlayAlpha(ResultFragment.this, collageOverlay, 1f);
                    return true;
                }
            });
            resultCollageView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (UtilsCommon.isViewDead(v)) return false;
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_OUTSIDE:
                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_UP:
                            setOverlayAlpha(ResultFragment.this, collageOverlay, 0f);
                            break;
                    }
                    // Returning false lets the collage view still handle every touch, including
                    // the long press above.
                    return false;
                }
            });
        }

        // Runs after the current setup finishes, once the restored stickers can be counted; the
        // fragment is checked again because it may have died by then.
        resultCollageView.post(new Runnable() {
            @Override
            public void run() {
                if (UtilsCommon.isDead(ResultFragment.this)) {
                    return;
                }
                updateBottomMargin();
            }
        });

        // The id must match the one checked in onLoadFinished. initLoader reuses an existing
        // loader with this id, for example after a configuration change, instead of starting a new
        // check.
        getLoaderManager().initLoader(1072204570, null, this);
    }

    @Override
    public EditPanel.EditorToolbar getEditorToolbar() {
        // Created on first request and cached, so each later call returns the same toolbar.
        if (editorToolbar == null) {
            editorToolbar = new EditPanel.EditorToolbar() {
                private final View.OnClickListener clickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (UtilsCommon.isDead(ResultFragment.this)) return;
                        AnalyticsEvent.trackCloseClick(getContext(), "EditPanel", true);
                        // The close icon set in setTitle reports the click and then goes back in
                        // the editor.
                        onEditorBackPressed();
                    }
                };

                @Override
                public void setTitle(int titleRes) {
                    if (UtilsCommon.isDead(ResultFragment.this)) return;
                    FragmentActivity activity = getActivity();
                    if (activity instanceof ResultActivity) {
                        // While a popup window is open the title and icons are left alone, but the
                        // result menu items are still hidden.
                        if (popupWindow == null) {
                            ToolbarActivity resultActivity = ((ResultActivity) activity);
                            resultActivity.setTitleRes(titleRes);
                            resultActivity.setNavigationIcon(R.drawable.stckr_ic_close, clickListener);
                            resultActivity.setTitleClickListener(null);
                            resultActivity.setHelpIconVisible(false);
                        }
                        updateMenuVisibility(false);
                    }
                }

                @Override
                public void refresh() {
                }

                @Override
                public void setPanel(EditPanel panel) {
                    // Restores the result title, the back icon, the menu and the title click
                    // listener that setTitle replaced.
                    if (UtilsCommon.isDead(ResultFragment.this)) return;
                    final FragmentActivity activity = getActivity();
                    if (activity instanceof ResultActivity) {
                        ToolbarActivity resultActivity = (ResultActivity) activity;
                        resultActivity.showBackIcon();
                        resultActivity.setTitleRes(R.string.result_title);
                        updateMenuVisibility(true);
                        resultActivity.setTitleClickListener(menuRefreshAction);
                        resultActivity.setHelpIconVisible(true);
                    }
                }
            };
        }
        return editorToolbar;
    }

    public static void setOverlayAlpha(ResultFragment fragment, final ImageView overlay, float alpha) {
        // Only a fade to 0 gets a listener, which hides the overlay when the 400 ms animation
        // ends. A fade-in passes null, which clears any earlier fade-out listener so it cannot
        // hide the overlay that is now showing.
        SimpleAnimatorListener listener = alpha == 0f
                ? new SimpleAnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (UtilsCommon.isDead(fragment)) return;
                overlay.setVisibility(View.GONE);
            }
        }
                : null;
        overlay
                .animate()
                .alpha(alpha)
                .setDuration(400)
                .setInterpolator(new LinearOutSlowInInterpolator())
                .setListener(listener)
                .start();
    }

    public void scheduleAutoShow() {
        // Runs one second later through DelayedRunnable with this fragment.
        resultCollageView.postDelayed(new DelayedRunnable(this, 2), 1000);
    }

    public final void showResultScreen() {
        // Returns early until the fragment is resumed; onResume calls this again.
        if (UtilsCommon.isDead(this) || !resumed) {
            return;
        }
        if (!mResultScreenShown) {
            if (getActivity() instanceof ResultActivity) {
                ResultActivity activity = ((ResultActivity) getActivity());
                // While the activity has a pending action or an interstitial ad, the method
                // returns before setting the flag, so a later onResume tries again.
                if (activity.pendingAction != null || activity.interstitialAd != null) {
                    return;
                }
                final Context context = getContext();
                final boolean hasFaceMasks = !UtilsCommon.isEmpty(editableMasks);
                EventParams.Builder builder = EventParams.builder();
                builder.putString("templateLegacyId", AnalyticsEvent.formatId(this.templateModel.getProcessingLegacyId()));
                builder.putInt(hasFaceMasks ? 1 : 0, "hasMasks");
                AnalyticsWrapper.getAnalyticManager(context)
                        .sendEvent("result_screen_shown", builder.eventParams, false);
            }

            // Set for every host, although only a ResultActivity host sends the event.
            mResultScreenShown = true;

            // Timing: the tutorial starts after 1 s; without it, a new task gets the auto-show
            // after 1 s. The banner never runs together with the tutorial, and comes after 6 s
            // when taskChanged is set (after the auto-show), otherwise after 1 s.
            if (showTutorial) {
                resultCollageView.postDelayed(new DelayedRunnable(this, 0), 1000);
            } else if (taskChanged) {
                scheduleAutoShow();
            }
            if (showProBanner && !showTutorial) {
                resultCollageView.postDelayed(new DelayedRunnable(this, 1), taskChanged ? 6000 : 1000);
            }

            // After the first show, playback runs at full volume, and the value is saved with the
            // state.
            mVolume = 1f;
            if (videoPlayerManager != null) {
                videoPlayerManager.volume = 1f;
                Player player = videoPlayerManager.player;
                if (player != null) {
                    player.setVolume(1f);
                }
            }
        }
    }

    @Override
    public void onImageLoaded(StickerDrawable drawable) {
        // The toolbar depends on whether an image drawable is now present.
        updateToolbarState();
    }

    @Override
    public void onImageLoadFailed(StickerDrawable drawable) {
        // A failed watermark sticker is not treated as a processing error.
        if (!UtilsCommon.isDead(this) && !(drawable instanceof WatermarkStickerDrawable)) {
            Bundle args = getArguments();
            double sessionId = args.getDouble("session_id");
            // The error is posted as a sticky event tied to the session id from the arguments, so
            // a subscriber that registers later still receives it. The exception type tells a
            // missing external storage apart from an image that cannot be opened.
            EventBus.getDefault().postSticky(new ProcessingErrorEvent(sessionId, UtilsCommon.isExternalStorageMounted()
                    ? new CouldNotOpenImageException()
                    : new ExternalStorageAbsent()));
            updateToolbarState();
        }
    }

    @Override
    public Loader<Set<Postprocessing.Kind>> onCreateLoader(int id, Bundle args) {
        // The id and args are ignored; this builds the only loader this fragment starts.
        return new PostprocessingCheckerLoader(getContext(), lastEffectId, faceFound);
    }

    @Override
    public void onLoadFinished(Loader<Set<Postprocessing.Kind>> loader, Set<Postprocessing.Kind> data) {
        if (UtilsCommon.isDead(this)) return;

        // Only kinds already in the map are updated, and kinds in the result that are missing from
        // the map are ignored. A null result changes nothing.
        if (loader.getId() == 1072204570 && data != null) {
            boolean invalidate = false;
            for (Postprocessing.Kind item : mHasPostprocessingMap.keySet()) {
                boolean newValue = data.contains(item);
                Boolean oldValue = mHasPostprocessingMap.put(item, newValue);
                // Example: with {EFFECTS=false, GIF=false} and a result of {GIF}, GIF flips to
                // true, so the actions are rebuilt and the FAB icon is refreshed 50 ms later. A
                // result with no change does neither.
                if (oldValue == null || oldValue != newValue) {
                    invalidate = true;
                }
            }
            if (invalidate) {
                updateEditorActions();
                collageView.postDelayed(refreshFabIconRunnable, 50L);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Set<Postprocessing.Kind>> loader) {
    }

    /**
     * Keys Glide's cache on the tracking info, so the same uri under a different result gets a
     * different cache key. No key is returned when trackingInfo is null.
     */
    public class ExtendedAsyncImageLoader extends AsyncImageLoader {
        public ExtendedAsyncImageLoader(RequestManager glide) {
            super(glide);
        }

        @Nullable
        @Override
        public ObjectKey getCacheKey(Uri cache) {
            String signature = trackingInfo;
            return signature == null ? null : new ObjectKey(signature);
        }
    }

    @Override
    public IAsyncImageLoader createImageLoader() {
        // Returns the loader that uses the tracking info as its cache key.
        return new ExtendedAsyncImageLoader(Glide.with(this));
    }

    /**
     * Puts the postprocessing kinds checked by this screen into the map, all marked as unavailable.
     */
    public void initPostprocessingMap(HashMap<Postprocessing.Kind, Boolean> map) {
        map.put(Postprocessing.Kind.EFFECTS, false);
        map.put(Postprocessing.Kind.GIF, false);
    }

    public final void releaseResult() {
        // Does nothing before onViewCreated has set the view.
        if (resultCollageView == null) return;
        Bundle arguments = getArguments();
        if (arguments != null) {
            // Clearing both the argument and the field makes getTrackingInfo return null
            // afterwards, and the cache key above return none.
            arguments.remove("result_tracking_info");
        }
        trackingInfo = null;
        resultCollageView.setImageUri(null);
        // Clears the uri and any Glide request on the collage view.
        Glide.with(this).clear(resultCollageView);
    }
}
