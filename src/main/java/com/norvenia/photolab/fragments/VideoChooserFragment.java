/*
 * Lists the device's videos in a grid, after a camera button, an external-picker button and a
 * permission item, and passes the chosen video's uri up to the host. onCreate registers the
 * capture and pick launchers, as registerForActivityResult must be called before the fragment is
 * started. onViewCreated builds the adapters and connects an album loader, kept in a ViewModel, to
 * the image adapter. onResume hides the permission item and reloads the list when access was
 * granted outside the app. A recorded video, a picked video and a tapped grid item can each end in
 * openVideo.
 */
package com.norvenia.photolab.fragments;

import android.Manifest;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.informe.barbify.R;
import com.norvenia.photolab.activities.ToolbarActivity;
import com.norvenia.photolab.adapters.GroupRecyclerViewAdapter;
import com.norvenia.photolab.adapters.groups.GroupAdapter;
import com.norvenia.photolab.adapters.groups.LayoutAdapter;
import com.norvenia.photolab.adapters.groups.PhotoChooserCameraItemAdapter;
import com.norvenia.photolab.adapters.groups.PhotoChooserExtGalleryItemAdapter;
import com.norvenia.photolab.adapters.groups.PhotoChooserImageAdapter;
import com.norvenia.photolab.adapters.groups.PhotoChooserPermissionItemAdapter;
import com.norvenia.photolab.controls.recycler.FullSpanGridLayoutManager;
import com.norvenia.photolab.controls.recycler.FullSpanProportionalGridSpacingItemDecoration;
import com.norvenia.photolab.livedata.MediaAlbumLiveData;
import com.norvenia.photolab.models.MediaIds;
import com.norvenia.photolab.utils.PermissionHelper;
import com.norvenia.photolab.viewmodel.VideoChooserViewModel;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The videos of the device in a grid, after a camera button and a button to pick one in another
 * app. A picked or recorded video goes to the host as the "video_selected" fragment result
 * ("video_uri"); the host checks its length.
 */
public class VideoChooserFragment extends ToolbarFragment {

    public static final String TAG = UtilsCommon.getTag("VideoChooserFragment");

    /**
     * Keys of the arguments written by newInstance; ARG_DB_MAX_DURATION is passed to the loader as
     * the longest video to list.
     */
    private static final String ARG_MIN_DURATION = "min_duration";
    private static final String ARG_DB_MAX_DURATION = "db_max_duration";
    private static final String ARG_MAX_DURATION = "max_duration";

    public RecyclerView recyclerView;
    public GroupRecyclerViewAdapter groupAdapter;
    public PhotoChooserImageAdapter imageAdapter;
    public LayoutAdapter layoutAdapter;
    public View emptyView;
    public MediaAlbumLiveData mediaLoader;
    public PermissionHelper permissionHelper;
    /** Receives the answers of the permission requests made by this fragment. */
    public ActivityResultCallback<Map<String, Boolean>> permissionCallback;
    /**
     * True while the app lacks video read access. Set in onViewCreated and cleared in onResume
     * once access is granted.
     */
    public boolean mNoStoragePermissions;
    /** Lets the user pick a video in another app. */
    public Runnable mExternalCallback;

    /**
     * Both launchers are registered in onCreate. The capture result goes to onVideoCaptured; a
     * picked uri goes straight to openVideo.
     */
    private ActivityResultLauncher<Intent> captureLauncher;
    private ActivityResultLauncher<String> pickLauncher;

    /**
     * Durations in milliseconds: the shortest video that can be used, the longest to list and the
     * longest to use without trimming.
     */
    public static VideoChooserFragment newInstance(int minDuration, int dbMaxDuration, int maxDuration) {
        VideoChooserFragment fragment = new VideoChooserFragment();
        // Kept in the arguments so the limits survive the system recreating the fragment.
        Bundle args = new Bundle();
        args.putInt(ARG_MIN_DURATION, minDuration);
        args.putInt(ARG_DB_MAX_DURATION, dbMaxDuration);
        args.putInt(ARG_MAX_DURATION, maxDuration);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        permissionHelper = new PermissionHelper(this);
        permissionCallback = (ActivityResultCallback) new VideoChooserCallback(this, 2);
        captureLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                this::onVideoCaptured);
        // GetContent returns null when the user backs out without choosing, so only a real choice
        // is handed on.
        pickLauncher = registerForActivityResult(new ActivityResultContracts.GetContent(), uri -> {
            if (uri != null) {
                openVideo(uri);
            }
        });
        mExternalCallback = () -> pickLauncher.launch("video/*");
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        Context context = requireContext();
        // The view is built in code: the grid fills the frame and the empty text sits centered
        // above it, hidden at first.
        FrameLayout root = new FrameLayout(context);
        recyclerView = new RecyclerView(context);
        recyclerView.setClipToPadding(false);
        root.addView(recyclerView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        TextView empty = new TextView(context);
        empty.setText(R.string.video_chooser_empty);
        empty.setVisibility(View.GONE);
        root.addView(empty, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        emptyView = empty;
        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Context context = requireContext();
        // The same column count goes to the layout manager, the spacing decoration and the image
        // adapter, so cells and gaps line up.
        int columns = PhotoChooserImageFragment.getColumnCount(recyclerView);
        int divider = getResources().getDimensionPixelSize(R.dimen.photo_chooser_image_grid_divider);
        recyclerView.setLayoutManager(new FullSpanGridLayoutManager(context, columns));
        recyclerView.addItemDecoration(new FullSpanProportionalGridSpacingItemDecoration(columns, divider, divider));

        Integer buttonColor = ToolbarActivity.getButtonColor(getActivity());
        Integer buttonContent = ToolbarActivity.getButtonContent(getActivity());
        // Groups are added in this order: camera button, external-gallery button, permission item,
        // then the video grid.
        List<GroupAdapter> groups = new ArrayList<>();
        groups.add(new PhotoChooserCameraItemAdapter(this, buttonColor, buttonContent, new VideoChooserCallback(this, 0)));
        groups.add(new PhotoChooserExtGalleryItemAdapter(this, buttonColor, buttonContent, new VideoChooserCallback(this, 1)));
        // The permission item is visible only when video access is missing.
        mNoStoragePermissions = !PermissionHelper.Companion.hasVideoPermission(context);
        layoutAdapter = new PhotoChooserPermissionItemAdapter(this, new VideoChooserCallback(this, 2));
        layoutAdapter.setVisible(mNoStoragePermissions);
        groups.add(layoutAdapter);
        // Maps each MediaStore id to a uri under the video collection; for example, id 42 becomes
        // that collection's uri with "/42" appended. A null id gives null.
        imageAdapter = new PhotoChooserImageAdapter(this, columns, new CallbackDispatcher(9, this, context)) {
            @Override
            public Uri getItemUri(Long id) {
                return id == null ? null : ContentUris.withAppendedId(UtilsCommon.getVideoContentUri(), id);
            }
        };
        imageAdapter.pendingCallback = new DispatchingRunnable(this, 6);
        groups.add(imageAdapter);
        groupAdapter = new GroupRecyclerViewAdapter(TAG, groups);
        recyclerView.setAdapter(groupAdapter);

        // Scoped to the fragment, so the loader and its query survive view recreation and
        // configuration changes. A new loader is created only when the ViewModel holds none.
        VideoChooserViewModel viewModel = new ViewModelProvider(this).get(VideoChooserViewModel.class);
        mediaLoader = viewModel.getMediaAlbum();
        if (mediaLoader == null) {
            // The last parameter is the longest duration to list, taken from the arguments.
            mediaLoader = new MediaAlbumLiveData(context, new MediaAlbumLiveData.MediaParams(true, null, null, null,
                    requireArguments().getInt(ARG_DB_MAX_DURATION)));
            viewModel.setMediaAlbum(mediaLoader);
        }
        // Observed with the view's lifecycle owner, so updates stop with the view and a new view
        // subscribes again. Each id list is turned into an array and submitted to the adapter's
        // diff setter.
        mediaLoader.observe(getViewLifecycleOwner(),
                ids -> imageAdapter.diffSetter.submit(MediaIds.getArray(ids)));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Access granted in the system settings meanwhile: list the videos.
        if (layoutAdapter != null && layoutAdapter.visible
                && PermissionHelper.Companion.hasVideoPermission(requireContext())) {
            mNoStoragePermissions = false;
            layoutAdapter.setVisible(false);
            // The loader may have queried before access existed, so it is asked to reload now that
            // access is granted.
            if (mediaLoader != null) {
                mediaLoader.reload();
            }
        }
    }

    /** Hands the video to the host. */
    public void openVideo(Uri uri) {
        // Skips hosts that are gone; getParentFragmentManager throws when the fragment is not
        // attached.
        if (UtilsCommon.isDead(this)) {
            return;
        }
        Bundle result = new Bundle();
        result.putString("video_uri", uri.toString());
        // Delivered to the listener registered under "video_selected". A later result with the
        // same key replaces one not yet delivered.
        getParentFragmentManager().setFragmentResult("video_selected", result);
    }

    /**
     * Records a video with the camera app, asking for the camera permission first when the app
     * holds none.
     */
    public Runnable tryCaptureVideoCallback() {
        // Permission is checked when the runnable runs, not when it is created, so access granted
        // in between is seen.
        return () -> {
            if (UtilsCommon.isDead(this)) {
                return;
            }
            if (requireContext().checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                captureLauncher.launch(new Intent(MediaStore.ACTION_VIDEO_CAPTURE));
            } else {
                // Without camera access this only asks for it, and the answer goes to
                // permissionCallback. No capture starts on this run.
                permissionHelper.requestPermissions(new String[]{Manifest.permission.CAMERA}, true, permissionCallback);
            }
        };
    }

    /** Runs the action of a button of the list (source names the button). */
    public void runAfterConfigAlert(String source, Runnable callback) {
        // A null callback, or a fragment that is no longer alive, is ignored.
        if (callback != null && !UtilsCommon.isDead(this)) {
            callback.run();
        }
    }

    private void onVideoCaptured(ActivityResult result) {
        Intent data = result.getData();
        Uri uri = data == null ? null : data.getData();
        // Needs both RESULT_OK and a uri in the returned intent. A cancelled recording, or a
        // camera app that returns no data, hands nothing to the host.
        if (result.getResultCode() == android.app.Activity.RESULT_OK && uri != null) {
            openVideo(uri);
        }
    }
}
