/*
 * Shows and posts the comment thread of the one composition passed in the fragment arguments. A
 * RetrofitLoader pages comments from the server into a reversed RecyclerView built from four group
 * adapters: comments, a load-more row, the owner's description and an add-description prompt. The
 * edit field and send button post comments or replies through SendCommentClickListener, and a long
 * press stores the selection in the mSelected* fields and starts a toolbar action mode run by
 * CommentActionModeCallback. Opened with a deep-linked comment, it first shows only that comment
 * above the result and original images, with optional video, until the user loads more, replies or
 * taps the edit field.
 */
package com.norvenia.photolab.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.view.ActionMode;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.evernote.android.state.State;
import com.informe.barbify.R;
import com.norvenia.photolab.activities.CompositionCommentsActivity;
import com.norvenia.photolab.activities.CompositionEditActivity;
import com.norvenia.photolab.activities.CompositionTagActivity;
import com.norvenia.photolab.activities.ToolbarActivity;
import com.norvenia.photolab.activities.UserProfileActivity;
import com.norvenia.photolab.adapters.CommentsAdapter;
import com.norvenia.photolab.adapters.GroupRecyclerViewAdapter;
import com.norvenia.photolab.adapters.OnItemClickListener;
import com.norvenia.photolab.adapters.groups.GroupAdapter;
import com.norvenia.photolab.adapters.groups.LayoutAdapter;
import com.norvenia.photolab.broadcasts.ConnectionLiveData;
import com.norvenia.photolab.client.CompositionAPI;
import com.norvenia.photolab.client.Profile;
import com.norvenia.photolab.client.RestClient;
import com.norvenia.photolab.client.UserToken;
import com.norvenia.photolab.controls.CheckableImageView;
import com.norvenia.photolab.controls.ToolbarActionMode;
import com.norvenia.photolab.controls.recycler.EmptyRecyclerView;
import com.norvenia.photolab.events.ProfileChangedEvent;
import com.norvenia.photolab.loaders.CommentsLoader;
import com.norvenia.photolab.loaders.RetrofitLoader;
import com.norvenia.photolab.loaders.RetrofitLoaderManager;
import com.norvenia.photolab.models.CompositionModel;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.utils.CompatibilityHelper;
import com.norvenia.photolab.utils.ErrorHandler;
import com.norvenia.photolab.utils.EventBusUtils;
import com.norvenia.photolab.utils.SoundControlState;
import com.norvenia.photolab.utils.TrimFilter;
import com.norvenia.photolab.utils.UltrafastActionBlocker;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;
import com.norvenia.photolab.utils.glide.CircleTransform;
import com.norvenia.photolab.utils.hashtaghelper.HashTagHelper;
import com.norvenia.photolab.utils.lifecycle.OnBackPressedListener;
import com.norvenia.photolab.utils.video.SimplePlayerEventsListener;
import com.norvenia.photolab.utils.video.VideoPlayerManager;
import com.norvenia.photolab.utils.video.VideoProxy;
import com.norvenia.stickers.utils.FileExtension;
import com.norvenia.stickers.utils.GlideUtils;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CompositionCommentFragment extends ToolbarFragment
        implements RetrofitLoader.Callback<CompositionAPI.CommentFeed> {

    /**
     * One loader id serves every load, so the reload, load-more and failure paths all reach the
     * same CommentsLoader through getLoader.
     */
    private static final int LOADER_ID = 835456;
    /**
     * Request codes that onActivityResult tells apart; SendCommentClickListener uses the sign-in
     * code, the action mode and the add-description row use the edit code.
     */
    static final int REQUEST_SIGN_IN = 51735;
    static final int REQUEST_EDIT_DESCRIPTION = 45136;

    @NonNull
    public static final String TAG = UtilsCommon.getTag("CompositionCommentFragment");

    public EmptyRecyclerView recyclerView;
    public SwipeRefreshLayout swipeRefreshLayout;
    public EditText editText;
    public View emptyView;
    public CoordinatorLayout coordinatorLayout;
    public ImageView userPic;
    public LinearLayout imagesFrame;
    public ImageView originalPreview;
    public PlayerView playerView;
    public ImageView largePreview;
    public View contentFrame;
    public GroupRecyclerViewAdapter groupAdapter;
    public LayoutAdapter addDescriptionAdapter;
    public LayoutAdapter loadMoreAdapter;
    public CommentsAdapter.CommentChoiceController commentChoiceController;
    public CommentsAdapter ownerAdapter;
    public CommentsAdapter commentsAdapter;
    public VideoPlayerManager videoManager;

    public HashTagHelper hashTagHelper;
    public CompositionModel composition;

    /**
     * Mention text "@" plus the short name of the comment being replied to; null when not
     * replying, and the send path requires it in the text to post as a reply.
     */
    @State
    String mParentLink;
    /**
     * Id of the comment being replied to; 0 means no reply target.
     */
    @State
    int mParentCommentId;
    /**
     * Set after a successful post so the next onSuccess scrolls to position 0; reset there.
     */
    public boolean commentPosted;

    /**
     * Caps input at 1000 characters, the same figure the remaining-characters counter subtracts
     * from.
     */
    public final InputFilter[] inputFilters = new InputFilter[]{new InputFilter.LengthFilter(1000),
            new TrimFilter()};

    public ActionMode actionMode;
    /**
     * Checked before opening tag and profile screens; onActivityResult unblocks it when any result
     * returns.
     */
    public final UltrafastActionBlocker actionBlocker = new UltrafastActionBlocker();
    /**
     * True from a load-more tap until the loader reports back; while set, further load-more taps
     * are ignored.
     */
    public boolean loadingMore = false;
    /**
     * -1 marks no selection; the controller is created with this value so a restored selection is
     * re-checked.
     */
    @State
    int mSelectedCommentId = -1;
    @State
    int mSelectedCommentUserId = -1;
    @State
    String mSelectedCommentText;
    /**
     * True when the selected entry is the owner's description rather than a normal comment;
     * changes which menu and request the action mode uses.
     */
    @State
    boolean mIsSelectedDescription;
    /**
     * While true, loadComments does nothing and the video player is allowed to start; it is
     * cleared by loading more, replying, editing or any successful load.
     */
    @State
    boolean mShowDeeplinkCommentOnly;
    /**
     * Parsed from the "comment_json" argument; highlighted in both comment adapters and appended
     * to a loaded page that lacks it.
     */
    public CompositionAPI.Comment deeplinkComment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_comments, container, false);
    }

    @Override
    public void onSuccess(CompositionAPI.CommentFeed data) {
        if (UtilsCommon.isDead(this)) {
            return;
        }

        // Attached only once a result arrives so the empty view does not flash before the first
        // load.
        recyclerView.setEmptyView(emptyView);

        if (data != null) {

            Loader<?> loader = LoaderManager.getInstance(this).getLoader(LOADER_ID);
            // A loader that has fetched its last page hides the load-more row.
            boolean endReached = loader instanceof CommentsLoader && ((CommentsLoader) loader).endReached;

            hideDeeplinkFrame();

            loadMoreAdapter.setVisible(!endReached);

            // The prompt appears only when the setting is on, the user owns the composition and it
            // has no description entry yet.
            addDescriptionAdapter.setVisible(Settings.isShowTagsOnShare(requireContext())
                    && composition.meOwner && data.commentOwner == null);

            // The description is the owner comment, shown as a one-item list or removed when null.
            ownerAdapter.setComments(data.commentOwner == null ? null : Collections.singletonList(data.commentOwner));

            int prevCount = commentsAdapter.getItemCount();

            List<CompositionAPI.Comment> commentList = data.comments;

            boolean scrollToLast = false;
            // Example: deep-linked comment 42 with page ids [50, 48, 45] and an owner comment that
            // is not 42 gets appended to a copy of the list, and the view scrolls to the last
            // group position instead of position 0.
            if (deeplinkComment != null) {
                boolean needAdd = true;
                for (CompositionAPI.Comment cmt : commentList) {
                    if (cmt != null && cmt.id == deeplinkComment.id) {
                        needAdd = false;
                        break;
                    }
                }
                if (needAdd) {
                    needAdd = data.commentOwner == null || data.commentOwner.id != deeplinkComment.id;
                }
                if (needAdd) {
                    scrollToLast = true;
                    List<CompositionAPI.Comment> commentListNew = new ArrayList<>(commentList);
                    commentListNew.add(deeplinkComment);
                    commentList = commentListNew;
                }
            }

            commentsAdapter.setComments(commentList);

            // Position 0 is the first commentsAdapter item, drawn at the bottom of the reversed
            // layout; it is used after posting or when the first non-empty page arrives.
            if (commentPosted || (prevCount == 0 && !UtilsCommon.isEmpty(data.comments))) {
                recyclerView.smoothScrollToPosition(0);
            } else if (scrollToLast) {
                recyclerView.smoothScrollToPosition(groupAdapter.getItemCount() - 1);
            }
            commentPosted = false;
        }

        // Reset whether or not data came back, so load-more taps work again.
        loadingMore = false;
        swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onFailure(final Exception e) {
        if (UtilsCommon.isDead(this)) {
            return;
        }

        // Destroying the loader makes the next reload, from the retry action, onStart or
        // connectivity, go through loadComments and build a fresh one.
        LoaderManager.getInstance(this).destroyLoader(LOADER_ID);
        ErrorHandler.showErrorSnackbar(getActivity(), e, recyclerView,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (UtilsCommon.isDead(CompositionCommentFragment.this)) {
                            return;
                        }

                        reloadComments(false);
                    }
                }, true);

        swipeRefreshLayout.setRefreshing(false);
        loadingMore = false;
    }

    /**
     * Reloads from the first page. An existing CommentsLoader gets lastId 0 and a content change,
     * optionally fetching the comment count again; otherwise a fresh load starts. Does nothing once the
     * fragment is dead.
     */
    public void reloadComments(boolean clearCache) {
        if (UtilsCommon.isDead(this)) {
            return;
        }

        // Reusing an existing loader keeps its paging state; only when none exists is a new one
        // created.
        final Loader<?> loader = LoaderManager.getInstance(this).getLoader(LOADER_ID);
        if (loader instanceof CommentsLoader) {
            swipeRefreshLayout.setRefreshing(true);

            if (clearCache) {
                ((CommentsLoader) loader).needsCommentsCount = true;
            }

            ((CommentsLoader) loader).pendingLimit = 0;
            ((CommentsLoader) loader).onContentChanged();
        } else {
            loadComments();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        updateUserPic();

        final Loader<?> loader = LoaderManager.getInstance(this).getLoader(LOADER_ID);
        // Runs only when no loader exists, on first start or after a failure destroyed it, and the
        // device is online.
        if (loader == null && UtilsCommon.isOnline(requireContext())) {
            ErrorHandler.hideSnackbars();
            reloadComments(false);
        }
    }

    public void loadComments() {
        // In deep-link-only mode nothing is fetched; the single comment stays until the mode is
        // left.
        if (mShowDeeplinkCommentOnly) return;
        swipeRefreshLayout.setRefreshing(true);
        // This fragment is the callback that supplies createLoader and receives onSuccess or
        // onFailure.
        RetrofitLoaderManager.load(LoaderManager.getInstance(this), LOADER_ID, this);
    }

    public void updateUserPic() {
        Context context = requireContext();
        // Signed-in users see their circular profile picture with the add-comment icon as
        // placeholder; signed out, any pending load is cleared and the plain icon shown.
        if (UserToken.hasToken(context)) {
            final String url = Profile.getProfilePicture(context);
            Glide.with(this)
                    .asBitmap()
                    .load(Utils.parseUriOrNull(url))
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .transform(new CircleTransform())
                    .placeholder(R.drawable.ic_add_comment)
                    .into(userPic);
        } else {
            Glide.with(this).clear(userPic);
            userPic.setImageResource(R.drawable.ic_add_comment);
        }
    }

    @Override
    public RetrofitLoader<CompositionAPI.CommentFeed, CompositionAPI> createLoader() {
        Context context = requireContext();
        // The loader starts from the comment count already known for the composition.
        return new CommentsLoader(context, RestClient.getClient(context),
                composition.id, composition.amountComments);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs after onViewCreated has built the adapters; deep-link mode shows only the linked
        // comment with load-more visible so the full thread can still be opened.
        if (mShowDeeplinkCommentOnly) {
            loadMoreAdapter.setVisible(true);
            commentsAdapter.setComments(Collections.singletonList(deeplinkComment));
        } else {
            loadComments();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!UtilsCommon.isDead(this)) {
            // Any returning result unblocks the quick-action blocker, even for request codes
            // handled elsewhere.
            actionBlocker.blocked = false;
        }
        if (requestCode == REQUEST_SIGN_IN && resultCode == Activity.RESULT_OK) {
            int userUid = Profile.getUserId(getContext());
            // After signing in, the user may turn out to be the author, which enables the
            // description prompt and owner actions.
            if (userUid == composition.userUid) {
                composition.meOwner = true;
            }
            notifyCompositionChanged();
            reloadComments(true);
        }
        // A saved description edit closes the selection, leaves deep-link mode and reloads with a
        // fresh count.
        if (requestCode == REQUEST_EDIT_DESCRIPTION && resultCode == Activity.RESULT_OK) {
            dismissActionMode();
            notifyCompositionChanged();
            mShowDeeplinkCommentOnly = false;
            reloadComments(true);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    public void notifyCompositionChanged() {
        if (UtilsCommon.isDead(this)) {
            return;
        }

        // Notifies observers of the composition's content URI, built from "d/" and its id, so
        // other screens reading it refresh.
        Uri compUri = Utils.getContentUri("d/" + composition.id);
        getContext().getContentResolver().notifyChange(compUri, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Registers for EventBus so handle(ProfileChangedEvent) receives profile updates.
        EventBusUtils.Companion.registerFragment(this);

        final Bundle bundle = getArguments();
        // Without arguments or a parcelled composition, setup stops here and the views stay
        // unbound.
        if (bundle == null) {
            return;
        }

        composition = bundle.getParcelable(TemplateModel.EXTRA);
        if (composition == null) {
            return;
        }

        final ToolbarActivity activity = (ToolbarActivity) requireActivity();
        final Context context = requireContext();

        final String urlResult = composition.resultUrl;
        Uri originalResultUri = Utils.parseUriOrNull(urlResult);
        FileExtension.Ext resultExt = FileExtension.toExt(
                MimeTypeMap.getFileExtensionFromUrl(urlResult));
        // Example: video enabled and a preview video URL present; a WEBP result shows video only
        // when the composition has sound, any other extension always does.
        final boolean hasVideo = !UtilsCommon.isVideoDisabled(context, false) &&
                !TextUtils.isEmpty(composition.resultPreviewVideoUrl) &&
                (resultExt != FileExtension.Ext.WEBP || composition.hasSound());
        String commentStr = bundle.getString("comment_json");
        if (!TextUtils.isEmpty(commentStr)) {
            Throwable error = null;
            try {
                deeplinkComment = RestClient.getGson().fromJson(commentStr, CompositionAPI.Comment.class);
                // Deep-link-only mode starts on first creation only; after recreation it persists
                // just when the restored flag was still set, so leaving the mode survives
                // rotation.
                mShowDeeplinkCommentOnly = deeplinkComment != null &&
                        (mShowDeeplinkCommentOnly || savedInstanceState == null);
            } catch (Throwable th) {
                error = th;
            }
            if (error != null) {
                // A malformed comment is reported and the screen continues without a deep-linked
                // comment.
                AnalyticsUtils.recordCrash(context, null, error);
            }
        }

        coordinatorLayout = view.findViewById(R.id.coordinator_layout);
        editText = view.findViewById(android.R.id.edit);
        userPic = view.findViewById(R.id.current_userpic);
        imagesFrame = view.findViewById(R.id.images_frame);
        // The images frame is visible only in deep-link-only mode; hideDeeplinkFrame hides it
        // later.
        imagesFrame.setVisibility(this.mShowDeeplinkCommentOnly ? View.VISIBLE : View.GONE);

        View bottomPane = view.findViewById(R.id.bottom_navi_bg);
        CompatibilityHelper.setSurfaceBackground(context, bottomPane);

        if (mShowDeeplinkCommentOnly) {
            final SoundControlState soundControl = new SoundControlState(context, composition);
            final CheckableImageView soundButton = view.findViewById(R.id.btn_sound_control);
            // The sound toggle is shown only for a playable video that has sound.
            if (hasVideo && composition.hasSound()) {
                soundButton.setVisibility(View.VISIBLE);
                soundButton.setChecked(soundControl.isSoundOn());
                soundButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (UtilsCommon.isDead(CompositionCommentFragment.this) || videoManager == null) {
                            return;
                        }
                        boolean isSoundOn = soundControl.toggleSound(videoManager);

                        soundButton.setChecked(isSoundOn);
                    }
                });
            }
            originalPreview = view.findViewById(R.id.preview_original);
            largePreview = view.findViewById(R.id.preview_large);
            playerView = view.findViewById(R.id.videoView);
            contentFrame = playerView.findViewById(R.id.exo_content_frame);
            Resources resources = getResources();
            final int margin = resources.getDimensionPixelOffset(R.dimen.combo_comment_divider);
            final DisplayMetrics metrics = resources.getDisplayMetrics();
            final int width = metrics.widthPixels;
            final int iconHeight = resources.getDimensionPixelOffset(
                    R.dimen.combo_comment_icon_size);
            int iconMargin = resources.getDimensionPixelOffset(
                    R.dimen.combo_comment_icon_margin);
            // Vertical space of one icon row plus its margins above and below.
            final int iconVerticalSpace = iconHeight + 2 * iconMargin;
            int loadMoreMargin = resources.getDimensionPixelOffset(
                    R.dimen.combo_comment_loadmore_margin);
            int loadMorePadding = resources.getDimensionPixelOffset(
                    R.dimen.combo_comment_loadmore_padding);
            final int loadMoreVerticalSpace = 2 * (loadMoreMargin + loadMorePadding) +
                    resources.getDimensionPixelOffset(R.dimen.combo_comment_loadmore_textsize);
            int bottomNaviMinHeight = resources.getDimensionPixelOffset(
                    R.dimen.combo_comment_bottom_navi_min_height);
            int statusBarMinHeight = resources.getDimensionPixelOffset(R.dimen.status_bar_height);
            int toolbarHeight = resources.getDimensionPixelOffset(R.dimen.toolbar_height);
            // Example: screen height 2000, icon row 100, load-more row 150, bottom bar 200, status
            // bar 60, toolbar 140 leaves a height of 1350 for the images.
            final int height = metrics.heightPixels - iconVerticalSpace - loadMoreVerticalSpace -
                    bottomNaviMinHeight - statusBarMinHeight - toolbarHeight;
            final float scale = Utils.sanitizeScale(composition.resultAspect);
            final float scale2 = Utils.sanitizeScale(composition.originalAspect);
            // Height at which the result and the original, side by side with aspect ratios scale
            // and scale2 (width over height), fill the width minus half the divider; e.g. width
            // 1080, margin 20, scales 1 and 0.75 give (1080 - 10) / 1.75 = 611.
            final int maxHeight = (int) ((width - margin / 2) / (scale + scale2));
            final int selectedHeight = Math.min(maxHeight, height);
            // Continuing the example, selectedHeight is min(611, 1350) = 611, width / 611 is about
            // 1.77, larger than 1, so the value is 1080 / 1.77, about 611, which becomes the frame
            // height.
            final float selectedWidthDimension = width / Math.max(scale, (float) width / selectedHeight);
            float innerBorderHeight = (selectedWidthDimension > maxHeight &&
                    selectedWidthDimension < maxHeight) ?
                    maxHeight : selectedWidthDimension;

            ViewGroup.LayoutParams layoutParams = imagesFrame.getLayoutParams();
            layoutParams.height = (int) innerBorderHeight;
            imagesFrame.setLayoutParams(layoutParams);

            final RequestManager request = Glide.with(this);
            RequestBuilder<?> builder = (RequestBuilder<?>)
                    GlideUtils.createBitmapRequest(request, Utils.parseUriOrNull(composition.originalUrl))
                            .dontAnimate().dontTransform();

            // The original is loaded as a still bitmap without animation or transform, cached as
            // source data on disk.
            builder.diskCacheStrategy(DiskCacheStrategy.DATA).into(originalPreview);

            GlideUtils.loadImage(request, originalResultUri, resultExt, null, null)
                    .into(largePreview);

            if (hasVideo && playerView != null && largePreview != null) {
                playerView.setVisibility(View.VISIBLE);
                playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_ZOOM);
                final String videoUrl = VideoProxy
                        .getProxyUrl(context, composition.resultPreviewVideoUrl);
                final Uri preparedVideoUri = Utils.parseUriOrNull(TextUtils.isEmpty(videoUrl) ?
                        composition.resultPreviewVideoUrl : videoUrl);
                // Starts muted or at full volume per the saved sound state; while paused, the
                // still result preview is shown over the player.
                videoManager = new VideoPlayerManager(
                        getLifecycle(), context, playerView,
                        preparedVideoUri, soundControl.soundOn ? 1f : 0f,
                        new SimplePlayerEventsListener() {
                            @Override
                            public void setPaused(boolean isPaused) {
                                if (UtilsCommon.isDead(CompositionCommentFragment.this)) {
                                    return;
                                }
                                largePreview.setVisibility(isPaused ? View.VISIBLE : View.GONE);
                            }
                        }) {

                    @Override
                    public void initPlayer() {
                        // Skips setup once deep-link mode is left, so lifecycle events cannot
                        // restart the player hideDeeplinkFrame released.
                        if (!mShowDeeplinkCommentOnly) return;
                        super.initPlayer();
                    }
                };
            } else {
                playerView.setVisibility(View.GONE);
            }

            Utils.bindDetectionIcons(view, composition, false);
        }

        final View sendButton = view.findViewById(android.R.id.button1);
        // The send listener checks the button's enabled state, which the text watcher below keeps
        // in step with the input.
        sendButton.setOnClickListener(new SendCommentClickListener(this, sendButton));

        final TextView counter = view.findViewById(R.id.left_chars_counter);
        editText.setFilters(inputFilters);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }

            @Override
            public void onTextChanged(CharSequence cs, int start, int before, int count) {
                if (UtilsCommon.isDead(CompositionCommentFragment.this)) {
                    return;
                }
                String text = cs.toString();

                // Deleting into the reply mention drops the mention and the reply target
                if (!TextUtils.isEmpty(mParentLink) && count == 0) {
                    int atIndex = text.lastIndexOf('@');
                    // Example: mParentLink "@abcd" (length 5) and text "hi @abc" after a backspace
                    // give atIndex 3 and 7 - 3 = 4 < 5, so the reply is dropped and the field
                    // becomes "hi ". Clearing mParentLink first stops the setText call from
                    // re-entering this block.
                    if (atIndex != -1 && text.length() - atIndex < mParentLink.length()) {
                        setParentComment(CompositionCommentFragment.this, null);
                        cs = cs.subSequence(0, atIndex);
                        text = cs.toString();
                        editText.setText(cs);
                    }
                }

                int count2;
                // The mention is not counted, so "@abcd hello" counts 5 characters, and a reply
                // holding only the mention leaves send disabled.
                if (TextUtils.isEmpty(mParentLink)) {
                    count2 = text.trim().length();
                } else {
                    text = text.replace(mParentLink, "").trim();
                    count2 = text.length();
                }

                final boolean enabled = count2 > 0;
                sendButton.setEnabled(enabled);
                final int counterValue = 1000 - count2;

                // The counter appears only when fewer than 500 characters remain, i.e. after more
                // than 500 are typed.
                if (counterValue < 500) {
                    counter.setVisibility(View.VISIBLE);
                    counter.setText(Integer.toString(counterValue));
                } else {
                    counter.setVisibility(View.GONE);
                }
            }
        });

        final View.OnClickListener addCommentListener = new View.OnClickListener() {

            // Makes hiding the deep-link frame and logging the add-comment tap happen once per
            // view, on the first tap or focus.
            boolean sent;

            @Override
            public void onClick(View v) {
                if (UtilsCommon.isDead(CompositionCommentFragment.this)) {
                    return;
                }
                dismissActionMode();
                if (!sent) {
                    sent = true;
                    hideDeeplinkFrame();
                    final Context context = requireContext();
                    AnalyticsEvent.addCommentTapped(context, composition.getAnalyticId(),
                            composition.meOwner);
                }
            }
        };
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (UtilsCommon.isDead(CompositionCommentFragment.this)) {
                    return;
                }
                if (hasFocus) {
                    // Focus while a reply is set only closes the action mode; the reply button
                    // already hid the deep-link frame.
                    if (mParentCommentId == 0) {
                        addCommentListener.onClick(v);
                    } else {
                        dismissActionMode();
                    }
                }
            }
        });
        editText.setOnClickListener(addCommentListener);

        swipeRefreshLayout = view.findViewById(android.R.id.widget_frame);
        CompatibilityHelper.setSwipeColors(swipeRefreshLayout);
        // The swipe gesture is disabled; the refresh indicator serves only as a loading spinner.
        swipeRefreshLayout.setEnabled(false);

        recyclerView = view.findViewById(android.R.id.list);
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        emptyView = view.findViewById(R.id.empty);
        emptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (UtilsCommon.isDead(CompositionCommentFragment.this)) {
                    return;
                }

                if (UtilsCommon.isDead(CompositionCommentFragment.this)) {
                    return;
                }
                if (editText != null) {
                    Utils.showSoftKeyboard(getActivity(), editText);
                }
            }
        });

        LinearLayoutManager llm = new LinearLayoutManager(context);
        // Reversed and stacked from the end, adapter position 0 sits at the bottom next to the
        // edit field.
        llm.setReverseLayout(true);
        llm.setStackFromEnd(true);
        recyclerView.setLayoutManager(llm);

        // Shares the activity's recycled view pool with its other lists.
        recyclerView.setRecycledViewPool(activity.getRecycledViewPool());

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (UtilsCommon.isDead(CompositionCommentFragment.this)) {
                    return;
                }
                // Starting a drag hides the keyboard, but only when the edit field holds focus.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING &&
                        !UtilsCommon.isDead(CompositionCommentFragment.this) &&
                        editText != null) {
                    FragmentActivity a = getActivity();
                    if (editText == a.getCurrentFocus()) {
                        Utils.hideSoftKeyboard(a, editText);
                    }
                }
            }
        });

        // Created with the restored mSelectedCommentId so a saved selection is checked again after
        // recreation.
        commentChoiceController = new CommentsAdapter.CommentChoiceController(mSelectedCommentId, new CommentsAdapter.CommentChoiceController.Callback() {
            @Override
            public void onChoiceChanged() {
                if (UtilsCommon.isDead(CompositionCommentFragment.this)) {
                    return;
                }

                if (groupAdapter != null) {
                    groupAdapter.notifyDataSetChanged();
                }

                // checkedId -1 means the selection was cleared.
                boolean isSelectionChanged = commentChoiceController != null && commentChoiceController.checkedId != -1;

                if (isSelectionChanged && commentsAdapter != null) {
                    boolean isDescription = false;
                    // Looks in the comments first; a hit only in the owner adapter means the
                    // description was selected.
                    CompositionAPI.Comment theComment = commentsAdapter.findCommentById(commentChoiceController.checkedId);
                    if (theComment == null) {
                        theComment = ownerAdapter.findCommentById(commentChoiceController.checkedId);
                        isDescription = theComment != null;
                    }
                    if (theComment != null && theComment.user != null) {
                        mSelectedCommentId = commentChoiceController.checkedId;
                        mSelectedCommentUserId = theComment.user.uid;
                        mSelectedCommentText = theComment.text;
                        mIsSelectedDescription = isDescription;

                        Context context = requireContext();
                        long commentId = mIsSelectedDescription ? composition.id : mSelectedCommentId;
                        AnalyticsEvent.CommentOwner owner = AnalyticsEvent.CommentOwner.get(context, mSelectedCommentUserId, composition.userUid, isDescription);
                        AnalyticsEvent.commentLongTap(context, commentId, owner);

                        // If a mode is already open, startActionMode only finishes it, and
                        // onDestroyActionMode then clears this selection.
                        startActionMode();
                        return;
                    }
                }

                // Reached for a cleared selection or an entry that cannot be found or has no user.
                mSelectedCommentId = -1;
                mSelectedCommentUserId = -1;
                mSelectedCommentText = null;
                mIsSelectedDescription = false;
                dismissActionMode();
            }
        });

        addDescriptionAdapter = new LayoutAdapter(this, R.layout.comments_add_description_item, android.R.id.button1, new OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView.ViewHolder holder, View view) {
                // While an action mode is open, a tap only closes it.
                if (UtilsCommon.isDead(CompositionCommentFragment.this) || dismissActionMode()) {
                    return;
                }

                FragmentActivity a = requireActivity();

                AnalyticsEvent.logButtonTapped(a, "add_description", AnalyticsUtils.getActivityScreenName(a),
                        Long.toString(composition.id), null, null, null, null);

                Intent intent = CompositionEditActivity.create(a.getApplicationContext(), composition, null);
                withExtraTheme(intent);
                startActivityForResult(intent, REQUEST_EDIT_DESCRIPTION);
            }
        });
        addDescriptionAdapter.setVisible(false);

        // Taps go to the shared comment listener; long presses, which select, are forwarded only
        // for the composition's owner.
        ownerAdapter = new CommentsAdapter(this, true, commentChoiceController, hashTagClickListener, new OnItemClickListener.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(RecyclerView.ViewHolder holder, View view) {
                if (composition != null && composition.meOwner) { // i.e. user is an author of the compo
                    return itemLongClickListener.onItemLongClick(holder, view);
                }
                return false;
            }

            @Override
            public void onItemClick(RecyclerView.ViewHolder holder, View view) {
                itemLongClickListener.onItemClick(holder, view);
            }
        });
        ownerAdapter.setHasStableIds(true);

        loadMoreAdapter = new LayoutAdapter(this, R.layout.comments_load_more_item, false, android.R.id.text1, new OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView.ViewHolder holder, View view) {
                if (UtilsCommon.isDead(CompositionCommentFragment.this) || dismissActionMode()) {
                    return;
                }

                // Leaves deep-link-only mode so loadComments is no longer blocked.
                mShowDeeplinkCommentOnly = false;
                // Busy while a load-more is pending or the comments loader is started among
                // running loaders; a second tap is then ignored.
                boolean isLoading = loadingMore || UtilsCommon.isDead(CompositionCommentFragment.this) ||
                        (LoaderManager.getInstance(CompositionCommentFragment.this).hasRunningLoaders() && (LoaderManager.getInstance(CompositionCommentFragment.this).getLoader(LOADER_ID) != null &&
                                LoaderManager.getInstance(CompositionCommentFragment.this).getLoader(LOADER_ID).isStarted()));

                if (!isLoading) {
                    Loader<?> loader = LoaderManager.getInstance(CompositionCommentFragment.this).getLoader(LOADER_ID);
                    if (loader instanceof CommentsLoader) {
                        CommentsLoader commentsLoader = (CommentsLoader) loader;
                        if (!commentsLoader.endReached) {
                            CompositionAPI.CommentFeed data = (CompositionAPI.CommentFeed) commentsLoader.getData();
                            // Example: loaded ids [50, 48, 45] re-trigger the loader with
                            // pendingLimit 45; with no data or an empty list the value is 0.
                            int lastId = data == null || UtilsCommon.isEmpty(data.comments) ?
                                    0 : data.comments.get(data.comments.size() - 1).id;
                            commentsLoader.pendingLimit = lastId;
                            commentsLoader.onContentChanged();
                            loadingMore = true;
                            swipeRefreshLayout.setRefreshing(true);
                        }
                    } else {
                        // No loader exists yet, e.g. straight from deep-link mode, so a fresh load
                        // starts.
                        loadComments();
                    }
                }

            }
        });

        ownerAdapter.setHighlight(deeplinkComment);
        commentsAdapter = new CommentsAdapter(this, false, commentChoiceController, hashTagClickListener, itemLongClickListener);
        commentsAdapter.setHasStableIds(true);
        commentsAdapter.setHighlight(deeplinkComment);

        // List order sets group positions: comments from position 0, then load-more, description
        // and the prompt, which the reversed layout draws at the top.
        final List<GroupAdapter> adaptersList = new ArrayList<>(4);
        adaptersList.add(commentsAdapter);
        adaptersList.add(loadMoreAdapter);
        adaptersList.add(ownerAdapter);
        adaptersList.add(addDescriptionAdapter);
        groupAdapter = new GroupRecyclerViewAdapter(TAG, adaptersList);

        recyclerView.setAdapter(groupAdapter);

        hashTagHelper = HashTagHelper.Creator.create(recyclerView, null);
        hashTagHelper.handle(editText);

        // Restores the action mode after recreation when a selection was saved.
        if (mSelectedCommentId != -1) {
            startActionMode();
        }

        // Back first closes an open action mode, then asks to confirm leaving when unsent text
        // exists; returning true consumes the press.
        activity.addBackPressedListener(new OnBackPressedListener() {
            @Override
            public boolean onBackPressed(boolean byUser) {
                if (UtilsCommon.isDead(CompositionCommentFragment.this)) {
                    return false;
                }

                if (dismissActionMode()) {
                    return true;
                }

                if (editText.getText().toString().trim().length() > 0) {
                    LeaveDialogFragment.show(getActivity(), true, byUser);
                    return true;
                }

                return false;
            }
        });

        // Reloads when the connection changes, keeping the existing loader if there is one.
        ConnectionLiveData.observeConnection(context, getViewLifecycleOwner(), () -> {
            reloadComments(false);
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Leaves deep-link-only mode for this view: hides the images and releases the player. The
     * initPlayer override then keeps the player released.
     */
    public void hideDeeplinkFrame() {
        mShowDeeplinkCommentOnly = false;
        imagesFrame.setVisibility(View.GONE);
        if (videoManager == null) return;
        videoManager.releasePlayer();
    }

    /**
     * Returns true only when it finished an open mode; callers use this so a tap during selection
     * just closes the mode.
     */
    public boolean dismissActionMode() {
        if (!UtilsCommon.isDead(this) && actionMode != null) {
            actionMode.finish();
            return true;
        }
        return false;
    }

    public void startActionMode() {
        if (UtilsCommon.isDead(this)) {
            return;
        }
        // An open mode is finished instead of replaced, making this a toggle.
        if (dismissActionMode()) {
            return;
        }
        // Requires the host to be CompositionCommentsActivity; the mode is drawn on its toolbar
        // and stored so dismissActionMode can finish it.
        CompositionCommentsActivity activity = (CompositionCommentsActivity) getActivity();
        ToolbarActionMode mode = new ToolbarActionMode(activity, activity.toolbar, actionModeCallback);
        actionMode = mode;
        mode.setTitle(R.string.mixes_comments);
    }

    /**
     * One callback per fragment, created with the fragment and reused by every action mode it
     * starts.
     */
    public final ActionMode.Callback actionModeCallback = new CommentActionModeCallback(this);

    public final HashTagHelper.OnClickListener hashTagClickListener = new HashTagHelper.OnClickListener() {
        @Override
        public void onHashTagClick(HashTagHelper hashTagHelper, String hashTag) {
            // Ignored while an action mode is open, which gets closed instead, or while the
            // blocker refuses repeated taps.
            if (!dismissActionMode() && !UtilsCommon.isDead(CompositionCommentFragment.this) &&
                    actionBlocker.isAllowed()) {
                FragmentActivity activity = requireActivity();

                AnalyticsEvent.logTagSearchDone(activity, hashTag, "comment", hashTagHelper.mentionHint);
                Intent intent = CompositionTagActivity.buildIntent(activity, hashTag);
                startActivity(intent);
            }
        }

        @Override
        public void onUserClick(HashTagHelper hashTagHelper, CompositionAPI.User user) {
            if (!dismissActionMode() && !UtilsCommon.isDead(CompositionCommentFragment.this) &&
                    actionBlocker.isAllowed() && user != null && user.isValid()) {
                FragmentActivity a = requireActivity();

                AnalyticsEvent.logOpenProfile(user.uid, a, "other", null, false);
                UserProfileActivity.openProfile(a, a, user, true, null, null);
            }
        }
    };

    public final OnItemClickListener.OnItemLongClickListener itemLongClickListener = new OnItemClickListener.OnItemLongClickListener() {
        @Override
        public void onItemClick(RecyclerView.ViewHolder holder, final View view) {
            if (UtilsCommon.isDead(CompositionCommentFragment.this)) {
                return;
            }

            FragmentActivity activity = requireActivity();

            // A tap on the row or its text clears any selection instead of acting on the comment.
            if (view == holder.itemView || view == ((CommentsAdapter.CommentHolder) holder).text) {
                if (commentChoiceController != null && commentChoiceController.checkedId != -1) {
                    commentChoiceController.select(-1);
                }
                return;
            }

            if (dismissActionMode()) {
                return;
            }

            final CompositionAPI.Comment comment = getCommentAt(holder);
            if (comment == null) {
                return;
            }

            // The avatar opens the author's profile only when the comment has a valid user.
            if (view.getId() == android.R.id.icon) {
                if (comment.user == null || !comment.user.isValid()) {
                    return;
                }

                AnalyticsEvent.logOpenProfile(comment.user.uid, activity, "other", null, false);
                UserProfileActivity.openProfile(activity, activity, comment.user, true, null, null);
            }

            // The reply button hides the deep-link frame, stores the reply target, prefills "@name
            // " with the cursor at the end and shows the keyboard.
            if (view.getId() == android.R.id.button1 && hashTagHelper != null) {
                hideDeeplinkFrame();
                AnalyticsEvent.replyCommentTapped(activity, composition.getAnalyticId(), comment.id,
                        AnalyticsEvent.CommentOwner.get(activity, comment.user == null ? -1 : comment.user.uid, composition.userUid, false));

                setParentComment(CompositionCommentFragment.this, comment);
                editText.setText(mParentLink + " ");
                editText.setSelection(editText.getText().length());
                if (!UtilsCommon.isDead(CompositionCommentFragment.this) && editText != null) {
                    Utils.showSoftKeyboard(getActivity(), editText);
                }
            }
        }

        @Override
        public boolean onItemLongClick(RecyclerView.ViewHolder holder, View view) {
            // Long press on the row or its text selects the comment and consumes the event; other
            // child views are left alone.
            if (view == holder.itemView || view == ((CommentsAdapter.CommentHolder) holder).text) {
                if (commentChoiceController != null) {
                    final CompositionAPI.Comment comment = getCommentAt(holder);
                    if (comment != null) {
                        commentChoiceController.select(comment.id);
                    }
                }
                return true;
            }
            return false;
        }

        // Returns null for a stale holder, a row that cannot be selected, a blocked action, a
        // non-comment adapter or a comment without a user.
        private CompositionAPI.Comment getCommentAt(RecyclerView.ViewHolder holder) {
            if (UtilsCommon.isDead(CompositionCommentFragment.this) || groupAdapter == null) {
                return null;
            }

            final int outPosition = holder.getAdapterPosition();
            if (outPosition == RecyclerView.NO_POSITION) {
                return null;
            }

            final GroupRecyclerViewAdapter.PositionInfo selectInfo = groupAdapter.getPositionInfo(outPosition);
            if (selectInfo == null || !selectInfo.adapter.isItemSelectable(selectInfo.localPosition)
                    || !actionBlocker.isAllowed()) {
                return null;
            }

            final GroupRecyclerViewAdapter.PositionInfo pi = groupAdapter.getPositionInfo(outPosition);
            if (pi == null || !(pi.adapter instanceof CommentsAdapter) || pi.localPosition < 0) {
                return null;
            }

            final CompositionAPI.Comment item = ((CommentsAdapter) pi.adapter).getItem(pi.localPosition);
            return item == null || item.user == null ? null : item;
        }
    };

    /**
     * Must run after onViewCreated created hashTagHelper; null clears the reply target, otherwise
     * the id, mentioned user and "@" link are stored together.
     */
    public static void setParentComment(CompositionCommentFragment fragment, @Nullable CompositionAPI.Comment parentComment) {
        if (parentComment == null) {
            fragment.mParentCommentId = 0;
            fragment.hashTagHelper.mentionedUser = null;
            fragment.hashTagHelper.mentionName = null;
            fragment.mParentLink = null;
        } else {
            fragment.mParentCommentId = parentComment.id;
            CompositionAPI.User user = parentComment.user;
            fragment.hashTagHelper.mentionedUser = user;
            fragment.hashTagHelper.mentionName = user != null ? user.getShortPrintName() : null;
            fragment.mParentLink = "@" + parentComment.user.getShortPrintName();
        }
    }

    /**
     * Runs on the main thread so the user picture can be updated directly when the profile
     * changes.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handle(final ProfileChangedEvent event) {
        if (UtilsCommon.isDead(this)) {
            return;
        }

        updateUserPic();
    }
}
