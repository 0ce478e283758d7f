/*
 * A fragment that hosts the photo chooser pager inside a styled toolbar screen and relays its
 * choices to the host activity. On first creation it reads a session id and template from its
 * arguments; on recreation those two fields come back through saved state instead. onViewCreated
 * styles the toolbar, then either adds a new pager child or reattaches an existing one by pointing
 * its client at this fragment. The pager calls onPhotosChosen and onRecentChosen on this client,
 * and they are forwarded unchanged to the activity when it implements the chooser listener.
 */
package com.norvenia.camera.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.evernote.android.state.State;
import com.google.android.material.color.MaterialColors;
import com.informe.barbify.R;
import com.norvenia.photolab.events.BaseEvent;
import com.norvenia.photolab.fragments.MainTabsFragment;
import com.norvenia.photolab.fragments.PhotoChooserPagerFragment;
import com.norvenia.photolab.fragments.ToolbarFragment;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.List;

/*non final*/ public class CameraPhotoChooserFragment extends ToolbarFragment implements MainTabsFragment.OnPageSelectedListener, PhotoChooserPagerFragment.PhotoChooserClient {

    public static final String TAG = UtilsCommon.getTag("CameraPhotoChooserFragment");

    @State
    protected TemplateModel mTemplate;

    /**
     * Stays -1 when the fragment was created without arguments.
     */
    @State
    protected double mSessionId = -1;

    /**
     * Bound in onViewCreated and returned by getToolbar, so it is null until the view exists.
     */
    public Toolbar actionToolbar;

    @Override
    public boolean needsPermissions() {
        return true;
    }

    @Override
    public void onStoragePermissionGranted() {

    }

    @Override
    public void onPageUnselected() {

    }

    @Override
    public void onPageReselected() {

    }

    @Override
    public void onPageSelected() {

    }

    @Override
    public Toolbar getToolbar() {
        return actionToolbar;
    }

    @Override
    public void onPhotosChosen(List<CropNRotateModel> images, String source, ImageView view, int datePos
            , String id, String title, String searchQuery) {
        // Drops the callback once the fragment is no longer usable, so getActivity is not reached
        // on a detached fragment.
        if(UtilsCommon.isDead(this)) {
            return;
        }

        FragmentActivity activity = getActivity();
        // If the activity does not implement the listener, the chosen photos are silently dropped.
        if(activity instanceof PhotoChooserPagerFragment.PhotoChooserListener) {
            ((PhotoChooserPagerFragment.PhotoChooserListener) activity)
                    .onPhotosChosen(images, source, view, datePos, id, title, searchQuery);
        }
    }

    @Override
    public void onRecentChosen(List<CropNRotateModel> list, Pair<View, String> ... sharedElements) {
        if(UtilsCommon.isDead(this)) {
            return;
        }

        FragmentActivity activity = getActivity();
        if(activity instanceof PhotoChooserPagerFragment.PhotoChooserListener) {
            ((PhotoChooserPagerFragment.PhotoChooserListener) activity)
                    .onRecentChosen(list, sharedElements);
        }
    }

    @Override
    public double getSessionId() {
        return mSessionId;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Arguments are read only on first creation; after recreation the saved state has restored
        // both fields, and reading again would draw a fresh random session id.
        if (savedInstanceState == null) {
            Bundle args = getArguments();
            if (args != null) {
                // With arguments lacking "session_id", a random id from BaseEvent.nextRandom() is
                // used; the saved value then keeps that same id across recreation.
                mSessionId = args.getDouble("session_id", BaseEvent.nextRandom());
                mTemplate = args.getParcelable(TemplateModel.EXTRA);
            }
        }
        return inflater.inflate(R.layout.camera_fragment_photo_chooser, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        this.actionToolbar = view.findViewById(R.id.action_toolbar);
        Toolbar toolbar = view.findViewById(R.id.toolbar);

        FragmentActivity activity = getActivity();

        //noinspection ConstantConditions
        new ToolbarStyle(activity, toolbar, v -> {
            // The click can arrive after the fragment is detached, when getActivity would be null.
            if(UtilsCommon.isDead(this)) {
                return;
            }

            getActivity().onBackPressed();
        }).titleView.setText(activity.getString(R.string.constructor_select_photo));

        FragmentManager childFM = getChildFragmentManager();
        // The tag lookup finds a pager the child manager already holds, for example after
        // recreation.
        Fragment fragment = childFM.findFragmentByTag(PhotoChooserPagerFragment.TAG);

        // A matching pager is reused and only its client is set to this fragment so callbacks
        // reach this instance; anything else holding the tag is removed and a new pager is added
        // in the same transaction.
        if(!(fragment instanceof PhotoChooserPagerFragment)) {
            FragmentTransaction transaction = childFM.beginTransaction();
            if(fragment != null) {
                transaction.remove(fragment);
            }
            transaction.add(R.id.photo_chooser_pager_container
                    , PhotoChooserPagerFragment.newInstance(mTemplate, null, this
                            , false, false)
                    , PhotoChooserPagerFragment.TAG);
            transaction.commit();
        }else {
            ((PhotoChooserPagerFragment) fragment).client = this;
        }
    }

    /**
     * Strips the toolbar's built-in title, subtitle, logo and navigation icon so only its custom
     * views show, then wires the close button and tints the title.
     */
    public class ToolbarStyle {
        public final TextView titleView;
        public final Context context;

        public ToolbarStyle(@NonNull FragmentActivity activity, @NonNull Toolbar toolbar
                , @NonNull View.OnClickListener listenerBack) {
            this.context = activity;

            // The built-in parts are cleared because the layout supplies its own title and close
            // views.
            toolbar.setNavigationIcon(null);
            toolbar.setTitle(null);
            toolbar.setSubtitle(null);
            toolbar.setLogo(null);

            // The close button is optional; when present it reuses the back listener, so closing
            // behaves like pressing back.
            ImageButton uploadButton = (ImageButton) toolbar.findViewById(android.R.id.button1);
            if (uploadButton != null) {
                uploadButton.setBackgroundResource(R.drawable.default_borderless_selector);
                uploadButton.setImageResource(R.drawable.ic_close_grey);
                uploadButton.setOnClickListener(listenerBack);
            }

            this.titleView = toolbar.findViewById(R.id.toolbar_title);
            if (titleView != null) {
                // The title colour comes from the theme attribute, so it follows light and dark
                // themes.
                titleView.setTextColor(MaterialColors.getColor(titleView, R.attr.colorOnBackground));
            }
        }

    }

}
