/*
 * Puts a CameraFragment child in a full-size frame, with a centred progress spinner above it. A
 * lifecycle callback on the child manager, registered in onCreate and removed in onDestroy, gives
 * each CameraFragment this fragment as its callback and sets up the camera's close button and
 * shutter once its view exists. A shot arrives in onPhotoResult, which records it as pending,
 * shows the spinner and hands it to AsyncPhotoChooseProcessor. The pending uri is saved with the
 * instance state and submitted again from onViewCreated after recreation. The camera's permission
 * queries go through permissionHelper with permissionCallback.
 */
package com.norvenia.photolab.fragments;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.activity.result.ActivityResultCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.informe.barbify.R;
import com.norvenia.camera.CameraCallback;
import com.norvenia.camera.CameraFragment;
import com.norvenia.photolab.controls.coordinatorlayout.PhotoChooserOverlayOffsetChangedListener;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.utils.AsyncPhotoChooseProcessor;
import com.norvenia.photolab.utils.PermissionHelper;
import com.norvenia.stickers.utils.UtilsCommon;

/**
 * The camera in place of the photo pages of the photo chooser: a shot is checked, kept in the
 * gallery and handed to the client as the chosen photo.
 */
public class PhotoChooserCameraPreviewFragment extends ToolbarFragment implements CameraCallback {

    public static final String TAG = UtilsCommon.getTag("PhotoChooserCameraPreviewFragment");

    /**
     * The Bundle key under which mPendingSelectedUri is saved and restored.
     */
    private static final String STATE_PENDING_URI = "pending_uri";

    public PhotoChooserPagerFragment.PhotoChooserClient client;
    public final PermissionHelper permissionHelper = new PermissionHelper(this);
    /**
     * The same callback object is passed to both permission requests below.
     */
    public final ActivityResultCallback permissionCallback = new FragmentListener(this, 18);

    public TemplateModel mTemplate;
    /**
     * The shot being processed; kept across recreation so that its processing starts again.
     */
    public Uri mPendingSelectedUri;
    public View progressView;
    public PhotoChooserOverlayOffsetChangedListener.State overlayState;

    public final FragmentManager.FragmentLifecycleCallbacks cameraCallbacks = new FragmentManager.FragmentLifecycleCallbacks() {
        @Override
        public void onFragmentAttached(@NonNull FragmentManager fm, @NonNull Fragment f, @NonNull Context context) {
            // onAttach comes before a fragment's view is created, so a camera re-created by the
            // manager gets this callback before it can report a shot.
            if (f instanceof CameraFragment) {
                ((CameraFragment) f).setCallback(PhotoChooserCameraPreviewFragment.this);
            }
        }

        @Override
        public void onFragmentViewCreated(@NonNull FragmentManager fm, @NonNull Fragment f, @NonNull View v, @Nullable Bundle savedInstanceState) {
            if (f instanceof CameraFragment) {
                View closeButton = ((CameraFragment) f).getCloseButton();
                if (closeButton != null) {
                    closeButton.setVisibility(View.VISIBLE);
                    closeButton.setOnClickListener(new DispatchingClickListener(PhotoChooserCameraPreviewFragment.this, 9));
                }
                // The shutter button exists only once the camera's view does, so the current
                // overlayState is applied here.
                updateShutter();
            }
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // With no template in the arguments, mTemplate is null and onPhotoResult does not require
        // a face.
        mTemplate = args != null ? args.getParcelable(TemplateModel.EXTRA) : null;
        if (savedInstanceState != null) {
            // A shot restored here is submitted again from onViewCreated.
            mPendingSelectedUri = savedInstanceState.getParcelable(STATE_PENDING_URI);
        }
        // Passing false means the callbacks fire only for direct children of this fragment, such
        // as the CameraFragment, and not for fragments nested below them.
        getChildFragmentManager().registerFragmentLifecycleCallbacks(cameraCallbacks, false);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Context context = requireContext();
        FrameLayout root = new FrameLayout(context);
        FrameLayout cameraContainer = new FrameLayout(context);
        cameraContainer.setId(R.id.content_frame);
        root.addView(cameraContainer, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        progressView = new ProgressBar(context);
        progressView.setVisibility(View.GONE);
        root.addView(progressView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        FragmentManager fm = getChildFragmentManager();
        // After recreation the manager restores the camera under its tag, so a new one is added
        // only when none is found. commitNow adds it at once, during this call.
        if (!(fm.findFragmentByTag(CameraFragment.Companion.getTAG()) instanceof CameraFragment)) {
            fm.beginTransaction()
                    .replace(R.id.content_frame, new CameraFragment(), CameraFragment.Companion.getTAG())
                    .commitNow();
        }
        // The field is cleared before resubmitting because onPhotoResult refuses to start while
        // mPendingSelectedUri is non-null.
        Uri pending = mPendingSelectedUri;
        if (pending != null) {
            mPendingSelectedUri = null;
            onPhotoResult(false, pending);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // The saved value is null when no shot is being processed.
        outState.putParcelable(STATE_PENDING_URI, mPendingSelectedUri);
    }

    @Override
    public void onDestroy() {
        getChildFragmentManager().unregisterFragmentLifecycleCallbacks(cameraCallbacks);
        super.onDestroy();
    }

    public void setLoading(boolean loading) {
        // progressView stays null until onCreateView has run.
        if (progressView != null) {
            progressView.setVisibility(loading ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The shutter works only while the effect preview doesn't cover the camera.
     */
    public void onOverlayStateChanged(PhotoChooserOverlayOffsetChangedListener.State state) {
        overlayState = state;
        updateShutter();
    }

    private void updateShutter() {
        // Before the camera has been added, nothing is found and the shutter is left alone.
        Fragment fragment = getChildFragmentManager().findFragmentByTag(CameraFragment.Companion.getTAG());
        View shutter = fragment instanceof CameraFragment ? ((CameraFragment) fragment).getMakePhotoButton() : null;
        if (shutter != null) {
            // INVISIBLE keeps the button's space in the layout. Every state other than EXPANDED
            // shows the shutter, including null before the first report.
            shutter.setVisibility(overlayState == PhotoChooserOverlayOffsetChangedListener.State.EXPANDED
                    ? View.INVISIBLE : View.VISIBLE);
        }
    }

    /**
     * Starts the camera again now that it may be used: its view is made anew.
     */
    public void startCameraPreview() {
        if (UtilsCommon.isDead(this)) return;
        FragmentManager fm = getChildFragmentManager();
        Fragment fragment = fm.findFragmentByTag(CameraFragment.Companion.getTAG());
        if (fragment != null) {
            // Detaching and then attaching destroys and rebuilds the camera's view while keeping
            // the same instance. onFragmentViewCreated then runs again and sets up the close
            // button and shutter. Allowing state loss lets this run even after the state has been
            // saved.
            fm.beginTransaction().detach(fragment).commitNowAllowingStateLoss();
            fm.beginTransaction().attach(fragment).commitNowAllowingStateLoss();
        }
    }

    @Override
    public boolean isImageFile(String path) {
        // Answered by requestCameraWithPermission, with the path and permissionCallback.
        return permissionHelper.requestCameraWithPermission(path, false, permissionCallback);
    }

    @Override
    public Uri createUri(String path) {
        return null;
    }

    @Override
    public void onCameraReady() {
    }

    @Override
    public void onClose() {
    }

    @Override
    public void onBack() {
    }

    @Override
    public boolean hasPermissions(String... permissions) {
        // The answer comes from requestPermissions, which also receives permissionCallback.
        return permissionHelper.requestPermissions(permissions, true, permissionCallback);
    }

    @Override
    public void onPhotoResult(boolean mainLens, Uri uri) {
        // Only one shot is processed at a time. A second shot that arrives while
        // mPendingSelectedUri is set is dropped.
        if (UtilsCommon.isDead(this) || mPendingSelectedUri != null) return;
        mPendingSelectedUri = uri;
        setLoading(true);
        // A template with face detection makes this true, while a template without it, or no
        // template, makes it false.
        boolean faceRequired = mTemplate != null && mTemplate.hasFaceDetection();
        AsyncPhotoChooseProcessor.Companion.processFromFragment(this, uri, faceRequired,
                new CallbackDispatcher(9, this, null));
    }
}
