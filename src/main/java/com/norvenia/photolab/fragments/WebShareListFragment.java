/*
 * Shows a horizontal list of share targets, built from the fragment arguments each time the view
 * resumes. Tapping an app item remembers its package, class and list position, then hands the item
 * to the host WebShareActivity's processor. Download and system-share entries call other processor
 * actions. On the next resume, if the old adapter still has that app at the stored position, the
 * list scrolls back to it. The groups are then rebuilt; an empty result closes the task.
 */
package com.norvenia.photolab.fragments;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.informe.barbify.R;
import com.norvenia.photolab.activities.ToolbarActivity;
import com.norvenia.photolab.activities.WebShareActivity;
import com.norvenia.photolab.adapters.GroupRecyclerViewAdapter;
import com.norvenia.photolab.adapters.OnItemClickListener;
import com.norvenia.photolab.adapters.groups.GroupAdapter;
import com.norvenia.photolab.adapters.groups.ShareAllSystemAdapter;
import com.norvenia.photolab.adapters.groups.ShareAppsAdapter;
import com.norvenia.photolab.adapters.groups.ShareDownloadAdapter;
import com.norvenia.photolab.adapters.groups.WebShareAppsAdapter;
import com.norvenia.photolab.events.ProcessingResultEvent;
import com.norvenia.photolab.exceptions.NullContextException;
import com.norvenia.photolab.models.AppShareItem;
import com.norvenia.photolab.utils.KtUtils;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;
import com.norvenia.photolab.utils.share.WebShareAppListBuilder;
import com.norvenia.stickers.utils.DisplayDimension;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.ArrayList;
import java.util.Arrays;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public class WebShareListFragment extends ToolbarFragment implements OnItemClickListener {

    public static final String TAG = UtilsCommon.createTag("WebShareListFragment");

    /**
     * Set on an app tap and cleared on the next resume; -1 in pendingPosition means nothing is
     * pending.
     */
    public String pendingPackage;
    public String pendingClass;
    /**
     * A global adapter position across all groups, not a position inside one group.
     */
    public int pendingPosition = -1;
    public GroupRecyclerViewAdapter adapter;
    public RecyclerView recyclerView;
    public int[] providerIds;
    public String[] igShareTargets;
    public ArrayList extraItems;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.share_list, container, false);
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        if (adapter != null)
            adapter.refreshGroups();
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Bundle args = requireArguments();
        providerIds = args.getIntArray("providers");
        igShareTargets = args.getStringArray("ig_share_to");
        extraItems = args.getParcelableArrayList(ProcessingResultEvent.Kind.EXTRA);

        ToolbarActivity activity = (ToolbarActivity) requireActivity();
        Context context = requireContext();
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false));
        // Uses the activity's shared RecycledViewPool so item views can be reused across lists.
        recyclerView.setRecycledViewPool(activity.getRecycledViewPool());

        // The slide-in from the right screen edge plays only on first creation, not when the view
        // is restored from saved state.
        if (savedInstanceState == null) {
            recyclerView.setTranslationX(DisplayDimension.screenWidth);
            recyclerView.animate()
                    .translationX(0f)
                    .setDuration(800L)
                    .setInterpolator(new DecelerateInterpolator())
                    .start();
        }

        // Observes the view lifecycle, so this runs on every resume of the view, including
        // returning from a share target.
        getViewLifecycleOwner().getLifecycle().addObserver(new DefaultLifecycleObserver() {
            @Override
            public void onResume(@NonNull LifecycleOwner owner) {
                if (UtilsCommon.isDead(WebShareListFragment.this)) return;

                if (pendingPackage != null && pendingClass != null && pendingPosition != -1) {
                    try {
                        // adapter here is still the one from the previous load, because the
                        // rebuild below is asynchronous.
                        if (!TextUtils.isEmpty(pendingPackage) && !TextUtils.isEmpty(pendingClass) && adapter != null && recyclerView != null) {
                            // Maps the global position to its group adapter and that group's local
                            // position.
                            GroupRecyclerViewAdapter.PositionInfo info = adapter.getPositionInfo(pendingPosition);
                            if (info != null) {
                                int position = info.localPosition;
                                AppShareItem item = null;
                                if (info.adapter instanceof WebShareAppsAdapter) {
                                    item = ((WebShareAppsAdapter) info.adapter).getItem(position);
                                } else if (info.adapter instanceof ShareAppsAdapter) {
                                    item = ((ShareAppsAdapter) info.adapter).getItem(position);
                                }

                                // Scrolls only if the same app still sits at that position, so a
                                // list that changed order is not scrolled to the wrong item.
                                if (item != null && item.resolveInfoEquals(pendingPackage, pendingClass)) {
                                    recyclerView.smoothScrollToPosition(info.position);
                                }
                            }
                        }
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                        AnalyticsUtils.recordCrash(getContext(), null, ex);
                    }

                    pendingPackage = null;
                    pendingClass = null;
                    pendingPosition = -1;
                }

                // The list is rebuilt on every resume, and the result is delivered to onResult.
                KtUtils.Companion.executeAsync("load web share app list", WebShareListFragment.this,
                        new Function0<GroupAdapter[]>() {
                            @Override
                            public GroupAdapter[] invoke() {
                                // Building is skipped unless the fragment is still resumed; a
                                // missing context also yields null.
                                if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                                    try {

                                        return WebShareAppListBuilder.Companion.build(WebShareListFragment.this,
                                                providerIds, WebShareListFragment.this, extraItems, igShareTargets);
                                    } catch (NullContextException ignored) {
                                    }
                                }
                                return null;
                            }
                        },
                        new KtUtils.OnPostExecute<GroupAdapter[]>() {
                            @Override
                            public void onResult(GroupAdapter[] groupAdapters) {
                                // With no groups there is nothing to share, so the whole task is
                                // closed with finishAffinity where the API allows it.
                                if (groupAdapters == null || groupAdapters.length == 0) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                        requireActivity().finishAffinity();
                                    } else {
                                        requireActivity().finish();
                                    }
                                } else {
                                    // A fresh adapter replaces the old one on each successful
                                    // load.
                                    adapter = new GroupRecyclerViewAdapter(TAG, Arrays.asList(groupAdapters));
                                    recyclerView.setAdapter(adapter);
                                }
                            }
                        });
            }
        });
    }

    @Override
    public final void onItemClick(RecyclerView.ViewHolder holder, View view) {
        if (UtilsCommon.isDead(this) || adapter == null) return;
        int pos = holder.getAdapterPosition();
        // NO_POSITION means the holder is not bound to a current position, so the tap is ignored.
        if (pos == RecyclerView.NO_POSITION) return;

        GroupRecyclerViewAdapter.PositionInfo positionInfo = adapter.getPositionInfo(pos);
        if (positionInfo == null) return;

        // These two group types trigger processor actions directly; each returns early unless the
        // host is a WebShareActivity.
        if (positionInfo.adapter instanceof ShareDownloadAdapter) {
            FragmentActivity activity = getActivity();
            if (!(activity instanceof WebShareActivity)) return;
            ((WebShareActivity) activity).processor.saveAndShare(null);
        } else if (positionInfo.adapter instanceof ShareAllSystemAdapter) {
            FragmentActivity activity = getActivity();
            if (!(activity instanceof WebShareActivity)) return;
            ((WebShareActivity) activity).processor.shareDownloadedFile();
        } else {
            AppShareItem item = null;
            int pos2 = positionInfo.localPosition;
            if (positionInfo.adapter instanceof WebShareAppsAdapter) {
                item = ((WebShareAppsAdapter) positionInfo.adapter).getItem(pos2);
            } else if (positionInfo.adapter instanceof ShareAppsAdapter) {
                item = ((ShareAppsAdapter) positionInfo.adapter).getItem(pos2);
            }

            // Items from other group types are ignored here.
            if (item == null) return;

            pendingPackage = item.getPackageName();
            pendingClass = item.getClassName();
            // The pending fields are set before the host check, so they are kept even if the host
            // is not a WebShareActivity.
            pendingPosition = pos;
            FragmentActivity activity = getActivity();
            if (!(activity instanceof WebShareActivity)) return;
            ((WebShareActivity) activity).processor.share(item);
        }
    }

}
