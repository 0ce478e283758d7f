/*
 * Shows a sticker collection: a drawer list of sticker groups and a content pane holding an
 * ImageSourceFragment for the chosen group. In onResume a cursor loader reads the
 * StickerCollectionSource, and its result flows into applyGroups, which restores the remembered
 * group, binds GroupAdapter and calls selectGroup. selectGroup is shared by loading and by row
 * clicks: it records currentGroupPos, refreshes the highlight and the top panel, sets the
 * activity's current group, reuses or replaces the child fragment and stores the group name for
 * the next launch. The drawer hides behind NaviDrawer, either MiniDrawer over a TwoPaneLayout or
 * the no-op StaticDrawer, depending on the inflated layout.
 */
package com.norvenia.stickers.fragments;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.mail.ui.TwoPaneLayout;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.google.android.material.color.MaterialColors;
import com.norvenia.analytics.vmanalytics.EventParams;
import com.norvenia.stickers.R;
import com.norvenia.stickers.activity.SticksCollection;
import com.norvenia.stickers.adapters.RecycledView;
import com.norvenia.stickers.data.StickerCollectionSource;
import com.norvenia.stickers.loaders.StickerCollectionCursorLoader;
import com.norvenia.stickers.models.StickersGroup;
import com.norvenia.stickers.utils.AnalyticsHelper;
import com.norvenia.stickers.utils.DisplayDimension;
import com.norvenia.stickers.utils.IStickerAnalyticsTracker;
import com.norvenia.stickers.utils.UtilsCommon;
import com.norvenia.stickers.view.DividerItemDecoration;

import java.util.ArrayList;

/**
 * selectGroup reads rootView without a null check, so it relies on onCreateView having run; the
 * loader that leads to it starts only in onResume, which comes later.
 */
public class StickersFragment extends ToolbarFragment {

    public NaviDrawer drawer;
    public RecyclerView groupRecyclerView;

    public ArrayList<StickersGroup> groups;
    public StickerCollectionSource stickerSource;
    /**
     * Group name to restore once the groups arrive, set by onCreate only on a fresh start without
     * a new event; applyGroups consumes and clears it.
     */
    public String pendingGroupName;
    /**
     * Index into groups, which the click listeners also treat as the group id because row tags
     * hold adapter positions.
     */
    public int currentGroupPos = 1;
    /**
     * Last title alpha applied by MiniDrawerListener; an incoming value equal to it is ignored.
     */
    public float drawerProgress = 1f;
    /**
     * With factor 1.5 the curve is input cubed.
     */
    public final AccelerateInterpolator accelerateInterpolator = new AccelerateInterpolator(1.5f);
    public static final int ZERO = 0;
    public View stickerGroupBar;
    public View rootView;

    /**
     * Lifts stickerGroupBar to 4dp elevation once the content list is scrolled away from its top,
     * and back to 0 at the top, animating over 300ms.
     */
    public final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        // While an animation runs, translationZ has not yet reached its target, so this remembered
        // target stops every scroll event from restarting the same animation; -1 lets the first
        // target through.
        private int lastElevation = -1;

        @Override
        public void onScrolled(final RecyclerView recyclerView, int dx, int dy) {
            if (stickerGroupBar == null) return;

            int newElevation = recyclerView.computeVerticalScrollOffset() == 0 ? ZERO : UtilsCommon.dpToPx(4);

            if (stickerGroupBar.getTranslationZ() != newElevation && lastElevation != newElevation) {
                lastElevation = newElevation;
                stickerGroupBar.animate().translationZ(newElevation).setDuration(300).start();
            }
        }
    };

    /**
     * Handles a tap on a drawer row whose tag holds its position. Taps are dropped when the
     * fragment is dead or paused, or when the tag is no Integer, as after onViewRecycled clears
     * it.
     */
    public final View.OnClickListener groupClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (UtilsCommon.isDead(StickersFragment.this)
                    || isPaused
                    || v == null
                    || !(v.getTag() instanceof Integer)) {
                return;
            }
            int groupId = (int) v.getTag();
            selectGroup(groupId);

            StickersGroup group = getGroup(groupId);
            Context context = v.getContext();
            IStickerAnalyticsTracker tracker = AnalyticsHelper.getTracker(context);
            EventParams.Builder params = EventParams.builder();
            // The event logs the literal "null" when the position has no group.
            params.put("groupName", group != null ? group.groupName : "null");
            tracker.trackEvent(context, "stickers_group_selected", params.build());

            // The drawer closes after a pick only on phone portrait; on tablet or landscape
            // layouts it stays open.
            if (drawer != null
                    && !getResources().getBoolean(R.bool.stckr_is_tablet)
                    && !getResources().getBoolean(R.bool.landscape)
            ) {
                drawer.closeDrawer();
            }
        }
    };

    /**
     * Handles a tap on a row's lock or download icon: selects the group and, if it is not loaded
     * yet, asks the activity's dialog flow whether to buy or download it.
     */
    public final View.OnClickListener groupLoadListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (UtilsCommon.isDead(StickersFragment.this)
                    || isPaused
                    || v == null
                    || !(v.getTag() instanceof Integer)) {
                return;
            }
            int groupId = (int) v.getTag();
            selectGroup(groupId);

            StickersGroup group = getGroup(groupId);

            if (group == null) return;

            SticksCollection activity = (SticksCollection) getActivity();

            if (group != activity.mStickersGroup) {
                activity.mStickersGroup = group;
            }

            // Loaded groups need no dialog, though they were still selected above.
            if (group.isLoaded()) return;

            boolean isPaid = group.isPaid(activity.getApplicationContext());

            // The two branches differ only in the boolean telling the dialog whether the group is
            // paid.
            if (isPaid) {
                AskDialogFrag.showDialog(activity, true, null, activity.mAskListener);
            } else {
                AskDialogFrag.showDialog(activity, false, null, activity.mAskListener);
            }
        }
    };

    /**
     * Loader id 1005 is initialised in every onResume; initLoader reuses an existing loader, so a
     * finished result can be delivered again and applyGroups runs again.
     */
    public final LoaderManager.LoaderCallbacks<Cursor> cursorLoaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            return new StickerCollectionCursorLoader(StickersFragment.this.getContext(), stickerSource);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            try {
                // A null or closed cursor is ignored; any Throwable from parsing or applying is
                // printed and swallowed, leaving the previous groups in place.
                if (data == null || data.isClosed()) return;
                applyGroups(StickerCollectionSource.parseGroups(data));
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
        }
    };

    /**
     * Replaces the group list, resolves a pending name to its index, refreshes or creates the
     * adapter, scrolls the list near the selection and then selects it.
     */
    public final void applyGroups(ArrayList<StickersGroup> groups) {
        this.groups = groups;

        if (pendingGroupName != null) {
            StickersGroup prevGroup;
            // First matching name wins and null entries are skipped; with no match currentGroupPos
            // keeps its earlier value, such as the default 1.
            for (int i = 0, size = groups.size(); i < size; i++) {
                prevGroup = groups.get(i);
                if (prevGroup != null && pendingGroupName.equals(prevGroup.groupName)) {
                    currentGroupPos = i;
                    break;
                }
            }

            // Cleared even when no match is found, so later loads keep the user's current position
            // instead of resolving the name again.
            pendingGroupName = null;
        }

        if (groupRecyclerView != null) {
            // Later loads reuse the existing adapter; the first builds one with a Glide request
            // manager tied to this fragment.
            if (groupRecyclerView.getAdapter() instanceof GroupAdapter) {
                GroupAdapter adapter = (GroupAdapter) groupRecyclerView.getAdapter();
                adapter.groups = groups;
                adapter.selectedPosition = currentGroupPos;
                adapter.notifyDataSetChanged();
            } else {
                GroupAdapter adapter = new GroupAdapter(getContext(), groups, currentGroupPos,
                        Glide.with(this),
                        groupClickListener,
                        groupLoadListener
                );

                groupRecyclerView.setAdapter(adapter);
            }

            try {
                int pos;
                int iconSize = UtilsCommon.dpToPx(48);
                // spanCount is how many 48dp rows fit into the display height. For example, 1920px
                // at a density of 3 gives 1920 / 144 = 13.
                int spanCount = DisplayDimension.displayHeight / iconSize;
                // With 30 groups and spanCount 13, position 5 scrolls to 4 so one row shows above
                // the selection, while position 20 (not below 17) and position 0 scroll to
                // themselves.
                pos = currentGroupPos > 0 && currentGroupPos < groups.size() - spanCount
                        ? currentGroupPos - 1 : currentGroupPos;
                groupRecyclerView.scrollToPosition(pos);
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }

        // Runs even without a list view, so the top panel and the content pane still follow
        // currentGroupPos.
        selectGroup(currentGroupPos);
    }

    /**
     * Treats groupId as a list index and returns null when groups are not loaded yet or the index
     * is past the end.
     */
    public final StickersGroup getGroup(int groupId) {
        return groups != null && groups.size() > groupId ? groups.get(groupId) : null;
    }

    /**
     * Returns true only when it actually closed an open drawer; with StaticDrawer it always
     * returns false.
     */
    public final boolean closeDrawerIfOpen() {
        if (drawer != null && drawer.isDrawerOpen()) {
            drawer.closeDrawer();
            return true;
        }
        return false;
    }

    public final void closeDrawer() {
        if (drawer != null) {
            drawer.closeDrawer();
        }
    }

    /**
     * Also sets the activity's mStickersGroup, including to null when the position has no group.
     */
    public final void selectGroup(final int groupId) {
        currentGroupPos = groupId;

        if (groupRecyclerView != null && groupRecyclerView.getAdapter() instanceof GroupAdapter) {
            GroupAdapter adapter = (GroupAdapter) groupRecyclerView.getAdapter();
            adapter.selectedPosition = currentGroupPos;
            adapter.notifyDataSetChanged();
        }

        Bundle extras = new Bundle();
        StickersGroup group = getGroup(groupId);

        // Content kind stored as image_src_idx: 1 for the recent stub, 0 for any other group, -1
        // when there is no group; it decides whether the existing child fragment can be kept.
        int source = -1;

        if (group instanceof StickersGroup.RecentStub) {
            source = 1;
        } else if (group != null) {
            source = 0;
            // Only regular groups pass their name and title to the content fragment.
            extras.putString("sticks_group_name", group.groupName);
            extras.putString("sticks_group_title_id", group.title);
        }

        if (group != null) {
            Context context = getContext();
            TextView titleView = rootView.findViewById(R.id.top_panel_group_name);
            titleView.setText(group.getName(context));
            TextView buyView = rootView.findViewById(R.id.top_panel_group_action_buy);
            TextView downloadView = rootView.findViewById(R.id.top_panel_group_action_download);

            // Not loaded and paid shows Buy with its price; not loaded and free shows Download; a
            // loaded group hides both.
            boolean isPaid = !group.isLoaded() && group.isPaid(context);
            boolean isDownload = !isPaid && !group.isLoaded();
            buyView.setVisibility(isPaid ? View.VISIBLE : View.GONE);
            downloadView.setVisibility(isDownload ? View.VISIBLE : View.GONE);

            if (isPaid) {
                group.setPriceText(buyView);
            }
        }

        ((SticksCollection) getActivity()).mStickersGroup = group;

        final String tag = "StickerStripsFragment";
        extras.putInt("image_src_idx", source);

        FragmentManager fm = getChildFragmentManager();
        Fragment f = fm.findFragmentById(R.id.content_pane);

        ImageSourceFragment isf;

        // A child showing the same content kind is kept, and it reloads only when its image source
        // is local: it first receives the new extras as its saved state, then loads, and a scroll
        // to the top is posted to its list.
        if (f instanceof ImageSourceFragment
                && f.getArguments() != null
                && source == f.getArguments().getInt("image_src_idx", -1)
        ) {
            isf = (ImageSourceFragment) f;
            // reload local
            if (isf.imageSource.isLocal()) {
                isf.savedState = extras;
                isf.loadImages(false);
                isf.recyclerView.post(new ScrollToTopRunnable(isf));
            }
        } else {
            // Otherwise a new fragment replaces the pane; commit is asynchronous, so the new
            // fragment's views do not exist yet at this point.
            isf = new ImageSourceFragment();
            isf.setArguments(extras);
            FragmentTransaction fts = getChildFragmentManager().beginTransaction();
            fts.replace(R.id.content_pane, isf, tag);
            fts.commit();
        }

        isf.scrollListener = scrollListener;
        RecyclerView recyclerView = isf.recyclerView;
        // Removing before adding keeps a reused list from getting the listener twice.
        if (recyclerView != null && scrollListener != null) {
            recyclerView.removeOnScrollListener(scrollListener);
            recyclerView.addOnScrollListener(scrollListener);
        }

        // Stores the name that onCreate reads back into pendingGroupName on the next fresh start.
        if (group != null) {
            Context context = getActivity();
            String groupName = group.groupName;
            context.getSharedPreferences("user_data", Context.MODE_PRIVATE)
                    .edit().putString("KEY_LAST_STICKER_GROUP_NAME_NEW", groupName).apply();
        }
    }

    /**
     * Picks the starting group. Saved state restores the position directly. A newly active event
     * differing from the last stored one forces position 1. Otherwise the last group name, default
     * "popular", waits in pendingGroupName. The active event is then stored whenever it changed.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context context = getContext();
        stickerSource = new StickerCollectionSource(context);
        if (savedInstanceState != null) {
            // The key is written in onSaveInstanceState; if it were missing the position would be
            // 0.
            currentGroupPos = savedInstanceState.getInt("cur_group_pos");
        } else {
            String activeEvent = StickerCollectionSource.getActiveEventName();
            String lastEvent = null;
            if (context.getSharedPreferences("user_data", Context.MODE_PRIVATE) != null) {
                lastEvent = context.getSharedPreferences("user_data", Context.MODE_PRIVATE)
                        .getString("KEY_LAST_STICKER_EVENT", null);
            }
            // For example, active "x" and stored null selects position 1, while active equal to
            // stored restores the saved name.
            if (activeEvent != null && !TextUtils.equals(activeEvent, lastEvent)) {
                currentGroupPos = 1;
            } else {
                pendingGroupName = context.getSharedPreferences("user_data", Context.MODE_PRIVATE) != null
                        ? context.getSharedPreferences("user_data", Context.MODE_PRIVATE)
                        .getString("KEY_LAST_STICKER_GROUP_NAME_NEW", "popular")
                        : "popular";
            }
            if (!TextUtils.equals(activeEvent, lastEvent)) {
                context.getSharedPreferences("user_data", Context.MODE_PRIVATE)
                        .edit().putString("KEY_LAST_STICKER_EVENT", activeEvent).apply();
            }
        }
    }

    /**
     * A TwoPaneLayout under drawer_layout gets a MiniDrawer; any other layout gets the no-op
     * StaticDrawer. Either is initialised before its listener is set.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.stckr_stickers_fragment, container, false);

        final FragmentActivity activity = getActivity();
        View drawerLayout = rootView.findViewById(R.id.drawer_layout);
        drawer = drawerLayout instanceof TwoPaneLayout
                ? new MiniDrawer((TwoPaneLayout) drawerLayout) : new StaticDrawer();
        drawer.initDrawer();
        drawer.setDrawerListener(new GroupDrawerListener());

        groupRecyclerView = rootView.findViewById(R.id.drawer);
        groupRecyclerView.setLayoutManager(new LinearLayoutManager(activity));
        groupRecyclerView.addItemDecoration(new DividerItemDecoration());


        // Buying goes to the activity with a null argument, so which group is bought is left to
        // the activity.
        rootView.findViewById(R.id.top_panel_group_action_buy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (UtilsCommon.isDead(StickersFragment.this)) return;
                ((SticksCollection) getActivity()).buyStickerGroup(null);
            }
        });

        // Shows the same free-group dialog that groupLoadListener shows for an unpaid group.
        rootView.findViewById(R.id.top_panel_group_action_download).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (UtilsCommon.isDead(StickersFragment.this)) return;
                SticksCollection activity = (SticksCollection) getActivity();
                AskDialogFrag.showDialog(activity, false, null, activity.mAskListener);
            }
        });

        // May be null if the layout lacks the bar; the scroll listener checks for that.
        stickerGroupBar = rootView.findViewById(R.id.sticker_group_bar);
        return rootView;
    }

    @Override
    public final void onResume() {
        super.onResume();
        getLoaderManager().initLoader(1005, null, cursorLoaderCallbacks);
    }

    /**
     * The saved position wins over pendingGroupName lookup when the fragment is recreated.
     */
    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("cur_group_pos", currentGroupPos);
    }

    // Gives the mini drawer's slide listener access to this fragment.
    public class GroupDrawerListener implements NaviDrawer.DrawerListener {
        public StickersFragment getFragment() {
            return StickersFragment.this;
        }
    }

    /**
     * Drawer operations used by the fragment, so layouts with and without a sliding pane share one
     * code path.
     */
    public static abstract class NaviDrawer {
        public abstract void closeDrawer();

        public abstract void initDrawer();

        public abstract void setDrawerListener(DrawerListener listener);

        public abstract boolean isDrawerOpen();

        /**
         * Marker type with no methods; MiniDrawerListener casts it to GroupDrawerListener to reach
         * the fragment.
         */
        public interface DrawerListener {
        }
    }

    /**
     * Forwards drawer calls to the TwoPaneLayout; closeDrawer and initDrawer make the same call on
     * the pane.
     */
    public static class MiniDrawer extends NaviDrawer {
        public final TwoPaneLayout pane;

        public MiniDrawer(TwoPaneLayout pane) {
            this.pane = pane;
        }

        @Override
        public final void closeDrawer() {
            pane.a(true);
        }

        @Override
        public final void initDrawer() {
            pane.a(true);
        }

        @Override
        public final void setDrawerListener(DrawerListener listener) {
            // The fragment's listener is wrapped so the pane's callback can fade the group titles.
            pane.setDrawerListener(new MiniDrawerListener(listener));
        }

        @Override
        public final boolean isDrawerOpen() {
            return pane.c();
        }
    }

    /**
     * Drawer for layouts without a TwoPaneLayout: every action does nothing and the drawer never
     * reports itself open.
     */
    public static class StaticDrawer extends NaviDrawer {

        @Override
        public final void closeDrawer() {
        }

        @Override
        public final void initDrawer() {
        }

        @Override
        public final void setDrawerListener(final DrawerListener listener) {
        }

        @Override
        public final boolean isDrawerOpen() {
            return false;
        }
    }

    /**
     * Binds each StickersGroup to a drawer row. The owning fragment changes selectedPosition and
     * groups directly and then calls notifyDataSetChanged.
     */
    public static class GroupAdapter extends RecyclerView.Adapter {
        public final Context context;
        public final LayoutInflater inflater;
        public final RequestManager requestManager;
        public final View.OnClickListener itemClickListener;
        public final View.OnClickListener loadClickListener;

        public int selectedPosition = 0;
        public ArrayList<StickersGroup> groups;

        public GroupAdapter(Context context, ArrayList<StickersGroup> groups, int selected,
                             RequestManager requestManager,
                             View.OnClickListener clickListener, View.OnClickListener loadClickListener) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
            this.requestManager = requestManager;
            this.itemClickListener = clickListener;
            this.loadClickListener = loadClickListener;
            this.groups = groups;
            this.selectedPosition = selected;
        }

        @Override
        public final int getItemViewType(int position) {
            // The layout resource doubles as the single view type.
            return ViewHolder.layoutRes;
        }

        @Override
        public final void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            Context context = this.context;

            final ViewHolder itemHolder = (ViewHolder) holder;

            try {
                // Row and icon tags hold the position at bind time, which the click listeners read
                // as the group id.
                itemHolder.itemView.setTag(position);
                itemHolder.lockIcon.setTag(position);

                boolean selected = position == selectedPosition;
                if (itemHolder.itemView != null) {
                    itemHolder.itemView.setBackgroundResource(selected
                            ? R.color.stckr_stickers_navi_selected
                            : R.drawable.stckr_sticker_navi_bg);
                }
                if (itemHolder.titleView != null) {
                    itemHolder.titleView.setTextColor(selected
                            ? MaterialColors.getColor(itemHolder.titleView, R.attr.stckr_accent)
                            : itemHolder.titleView.getResources().getColor(R.color.stckr_stickers_navi_text));
                }

                StickersGroup group = groups.get(position);

                itemHolder.titleView.setText(group.getName(context));
                // Rebound rows start fully opaque, whatever alpha MiniDrawerListener gave earlier.
                ViewCompat.setAlpha(itemHolder.titleView, 1);

                // The icon shows only for groups not yet loaded: a lock when paid, a download
                // arrow when free.
                boolean locked = !group.isLoaded();
                boolean paid = group.isPaid(context);

                itemHolder.lockIcon.setVisibility(locked ? View.VISIBLE : View.GONE);

                if (locked) {
                    itemHolder.lockIcon.setImageResource(paid ? R.drawable.stckr_ic_lock : R.drawable.stckr_ic_download);
                }

                group.setIcon(context, requestManager, itemHolder.iconImage, position == selectedPosition);
                itemHolder.newBadge.setVisibility(group.isNew ? View.VISIBLE : View.GONE);

                itemHolder.itemView.setOnClickListener(itemClickListener);
                itemHolder.lockIcon.setOnClickListener(loadClickListener);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(inflater, parent);
        }

        @Override
        public final int getItemCount() {
            return groups == null ? 0 : groups.size();
        }

        /**
         * Clears tags, the icon image, the pending Glide request and the click listeners, so a
         * recycled row cannot deliver a stale position.
         */
        @Override
        public final void onViewRecycled(RecyclerView.ViewHolder holder) {
            ViewHolder itemHolder = (ViewHolder) holder;
            super.onViewRecycled(itemHolder);

            itemHolder.itemView.setTag(null);
            itemHolder.lockIcon.setTag(null);

            itemHolder.lockIcon.setImageDrawable(null);

            requestManager.clear(itemHolder.iconImage);

            itemHolder.recycle();
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder implements RecycledView {
        public static final int layoutRes = R.layout.stckr_stickers_navi_item;

        public final ImageView iconImage;
        public final TextView titleView;
        public final ImageView lockIcon;
        public final ImageView newBadge;

        public ViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater.inflate(layoutRes, parent, false));
            // Framework ids map to icon, title, lock or download icon, and new badge in that
            // order.
            this.iconImage = itemView.findViewById(android.R.id.icon1);
            this.titleView = itemView.findViewById(android.R.id.text1);
            this.lockIcon = itemView.findViewById(android.R.id.icon2);
            this.newBadge = itemView.findViewById(android.R.id.icon);
        }

        @Override
        public final void recycle() {
            itemView.setOnClickListener(null);
            lockIcon.setOnClickListener(null);
        }
    }
}
