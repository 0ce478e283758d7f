/*
 * Screen that hosts a PhotoChooserPagerFragment as a child and passes photos chosen in it on to
 * the host activity when that activity implements PhotoChooserListener. The template, resolution
 * flag and session id come from the arguments on first creation, and the @State fields keep them
 * across recreation. The pager is created in onViewCreated, or reused with this fragment set again
 * as its client, and isChooserActive lets the host hand back presses to it.
 */
package com.norvenia.photolab.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.evernote.android.state.State;
import com.informe.barbify.R;
import com.norvenia.photolab.activities.ToolbarActivity;
import com.norvenia.photolab.events.BaseEvent;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.List;

public class ConstructorPhotoChooserFragment extends ToolbarFragment
        implements MainTabsFragment.OnPageSelectedListener, PhotoChooserPagerFragment.PhotoChooserClient {

    public static final String TAG = UtilsCommon.getTag("ConstructorPhotoChooserFragment");

    @State
    protected boolean mHiRes;
    /**
     * Keeps -1 when there are no arguments; otherwise onCreateView sets it, and a missing
     * session_id argument gets a random value from BaseEvent.nextRandom.
     */
    @State
    protected double mSessionId = -1D;
    @State
    protected TemplateModel mTemplate;

    @Override
    public boolean needsPermissions() {
        return true;
    }

    @Override
    public void onStoragePermissionGranted() {
    }

    /**
     * Borrows the activity's toolbar; returns null if the host is not a ToolbarActivity.
     */
    @Override
    public Toolbar getToolbar() {
        Activity activity = getActivity();
        if (activity instanceof ToolbarActivity) {
            ToolbarActivity toolbarActivity = (ToolbarActivity) activity;
            return toolbarActivity.getToolbar();
        }
        return null;
    }

    public void onChooserCleared() {
    }

    public void onChooserEmpty() {
    }

    @Override
    public void onPageSelected() {

    }

    /**
     * Forwarded only while this fragment is alive and the activity implements the listener;
     * otherwise the choice is dropped.
     */
    @Override
    public void onPhotosChosen(List<CropNRotateModel> photos, String sourceTab, ImageView preview,
                               int chosenFromAlbumsPage, String modeE, String counterE,
                               String albumName) {
        if (!UtilsCommon.isDead(this)) {
            Activity activity = getActivity();
            if (activity instanceof PhotoChooserPagerFragment.PhotoChooserListener) {
                ((PhotoChooserPagerFragment.PhotoChooserListener) activity)
                        .onPhotosChosen(photos, sourceTab, preview, chosenFromAlbumsPage, modeE, counterE, albumName);
            }
        }
    }

    /**
     * Gives the pager the session id kept in this fragment's saved state.
     */
    @Override
    public double getSessionId() {
        return mSessionId;
    }

    /**
     * Follows the same forwarding rule as onPhotosChosen, passing the shared-element view pairs
     * through unchanged.
     */
    @Override
    public void onRecentChosen(List<CropNRotateModel> photos, Pair<View, String>... views) {
        if (!UtilsCommon.isDead(this)) {
            Activity activity = getActivity();
            if (activity instanceof PhotoChooserPagerFragment.PhotoChooserListener) {
                ((PhotoChooserPagerFragment.PhotoChooserListener) activity).onRecentChosen(photos, views);
            }
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Activity activity = getActivity();
        // pan instead of resizing the layout when the keyboard shows
        Window window = activity != null ? activity.getWindow() : null;
        if (window != null) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        Activity activity = getActivity();
        // pan instead of resizing the layout when the keyboard shows
        Window window = activity != null ? activity.getWindow() : null;
        if (window != null) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Arguments are read only on first creation; after recreation the @State fields already
        // hold the saved values, which reading the arguments again would overwrite.
        if (savedInstanceState == null) {
            Bundle extras = getArguments();
            if (extras != null) {
                mSessionId = extras.getDouble("session_id", BaseEvent.nextRandom());
                mTemplate = extras.getParcelable(TemplateModel.EXTRA);
                mHiRes = extras.getBoolean("high_resolution");
            }
        }

        return inflater.inflate(R.layout.fragment_construct_photo_chooser, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ((ToolbarActivity) getActivity()).setTitle(R.string.constructor_select_photo);

        FragmentManager fm = getChildFragmentManager();
        String fTag = PhotoChooserPagerFragment.TAG;
        Fragment fragment = fm.findFragmentByTag(fTag);

        // A fragment under the pager tag that is not a pager is removed, and a fresh pager is
        // added in its place. Otherwise the existing pager, which the fragment manager restored,
        // gets this instance set as its client again, since a recreated host is a new object.
        if (!(fragment instanceof PhotoChooserPagerFragment)) {
            FragmentTransaction ft = fm.beginTransaction();

            if (fragment != null) {
                ft.remove(fragment);
            }
            // No crops are passed to the pager.
            CropNRotateModel[] template = null;
            fragment = PhotoChooserPagerFragment.newInstance(mTemplate, template, this, true, mHiRes);
            ft.add(R.id.photo_chooser_pager_container, fragment, fTag);

            ft.commit();
        } else {
            ((PhotoChooserPagerFragment) fragment).client = this;
        }
    }

    /**
     * True only when a pager is present and its handleBackPress reports that it consumed the back
     * press.
     */
    public boolean isChooserActive() {
        FragmentManager fm = getChildFragmentManager();
        String fTag = PhotoChooserPagerFragment.TAG;
        Fragment fragment = fm.findFragmentByTag(fTag);
        return fragment instanceof PhotoChooserPagerFragment && ((PhotoChooserPagerFragment) fragment).handleBackPress();
    }
}
