/*
 * Builds one page of the photo chooser as a RecyclerView grid whose adapter, a
 * GroupRecyclerViewAdapter, chains several group adapters; the Type read from the arguments
 * decides which groups are added. onCreateView reads that type and builds the views, adding a
 * people strip on top for Face pages. onViewCreated, which needs the type and a
 * PhotoChooserPagerFragment parent, builds the adapters and subscribes them to the pager's view
 * model. Photo lists reach the grid through showMedia, which can also queue a one-shot
 * pendingAction. Taps are mapped to positions within one group by getLocalPosition and handed to
 * the pager, while the static helpers derive grid sizes from the display metrics.
 */
package com.norvenia.photolab.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.informe.barbify.R;
import com.norvenia.photolab.activities.ToolbarActivity;
import com.norvenia.photolab.adapters.GroupRecyclerViewAdapter;
import com.norvenia.photolab.adapters.MultiChoiceController;
import com.norvenia.photolab.adapters.OnItemClickListener;
import com.norvenia.photolab.adapters.groups.FaceStateAdapter;
import com.norvenia.photolab.adapters.groups.GroupAdapter;
import com.norvenia.photolab.adapters.groups.LayoutAdapter;
import com.norvenia.photolab.adapters.groups.PersonAdapter;
import com.norvenia.photolab.adapters.groups.PhotoChooserCameraItemAdapter;
import com.norvenia.photolab.adapters.groups.PhotoChooserExtGalleryItemAdapter;
import com.norvenia.photolab.adapters.groups.PhotoChooserImageAdapter;
import com.norvenia.photolab.adapters.groups.PhotoChooserPermissionItemAdapter;
import com.norvenia.photolab.adapters.groups.PhotoChooserRecentAdapter;
import com.norvenia.photolab.adapters.groups.RecentBaseAdapter;
import com.norvenia.photolab.adapters.viewholders.PhotoChooserViewHolder;
import com.norvenia.photolab.controls.PersonViewController;
import com.norvenia.photolab.controls.PhotoChooser;
import com.norvenia.photolab.controls.recycler.FullSpanGridLayoutManager;
import com.norvenia.photolab.controls.recycler.FullSpanProportionalGridSpacingItemDecoration;
import com.norvenia.photolab.livedata.MediaAlbumLiveData;
import com.norvenia.photolab.livedata.RecentLiveData;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.ImageUriPair;
import com.norvenia.photolab.models.MediaIds;
import com.norvenia.photolab.models.Person;
import com.norvenia.photolab.models.RecentData;
import com.norvenia.photolab.models.RemoteImageUri;
import com.norvenia.photolab.models.SizedImageUri;
import com.norvenia.photolab.utils.PermissionHelper;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.face.FaceFinderState;
import com.norvenia.photolab.viewmodel.PhotoChooserViewModel;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import unnamed.FaceSearchClickListener;
import unnamed.FragmentRunnable;
import unnamed.PhotoChooserItemClickListener;
import unnamed.PhotoChooserObserver;

/**
 * One page of the photo chooser: the gallery (or one album of it), the photos with faces and the
 * people found in them, or the recently used photos. A tap picks a photo through the pager.
 */
public class PhotoChooserImageFragment extends ToolbarFragment implements PhotoChooser {

    /**
     * Also passed as the name of every GroupRecyclerViewAdapter built in this class.
     */
    public static final String TAG = UtilsCommon.getTag("PhotoChooserImageFragment");

    /**
     * What a page shows.
     */
    public enum Type implements Parcelable {
        Album, Face, Recent;

        /**
         * Key under which newInstance stores the page type and onCreateView reads it back.
         */
        public static final String EXTRA = "photo_chooser_image_type";

        /**
         * ParcelCreator implements the raw Parcelable.Creator type, so assigning it to
         * Parcelable.Creator<Type> is an unchecked conversion.
         */
        @SuppressWarnings("unchecked")
        public static final Parcelable.Creator<Type> CREATOR = new ParcelCreator();

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Only the ordinal is written, and createFromParcel maps it back through values().
            dest.writeInt(ordinal());
        }

        static final class ParcelCreator implements Parcelable.Creator {
            ParcelCreator() {
            }

            @Override
            public Object createFromParcel(Parcel parcel) {
                // Decodes by ordinal, so reordering Type constants changes how existing parcels decode. An
                // out-of-range value throws ArrayIndexOutOfBoundsException.
                return PhotoChooserImageFragment.Type.values()[parcel.readInt()];
            }

            @Override
            public Object[] newArray(int i) {
                return new PhotoChooserImageFragment.Type[i];
            }
        }
    }

    /**
     * Read only on Album pages, where it is passed to the view model's getAlbum.
     */
    private static final String ARG_ALBUM = "album_name";
    /**
     * Read only on Face pages, where the same value goes to both getFaces and getFilteredPerson.
     */
    private static final String ARG_FACE_FILTER = "face_filter";
    /**
     * Used only when the view model holds no RecentLiveData yet; a stored one keeps the limit it
     * was created with.
     */
    private static final int RECENT_LIMIT = 100;

    /**
     * Null until onCreateView runs, so onViewCreated and every later type check rely on that
     * order.
     */
    public Type type;
    public RecyclerView recyclerView;
    /**
     * Built for every type in onViewCreated, but an Album page leaves it unattached until the
     * first showMedia call attaches it.
     */
    public GroupRecyclerViewAdapter groupAdapter;
    /**
     * Typed as GroupAdapter but always a PhotoChooserImageAdapter, which showMedia and
     * imageClickListener cast it to; null on Recent pages.
     */
    public GroupAdapter imageAdapter;
    /**
     * The permission row; null on Recent pages, which onResume checks before using it.
     */
    public LayoutAdapter layoutAdapter;
    /**
     * Created only on Face pages; onFaceStateUpdated dereferences it without a null check, so that
     * method is meant for Face pages only.
     */
    public FaceStateAdapter faceStateAdapter;
    /**
     * First group of the horizontal people strip, placed before the person icons.
     */
    public FaceStateAdapter facesListAdapter;
    public RecyclerView facesRecyclerView;
    public LinearLayoutManager facesLayoutManager;
    public PersonAdapter personsAdapter;
    public PersonViewController personViewController;
    /**
     * Height of the people strip: person_size plus 16 dp; for example, 180 px plus 48 px at a
     * density where 16 dp is 48 px gives 228 px.
     */
    public int personsPadding;
    /**
     * Null both before any choice and after the entry with ALL_PERSONS_ID is tapped.
     */
    public Person selectedPerson;
    public FaceFinderState.State faceFinderState;
    public PhotoChooserImageAdapter selectedAdapter;
    public LayoutAdapter selectionHeaderAdapter;
    /**
     * Only set on Album pages; onResume reloads it once the image permission shows up.
     */
    public MediaAlbumLiveData mediaLoader;
    /**
     * Only set on Recent pages; canSelectPhoto tests it for null, so the selection methods do
     * nothing on other pages.
     */
    public PhotoChooserRecentAdapter recentAdapter;
    /**
     * Photos with faces, shown while no person is selected.
     */
    public long[] faceIds;
    /**
     * Runs once, after the next list of photos is shown.
     */
    public Runnable pendingAction;

    /**
     * albumName and faceFilter are stored as given, even when null, and only the one matching the
     * type is ever read.
     */
    public static PhotoChooserImageFragment newInstance(Type type, String albumName, String faceFilter) {
        PhotoChooserImageFragment fragment = new PhotoChooserImageFragment();
        Bundle args = new Bundle();
        args.putParcelable(Type.EXTRA, type);
        args.putString(ARG_ALBUM, albumName);
        args.putString(ARG_FACE_FILTER, faceFilter);
        fragment.setArguments(args);
        return fragment;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    // Sizes of the photo grid, shared by the photo chooser screens.

    /**
     * Columns of the photo grid: four across the narrow side of the screen.
     */
    public static int getColumnCount(View view) {
        DisplayMetrics metrics = view.getResources().getDisplayMetrics();
        // A cell is a quarter of the shorter screen side; Math.max(1, cell) below keeps the
        // division valid when that side is under 4 px.
        int cell = Math.min(metrics.widthPixels, metrics.heightPixels) / 4;
        // Portrait 1080 x 2340: cell 1080 / 4 = 270, columns 1080 / 270 = 4. Landscape 2340 x
        // 1080: cell 270, columns 2340 / 270 = 8 after integer division, and never fewer than 4.
        return Math.max(4, metrics.widthPixels / Math.max(1, cell));
    }

    /**
     * Width of a grid cell, the divider included.
     */
    public static int getCellSize(View view) {
        // Integer division, so the remainder pixels are dropped: 1080 px over 4 columns gives 270.
        return view.getResources().getDisplayMetrics().widthPixels / getColumnCount(view);
    }

    /**
     * Side of a photo in the grid.
     */
    public static int getImageSize(View view) {
        Resources res = view.getResources();
        int columns = getColumnCount(view);
        int divider = res.getDimensionPixelSize(R.dimen.photo_chooser_image_grid_divider);
        // The dividers between columns are taken out first: with a 3 px divider and 4 columns on
        // 1080 px, (1080 - 9) / 4 = 267, three less than the 270 px cell.
        return (res.getDisplayMetrics().widthPixels - divider * (columns - 1)) / columns;
    }

    /**
     * Side of the small effect preview that overlays the grid: one cell.
     */
    public static int getPreviewSize(View view) {
        return getCellSize(view);
    }

    /**
     * The pager's height with its tabs and two rows of photos.
     */
    public static int getMinPagerHeight(View view) {
        // For example, 144 px of tabs plus two 270 px cells gives 684 px.
        return view.getResources().getDimensionPixelSize(R.dimen.photo_chooser_tabs_height) + 2 * getCellSize(view);
    }

    /**
     * Hands the recent photos at positions (of adapter) to the pager's client as the chosen
     * photos, and uploads them.
     */
    public static void onRecentPhotosChosen(ToolbarFragment fragment, RecentBaseAdapter adapter,
                                            ArrayList<Integer> positions, String navigationSource) {
        Fragment parent = fragment.getParentFragment();
        // Nothing happens unless the parent is a live PhotoChooserPagerFragment.
        if (!(parent instanceof PhotoChooserPagerFragment) || UtilsCommon.isDead(parent)) return;
        PhotoChooserPagerFragment pager = (PhotoChooserPagerFragment) parent;

        List<CropNRotateModel> models = new ArrayList<>(positions.size());
        for (int position : positions) {
            RecentData item = adapter.getItem(position);
            // Positions with no item are skipped rather than ending the whole choice.
            if (item == null) continue;
            Uri remote = Utils.parseUriOrNull(item.remoteUri);
            // A remote image is attached only when the item's remote URI parses to a non-null Uri;
            // the cache file is passed on as parseUriOrNull returns it.
            ImageUriPair pair = new ImageUriPair(
                    new SizedImageUri(Uri.parse(item.sourceUri), item.originalSize),
                    Utils.parseUriOrNull(item.cacheFile),
                    remote == null ? null : new RemoteImageUri(remote, item.uploadSize, null),
                    item.celebrity);
            models.add(new CropNRotateModel(pair));
        }
        // If no position produced a model, the pager's selection is left as it is and the client
        // is not called.
        if (models.isEmpty()) return;
        // The selection is reset before the client gets the models.
        pager.resetSelection(null);
        if (pager.client != null) {
            pager.client.onRecentChosen(models);
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * The position of holder's item within group, or NO_POSITION when it shows another group's.
     */
    public static int getLocalPosition(RecyclerView.ViewHolder holder, GroupRecyclerViewAdapter adapter, GroupAdapter group) {
        // The position is taken in the combined adapter, which may hold items of several groups
        // before this one.
        int position = holder.getBindingAdapterPosition();
        GroupRecyclerViewAdapter.PositionInfo info = position == RecyclerView.NO_POSITION || adapter == null
                ? null : adapter.getPositionInfo(position);
        // NO_POSITION comes back for an unbound holder, a null adapter, or an item of another
        // group, so callers check for it before using the result.
        return info != null && info.adapter == group ? info.localPosition : RecyclerView.NO_POSITION;
    }

    @Nullable
    public PhotoChooserPagerFragment getPagerFragment() {
        Fragment parent = getParentFragment();
        return parent instanceof PhotoChooserPagerFragment ? (PhotoChooserPagerFragment) parent : null;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Context context = requireContext();
        // onViewCreated relies on this field being set here before it runs.
        type = requireArguments().getParcelable(Type.EXTRA);

        FrameLayout root = new FrameLayout(context);
        recyclerView = new RecyclerView(context);
        // Lets rows draw into the list's padding instead of being clipped at its edge.
        recyclerView.setClipToPadding(false);
        root.addView(recyclerView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Face pages get a people strip of height personsPadding laid over the top of the grid; it
        // starts hidden and is handed to PersonViewController.
        if (type == Type.Face) {
            personsPadding = context.getResources().getDimensionPixelSize(R.dimen.person_size) + UtilsCommon.dpToPx(16);
            FrameLayout personsContainer = new FrameLayout(context);
            personsContainer.setVisibility(View.GONE);
            facesRecyclerView = new RecyclerView(context);
            personsContainer.addView(facesRecyclerView, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            root.addView(personsContainer, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, personsPadding, Gravity.TOP));
            personViewController = new PersonViewController(personsContainer);
        }
        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Context context = requireContext();
        Bundle args = requireArguments();
        // getPagerFragment can return null, but this method uses the result at once, so the page
        // must be hosted inside a PhotoChooserPagerFragment.
        PhotoChooserPagerFragment pager = getPagerFragment();
        PhotoChooserViewModel viewModel = pager.getViewModel();

        int columns = getColumnCount(recyclerView);
        int divider = getResources().getDimensionPixelSize(R.dimen.photo_chooser_image_grid_divider);
        recyclerView.setLayoutManager(new FullSpanGridLayoutManager(context, columns));
        // The same divider is used for the horizontal and the vertical spacing.
        recyclerView.addItemDecoration(new FullSpanProportionalGridSpacingItemDecoration(columns, divider, divider));

        // Groups appear in the order they are added: for Album the optional camera item, the
        // gallery item, the permission row and the photos; for Face the permission row, the face
        // state row and the photos; for Recent only the recent group.
        List<GroupAdapter> groups = new ArrayList<>();
        if (type == Type.Recent) {
            // savedInstanceState goes to the recent adapter alone; the other page types do not
            // pass it to any adapter.
            recentAdapter = new PhotoChooserRecentAdapter(this, savedInstanceState, recentClickListener, multiChoiceListener);
            groups.add(recentAdapter);
            groupAdapter = new GroupRecyclerViewAdapter(TAG, groups);
            recyclerView.setAdapter(groupAdapter);
            RecentLiveData recent = viewModel.getRecent();
            // The RecentLiveData is kept in the view model, so a recreated view reuses it instead
            // of creating a new one.
            if (recent == null) {
                recent = new RecentLiveData(viewModel.getApplication(), RECENT_LIMIT, null);
                viewModel.setRecent(recent);
            }
            // Bound to the view's lifecycle, so updates stop when the view is destroyed, even if
            // the fragment lives on.
            recent.observe(getViewLifecycleOwner(), data -> recentAdapter.mDiffSetter.submit(data));
            return;
        }

        // Both values are read from the activity and used only by the camera and gallery items.
        Integer buttonColor = ToolbarActivity.getButtonColor(getActivity());
        Integer buttonContent = ToolbarActivity.getButtonContent(getActivity());
        if (type == Type.Album) {
            // The last listener argument is 0 for the camera item and 1 for the gallery item.
            if (pager.showCameraButton) {
                groups.add(new PhotoChooserCameraItemAdapter(this, buttonColor, buttonContent,
                        new PhotoChooserItemClickListener(this, pager, 0)));
            }
            groups.add(new PhotoChooserExtGalleryItemAdapter(this, buttonColor, buttonContent,
                    new PhotoChooserItemClickListener(this, pager, 1)));
        }
        layoutAdapter = new PhotoChooserPermissionItemAdapter(this, permissionClickListener);
        // The row is visible only while the image permission is missing; onResume hides it once
        // the permission is granted.
        layoutAdapter.setVisible(!PermissionHelper.Companion.hasImagePermission(context));
        groups.add(layoutAdapter);
        if (type == Type.Face) {
            // This grid row is built with false, the strip's facesListAdapter with true, and the
            // two use different FaceSearchClickListener arguments.
            faceStateAdapter = new FaceStateAdapter(new FaceSearchClickListener(this, 1), this, false);
            groups.add(faceStateAdapter);
        }
        PhotoChooserImageAdapter images = new PhotoChooserImageAdapter(this, columns, imageClickListener);
        images.pendingCallback = new FragmentRunnable(this, 0);
        imageAdapter = images;
        groups.add(imageAdapter);
        groupAdapter = new GroupRecyclerViewAdapter(TAG, groups);

        // The album loader comes from the view model and is observed per view lifecycle;
        // groupAdapter is left unattached here, since showMedia attaches it.
        if (type == Type.Album) {
            mediaLoader = viewModel.getAlbum(args.getString(ARG_ALBUM));
            mediaLoader.observe(getViewLifecycleOwner(), new PhotoChooserObserver(this, 1));
            return;
        }

        // The faces page: the people found, and the photos of the selected one.
        recyclerView.setAdapter(groupAdapter);
        String faceFilter = args.getString(ARG_FACE_FILTER);
        facesListAdapter = new FaceStateAdapter(new FaceSearchClickListener(this, 0), this, true);
        personsAdapter = new PersonAdapter(context, getViewLifecycleOwner(), personClickListener);
        List<GroupAdapter> personGroups = new ArrayList<>();
        personGroups.add(facesListAdapter);
        personGroups.add(personsAdapter);
        // The people strip scrolls sideways, separate from the main grid.
        facesLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        facesRecyclerView.setLayoutManager(facesLayoutManager);
        facesRecyclerView.setAdapter(new GroupRecyclerViewAdapter(TAG, personGroups));

        FaceFinderState.Companion.getSharedInstance().getLiveStateView()
                .observe(getViewLifecycleOwner(), new PhotoChooserObserver(this, 0));
        PhotoChooserObserver facesObserver = new PhotoChooserObserver(this, 2);
        // faceIds is stored before the observer runs, so the "all" person entry can show the
        // newest face list again later.
        viewModel.getFaces(faceFilter).observe(getViewLifecycleOwner(), ids -> {
            faceIds = MediaIds.getArray(ids);
            facesObserver.onChanged(ids);
        });
        viewModel.getFilteredPerson(faceFilter).observe(getViewLifecycleOwner(), new PhotoChooserObserver(this, 3));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rechecked only while the row is showing: once the permission has been granted, the row
        // is hidden and an Album page reloads its media, while a Face page only hides the row.
        if (layoutAdapter != null && layoutAdapter.visible && PermissionHelper.Companion.hasImagePermission(requireContext())) {
            layoutAdapter.setVisible(false);
            if (mediaLoader != null) {
                mediaLoader.reload();
            }
        }
    }

    /**
     * Runs the action left for the list just shown.
     */
    public void runPendingAction() {
        // The field is cleared before the action runs, so an action that calls showMedia can queue
        // a new one without it being wiped; a dead fragment drops the action.
        Runnable action = pendingAction;
        pendingAction = null;
        if (action != null && !UtilsCommon.isDead(this)) {
            action.run();
        }
    }

    /**
     * Shows the photos with these media ids.
     */
    public void showMedia(long[] ids, boolean scrollToTop) {
        // Every call replaces any queued action, and false clears one left by an earlier call.
        pendingAction = scrollToTop ? this::scrollToTop : null;
        ((PhotoChooserImageAdapter) imageAdapter).diffSetter.submit(ids);
        // Set only when it differs, so later lists do not swap the adapter again and lose the
        // views already laid out.
        if (recyclerView.getAdapter() != groupAdapter) {
            recyclerView.setAdapter(groupAdapter);
        }
    }

    /**
     * The face finder's progress row may have appeared above the photos: a list still at its top
     * shows it.
     */
    public void onFaceStateUpdated() {
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        // Jumps to the top only when the first visible item is at position 0 or 1, so a user who
        // has scrolled further down is not moved.
        if (faceStateAdapter.visible && layoutManager instanceof LinearLayoutManager
                && ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition() <= 1) {
            recyclerView.scrollToPosition(0);
        }
    }

    public final OnItemClickListener imageClickListener = new OnItemClickListener() {
        @Override
        public void onItemClick(RecyclerView.ViewHolder holder, View view) {
            PhotoChooserPagerFragment pager = getPagerFragment();
            if (UtilsCommon.isDead(PhotoChooserImageFragment.this) || pager == null) return;
            int position = getLocalPosition(holder, groupAdapter, imageAdapter);
            // Taps on unbound holders, on other groups' items or on items that cannot be selected
            // are ignored.
            if (position == RecyclerView.NO_POSITION || !imageAdapter.isItemSelectable(position)) {
                return;
            }
            PhotoChooserImageAdapter adapter = (PhotoChooserImageAdapter) imageAdapter;
            Uri uri = adapter.getItemUri(adapter.getItem(position));
            // One photo is picked, with the tapped thumbnail view and its position within the
            // photos group.
            pager.onGalleryPhotosPicked(Collections.singletonList(uri),
                    ((PhotoChooserViewHolder) holder).icon, position);
        }
    };

    public final OnItemClickListener permissionClickListener = new OnItemClickListener() {
        @Override
        public void onItemClick(RecyclerView.ViewHolder holder, View view) {
            PhotoChooserPagerFragment pager = getPagerFragment();
            if (UtilsCommon.isDead(PhotoChooserImageFragment.this) || pager == null) return;
            // The first argument is true, and the permission asked for is the storage permission.
            pager.requestPermissions(true, PermissionHelper.Companion.getStoragePermission());
        }
    };

    public final OnItemClickListener recentClickListener = new OnItemClickListener() {
        @Override
        public void onItemClick(RecyclerView.ViewHolder holder, View view) {
            PhotoChooserPagerFragment pager = getPagerFragment();
            if (UtilsCommon.isDead(PhotoChooserImageFragment.this) || pager == null) return;
            int position = getLocalPosition(holder, groupAdapter, recentAdapter);
            RecentData item = recentAdapter.getItem(position);
            if (item == null || !recentAdapter.isItemSelectable(position)) return;
            // "recent" is passed as the navigation source, along with the item's stored URIs and
            // sizes.
            pager.onRecentPhotoSelected(item.sourceUri, item.originalSize, item.cacheFile, item.remoteUri,
                    item.uploadSize, "recent", ((PhotoChooserViewHolder) holder).icon, position, item.celebrity);
        }
    };

    public final MultiChoiceController.OnMultiChoiceListener multiChoiceListener = new MultiChoiceController.OnMultiChoiceListener() {
        @Override
        public void onSelectionStarted() {
            PhotoChooserPagerFragment pager = getPagerFragment();
            if (!UtilsCommon.isDead(PhotoChooserImageFragment.this) && pager != null) {
                // Tells the pager which page now holds a selection.
                pager.onFragmentSelected(PhotoChooserImageFragment.this);
            }
        }

        @Override
        public void onSelectionEnded() {
            PhotoChooserPagerFragment pager = getPagerFragment();
            if (!UtilsCommon.isDead(PhotoChooserImageFragment.this) && pager != null) {
                // Passes this class so the pager can tell which kind of page ended its selection.
                pager.resetSelection(PhotoChooserImageFragment.class);
            }
        }

        @Override
        public void onSelectionCountChanged(int count) {
            PhotoChooserPagerFragment pager = getPagerFragment();
            if (!UtilsCommon.isDead(PhotoChooserImageFragment.this) && pager != null) {
                pager.updateActionModeTitle(count);
            }
        }

        @Override
        public void onSelectionBlocked() {
        }
    };

    /**
     * A person icon selects that person, whose photos the page then shows; the "all" entry
     * shows every photo with a face again.
     */
    public final OnItemClickListener.OnItemLongClickListener personClickListener = new OnItemClickListener.OnItemLongClickListener() {
        @Override
        public void onItemClick(RecyclerView.ViewHolder holder, View view) {
            // A plain tap is handled like a long press, and its result is dropped.
            onItemLongClick(holder, view);
        }

        @Override
        public boolean onItemLongClick(RecyclerView.ViewHolder holder, View view) {
            if (UtilsCommon.isDead(PhotoChooserImageFragment.this)) return false;
            // The position is looked up against the people strip's adapter, not the main grid's.
            int position = getLocalPosition(holder,
                    (GroupRecyclerViewAdapter) facesRecyclerView.getAdapter(), personsAdapter);
            Person person = personsAdapter.getItem(position);
            if (person == null || !personsAdapter.isItemSelectable(position)) return false;
            boolean all = person.previewId == Person.ALL_PERSONS_ID;
            selectedPerson = all ? null : person;
            // The whole strip is redrawn so the previous icon loses its selected look.
            personsAdapter.setSelectedPreviewId(all ? null : person.previewId);
            personsAdapter.notifyDataSetChanged();
            // Always scrolls the photos back to the top after the list changes.
            showMedia(all ? faceIds : person.getList(), true);
            return true;
        }
    };

    //////////////////////////////////////////////////////////////////////////////////////////////
    // PhotoChooser

    @Override
    public void openCamera() {
        PhotoChooserPagerFragment pager = getPagerFragment();
        // Here it only asks the pager for recent photos, and does nothing when the page is not
        // hosted by a pager.
        if (pager != null) {
            pager.requestRecentPhotos();
        }
    }

    @Override
    public void openGallery() {
        // Only with a recent selection; the chosen photos are then reported with the source
        // "gallery".
        if (canSelectPhoto()) {
            onPhotoPicked("gallery");
        }
    }

    @Override
    public void onPhotoPicked(String navigationSource) {
        if (canSelectPhoto()) {
            // The positions are copied into a new list before notifySelectedItems runs, so the
            // list passed on is not the controller's own collection.
            ArrayList<Integer> positions = new ArrayList<>(recentAdapter.mMultiChoiceController.selectedPositions);
            recentAdapter.mMultiChoiceController.notifySelectedItems(recyclerView);
            onRecentPhotosChosen(this, recentAdapter, positions, navigationSource);
        }
    }

    @Override
    public boolean canSelectPhoto() {
        // True only on a Recent page with at least one photo selected.
        return recentAdapter != null && !recentAdapter.mMultiChoiceController.selectedPositions.isEmpty();
    }

    @Override
    public void scrollToTop() {
        // Null before the view is created, when the call does nothing.
        if (recyclerView != null) {
            recyclerView.scrollToPosition(0);
        }
    }
}
