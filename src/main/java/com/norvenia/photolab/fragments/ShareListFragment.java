/*
 * Horizontal share strip for a processed template, built as a GroupRecyclerViewAdapter over up to
 * three groups. A composition-share group and a styled-download group appear when the host Client
 * allows them, and the app list group is always added. Arguments carry the template, the packages
 * to ignore and an icons-only flag. On first creation the list slides in from the right. On each
 * view resume it scrolls to the app recorded in pendingPackage and pendingActivity, clears them,
 * and starts an async reload of the app list. The host activity must be both a BaseActivity and a
 * Client, or the casts in onViewCreated fail.
 */
package com.norvenia.photolab.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.informe.barbify.R;
import com.norvenia.photolab.activities.BaseActivity;
import com.norvenia.photolab.activities.ToolbarActivity;
import com.norvenia.photolab.adapters.GroupRecyclerViewAdapter;
import com.norvenia.photolab.adapters.groups.GroupAdapter;
import com.norvenia.photolab.adapters.groups.ShareAppsAdapter;
import com.norvenia.photolab.adapters.groups.ShareCompositionAdapter;
import com.norvenia.photolab.adapters.groups.ShareDownloadStyledAdapter;
import com.norvenia.photolab.events.ProcessingResultEvent;
import com.norvenia.photolab.models.AppShareItem;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.utils.KtUtils;
import com.norvenia.stickers.utils.DisplayDimension;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.ArrayList;

import unnamed.ShareItemClickHandler;
import unnamed.ShareListClickHandler;

public class ShareListFragment extends ToolbarFragment {

    public static final String TAG = UtilsCommon.getTag("ShareListFragment");

    public ShareAppsAdapter appsAdapter;
    public GroupRecyclerViewAdapter adapter;
    public TemplateModel template;
    public RecyclerView recyclerView;

    /**
     * Filled from the ignored_pkgs string-list argument in onViewCreated.
     */
    public ArrayList ignoredPackages;
    /**
     * Together with pendingActivity, this names one app entry to scroll to on the next resume.
     * Both must be non-null, and both are cleared after one attempt.
     */
    public String pendingPackage;
    public String pendingActivity;

    /**
     * The fragment framework re-creates instances through this public no-argument constructor, so
     * all inputs travel in the arguments set by newInstance.
     */
    public ShareListFragment() {
    }

    public static ShareListFragment newInstance(TemplateModel templateModel, ArrayList<String> ignoredPackages, boolean isCollageIt) {
        ShareListFragment fragment = new ShareListFragment();
        Bundle args = new Bundle();
        args.putParcelable(TemplateModel.EXTRA, templateModel);
        args.putStringArrayList("ignored_pkgs", ignoredPackages);
        // isCollageIt is stored under "icons_only" and is later passed to the app adapter and its
        // click handler.
        args.putBoolean("icons_only", isCollageIt);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.share_list, container, false);
        return mainView;
    }

    @Override
    public final void onViewCreated(final View view, final Bundle savedInstanceState) {
        Bundle args = getArguments();
        // Without arguments the list gets no adapter and no lifecycle observer is added.
        if (args == null) return;
        ignoredPackages = args.getStringArrayList("ignored_pkgs");
        template = args.getParcelable(TemplateModel.EXTRA);
        final boolean isCollageIt = args.getBoolean("icons_only");
        // A capacity of 3 matches the most groups that can be added below.
        ArrayList<GroupAdapter> groupAdapters = new ArrayList<>(3);
        final BaseActivity activity = (BaseActivity) requireActivity();
        // The same activity is cast twice, so it must extend BaseActivity and implement Client, or
        // a ClassCastException is thrown.
        final Client client = (Client) requireActivity();

        if (client.hasCompositionShare()) {
            groupAdapters.add(new ShareCompositionAdapter(
                    new ShareListClickHandler(this, activity, client),
                    this, client.isCompositionShareEnabled()));
        }

        if (client.canDownloadStyled()) {
            Integer buttonColor = ToolbarActivity.getButtonColor(getActivity());
            Integer buttonContent = ToolbarActivity.getButtonContent(getActivity());
            groupAdapters.add(new ShareDownloadStyledAdapter(
                    activity,
                    buttonColor,
                    buttonContent,
                    new CallbackDispatcher(7, this, client)
            ));
        }

        // The app group is always added, and it is added last. It is kept in appsAdapter so the
        // resume observer can search its items.
        groupAdapters.add(appsAdapter = new ShareAppsAdapter(
                new ShareItemClickHandler(this, isCollageIt,
                        new ShareListClickHandler(this, activity, client)),
                this, isCollageIt));

        recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        recyclerView.setRecycledViewPool(activity.getRecycledViewPool());
        recyclerView.setAdapter(adapter = new GroupRecyclerViewAdapter(TAG, groupAdapters));

        // The slide-in runs only on a fresh creation, not after a restore. The list starts one
        // display width to the right and decelerates to 0 over 800 ms.
        if (savedInstanceState == null) {
            recyclerView.setTranslationX(DisplayDimension.displayWidth);
            recyclerView.animate()
                    .translationX(0)
                    .setDuration(800)
                    .setInterpolator(new DecelerateInterpolator())
                    .start();
        }

        // Bound to the view lifecycle, so the observer goes away with the view and a new one is
        // added when the view is recreated.
        getViewLifecycleOwner().getLifecycle().addObserver(new ShareListLifecycleObserver(this) {
            @Override
            public void onResume(@NonNull LifecycleOwner owner) {
                // Linear search for the first app item whose resolve info matches both the package
                // and the activity name.
                if (pendingPackage != null && pendingActivity != null) {
                    try {
                        int position = -1;
                        int size = appsAdapter.items.size();
                        for (int i = 0; i < size; i++) {
                            AppShareItem item = appsAdapter.items.get(i);
                            if (item != null && item.resolveInfoEquals(pendingPackage, pendingActivity)) {
                                // scroll position is one past the matching item index
                                position = i + 1;
                                break;
                            }
                        }
                        // With no match the scroll position stays unchanged. Any exception is
                        // printed, so the pending fields are still cleared and the reload still
                        // runs.
                        if (position != -1) {
                            recyclerView.smoothScrollToPosition(position);
                        }
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    }
                    pendingPackage = null;
                    pendingActivity = null;
                }
                FragmentActivity activityRef = getActivity();
                // Runs on every resume while the activity is a Client. The load task receives the
                // result kind and the activity, with this fragment as owner.
                if (activityRef instanceof Client) {
                    ProcessingResultEvent.Kind kind = ((Client) activityRef).getResultKind();
                    KtUtils.Companion.executeAsync("load share app list", ShareListFragment.this,
                            new FragmentTaskFunction(this, 0, kind, activityRef),
                            new FragmentListener(this, 2));
                }
            }

            @Override
            public void onPause(@NonNull LifecycleOwner owner) {
            }

            @Override
            public void onCreate(@NonNull LifecycleOwner owner) {
            }

            @Override
            public void onDestroy(@NonNull LifecycleOwner owner) {
            }

            @Override
            public void onStart(@NonNull LifecycleOwner owner) {
            }

            @Override
            public void onStop(@NonNull LifecycleOwner owner) {
            }
        });
    }

    /**
     * Implemented by the host activity. The first three methods decide which groups appear and
     * whether composition share is enabled, and getResultKind feeds the app-list reload on resume.
     */
    public interface Client {
        boolean hasCompositionShare();

        boolean canDownloadStyled();

        boolean isCompositionShareEnabled();

        ProcessingResultEvent.Kind getResultKind();

        void setShareLoading(boolean loading, boolean premium);

        void startShareIntent(Intent intent, AppShareItem share);

        void onShareDismissed();
    }
}
