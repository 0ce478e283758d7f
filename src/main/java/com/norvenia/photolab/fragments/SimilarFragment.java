/*
 * Tab screen that hosts a PhotoChooserPagerFragment as a child and, when photos are chosen, opens
 * the crop screen for them under a fixed stub template. A random session id is made on first
 * creation and kept across recreation through @State. It is passed to the crop intent and replaced
 * after each launch. onViewCreated ties the collapsing app bar to the header fade and the activity
 * title, reattaches or adds the chooser, and registers a back listener that lets the chooser
 * consume back presses. onDestroyView removes that listener.
 */
package com.norvenia.photolab.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.evernote.android.state.State;
import com.google.android.material.appbar.AppBarLayout;
import com.informe.barbify.R;
import com.norvenia.photolab.activities.CropNRotateActivity;
import com.norvenia.photolab.activities.ToolbarActivity;
import com.norvenia.photolab.controls.coordinatorlayout.VerticalScrollingBehavior;
import com.norvenia.photolab.events.BaseEvent;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.StubModel;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.lifecycle.OnBackPressedListener;
import com.norvenia.stickers.utils.UtilsCommon;
import com.norvenia.stickers.utils.toast.ToastType;

import java.util.List;

public class SimilarFragment extends ToolbarFragment
        implements MainTabsFragment.OnPageSelectedListener,
        PhotoChooserPagerFragment.PhotoChooserClient {
    public static final String TAG = UtilsCommon.getTag("SimilarFragment");

    /**
     * Fixed stub template, passed to the chooser and the crop intent and used as the analytics
     * legacy id.
     */
    public static final StubModel STUB_MODEL = new StubModel(900000001L, "similar", StubModel.DEFAULT_ASP);

    /**
     * Returns the host activity's toolbar, or null when the host is not a ToolbarActivity.
     */
    @Nullable
    @Override
    public final Toolbar getToolbar() {
        FragmentActivity activity = getActivity();
        if(activity instanceof ToolbarActivity){
            return ((ToolbarActivity) activity).getToolbar();
        }
        return null;
    }

    /**
     * The tab selection callbacks do nothing here.
     */
    @Override
    public final void onPageSelected() {
    }

    @Override
    public final void onPageUnselected() {
    }

    @Override
    public final void onPageReselected() {
    }

    @State
    protected double mSessionId = -1;

    @Override
    public final void onPhotosChosen(List<CropNRotateModel> models, String source, @Nullable ImageView view,
                               int limit, String isPaidSticker, String licenseStatus, String bundleId) {
        // Drops the pick when the fragment is dead or the lock checked by
        // isLockedStartNextActivity is active.
        if (UtilsCommon.isDead(this) || isLockedStartNextActivity()) {
            return;
        }

        final FragmentActivity activity = getActivity();
        // When offline, shows a no-connection message and goes no further.
        if (!UtilsCommon.isOnline(activity)) {
            Utils.showToast(activity, R.string.no_connection, ToastType.MESSAGE);
            return;
        }

        // Only the first model feeds analytics, through the MD5 of its source URI, so models must
        // be non-empty.
        CropNRotateModel model = models.get(0);
        TemplateModel stubModel = STUB_MODEL;
        AnalyticsEvent.photoSelected(activity, stubModel.legacyId, source,
                Utils.getMd5OfUri(model.uriPair.source.getUri()), AnalyticsEvent.PhotoSelectedFor.Similar,
                0, limit, isPaidSticker, licenseStatus, null);

        Pair<View, String>[] transitionViews = null;
        // A shared-element transition is prepared only for a non-camera source with a view to
        // animate from.
        if (!"camera".equals(source) && null != view) {
            transitionViews = new Pair[]{
                    new Pair<View, String>(view, getString(R.string.transition_image_name))
            };
        }
        try {
            int size = models.size();
            // The crop intent carries the current session id and all models; the id is replaced
            // right after, so the next pick starts a new session.
            Intent intent = CropNRotateActivity.createCropIntent(activity, mSessionId,
                    stubModel, size, models.toArray(new CropNRotateModel[size]), false, false);
            withExtraTheme(intent);
            mSessionId = BaseEvent.nextRandom();
            // The shared-element launch needs both a connection and transition views; otherwise
            // Glide's memory is trimmed and a plain startActivity is used.
            if (Utils.isOnline(activity) && !UtilsCommon.isEmptyArray(transitionViews)) {
                ContextCompat.startActivity(activity,
                        intent, Utils.makeTransitionOptions(activity, transitionViews));
            } else {
                Glide.get(activity).onLowMemory();
                startActivity(intent);
            }
            // Records the lock time used by the isLockedStartNextActivity check at the top.
            updateLockTime();
        } catch (Throwable ex) {
            // A failed launch is only logged; the user sees nothing.
            Log.e(TAG, "onImageSelected", ex);
        }
    }

    /**
     * The chooser is told this screen needs no permissions; the recent-photo and permission
     * callbacks below do nothing.
     */
    @Override
    public final boolean needsPermissions() {
        return false;
    }

    @SuppressWarnings("unchecked")
    @Override
    public final void onRecentChosen(List<CropNRotateModel> models, Pair<View, String>... transitionViews) {

    }

    @Override
    public final void onStoragePermissionGranted() {

    }

    /**
     * Returns the current id, which changes after every crop launch.
     */
    @Override
    public final double getSessionId() {
        return mSessionId;
    }

    @Nullable
    @Override
    public final View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Makes a new id only on first creation; on recreation the value restored by @State is
        // kept.
        if (savedInstanceState == null) {
            mSessionId = BaseEvent.nextRandom();
        }
        return inflater.inflate(R.layout.fragment_similar, container, false);
    }

    /**
     * Kept so that onDestroyView removes the same instance that onViewCreated registered.
     */
    public OnBackPressedListener onBackPressedListener;

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        removeBackPressedListener(onBackPressedListener);
    }

    @SuppressWarnings({"unchecked", "RedundantCast", "ConstantConditions"})
    @Override
    public final void onViewCreated(@NonNull final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The host must be a ToolbarActivity; it receives title updates and the back listener.
        final ToolbarActivity toolbarActivity = ((ToolbarActivity) getActivity());

        // similarTitle goes to the activity title while the in-layout toolbar_title shows
        // similar_tab_title3.
        final String similarTitle = getString(R.string.similar_tab_title);
        final View similarTextContainer = view.findViewById(R.id.similar_text_container);
        final TextView title = (TextView) view.findViewById(R.id.toolbar_title);
        title.setText(R.string.similar_tab_title3);
        final AppBarLayout.OnOffsetChangedListener appBarLayoutListener = new AppBarLayout.OnOffsetChangedListener() {
            // Starts at MAX_VALUE so the first offset callback always applies.
            private int lastOffset = Integer.MAX_VALUE;

            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                if (lastOffset != verticalOffset) {
                    if (!UtilsCommon.isDead(SimilarFragment.this)) {
                        int absoluteOffset = Math.abs(verticalOffset);
                        // The header fades out over the first third of the scroll range and
                        // shrinks over two thirds; with range 300 and offset -60, alpha is 1 -
                        // 60/100 = 0.4 and scale is 1 - 60/200 = 0.7.
                        float alpha = 1f - Math.min(1f, (float) (absoluteOffset) / (float) (appBarLayout.getTotalScrollRange() / 3));
                        float scale = 1f - Math.min(1f, (float) (absoluteOffset) / (float) (appBarLayout.getTotalScrollRange() * 2 / 3));
                        similarTextContainer.setAlpha(alpha);
                        similarTextContainer.setScaleX(scale);
                        similarTextContainer.setScaleY(scale);
                        // Scaling pivots on the bottom centre, so the header shrinks toward the
                        // app bar edge.
                        similarTextContainer.setPivotX((float) (similarTextContainer.getWidth() / 2));
                        similarTextContainer.setPivotY(similarTextContainer.getHeight());

                        // The remaining header height lets the activity decide how to show the
                        // title; in the example above it is 300 - 60 = 240.
                        int currentHeight = appBarLayout.getTotalScrollRange() - absoluteOffset;
                        toolbarActivity.setTitleText(currentHeight, similarTitle);

                        lastOffset = verticalOffset;
                    }
                }
            }
        };

        ((AppBarLayout) view.findViewById(R.id.app_bar_similar)).addOnOffsetChangedListener(appBarLayoutListener);
        FragmentManager fm = getChildFragmentManager();

        // Reuses a chooser already present under its tag and reattaches this fragment as its
        // client; otherwise removes any other fragment under that tag and adds a fresh chooser.
        Fragment fragment = fm.findFragmentByTag(PhotoChooserPagerFragment.TAG);
        if(fragment != null && fragment instanceof PhotoChooserPagerFragment) {
            ((PhotoChooserPagerFragment) fragment).client = this;
        } else{
            FragmentTransaction ft = fm.beginTransaction();
            if(fragment != null){
                ft.remove(fragment);
            }
            fragment = PhotoChooserPagerFragment.newInstance(STUB_MODEL, null, this, true, false);
            ft.add(R.id.photo_chooser_pager_container, fragment,
                    PhotoChooserPagerFragment.TAG);
            ft.commit();
        }

        // Back presses go to the chooser first, and the event counts as consumed only when
        // handleBackPress returns true.
        onBackPressedListener = new OnBackPressedListener() {
            @Override
            public boolean onBackPressed(boolean fromActivity) {
                FragmentManager fm = getChildFragmentManager();
                Fragment fragment = fm.findFragmentByTag(PhotoChooserPagerFragment.TAG);
                if (fragment instanceof PhotoChooserPagerFragment) {
                    if (((PhotoChooserPagerFragment) fragment).handleBackPress()) {
                        return true;
                    }
                }
                return false;
            }
        };
        ((ToolbarActivity) getActivity()).backPressedOwner.addListener(onBackPressedListener);
    }

    /**
     * Turns threshold and fling events in either direction, -1 or 1, into a single
     * onScrollDirectionChanged call; other direction values and scroll updates are ignored.
     */
    public static abstract class Behavior<V extends View> extends VerticalScrollingBehavior<V> {

        @Override
        public final void onScrollThreshold(View child, int direction) {
            switch (direction) {
                case -1:
                    onScrollDirectionChanged();
                    break;
                case 1:
                    onScrollDirectionChanged();
                    break;
            }
        }

        @Override
        public final void onScrollUpdate() {

        }

        @Override
        public final void onFlingScroll(View child, int direction) {
            switch (direction) {
                case -1:
                    onScrollDirectionChanged();
                    break;
                case 1:
                    onScrollDirectionChanged();
                    break;
            }
        }

        public abstract void onScrollDirectionChanged();
    }
}
