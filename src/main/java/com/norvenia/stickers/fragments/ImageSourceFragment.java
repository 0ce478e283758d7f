/*
 * Shows a grid of images from one image source, loaded as a cursor through a loader, and lets the
 * hosting activity pick or capture images. The source is looked up by index from the application's
 * provider or a default one, the column count comes from screen width, and each loader cursor is
 * swapped into the adapter. A tap is handled only if it lands on the item recorded at touch-down
 * and that item has finished drawing. After a toggle, a change notification on a shared URI makes
 * each fragment with a registered observer redraw its grid.
 */
package com.norvenia.stickers.fragments;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.norvenia.stickers.R;
import com.norvenia.stickers.adapters.RecycledView;
import com.norvenia.stickers.data.ImageSource;
import com.norvenia.stickers.data.RecentStickerImpl;
import com.norvenia.stickers.data.StickerImpl;
import com.norvenia.stickers.loaders.ImagesCursorLoader;
import com.norvenia.stickers.models.CursorRecyclerViewAdapter;
import com.norvenia.stickers.models.ImageSelector;
import com.norvenia.stickers.models.Layout;
import com.norvenia.stickers.utils.DisplayDimension;
import com.norvenia.stickers.utils.TileDrawable;
import com.norvenia.stickers.utils.UriHelper;
import com.norvenia.stickers.utils.Utils;
import com.norvenia.stickers.utils.UtilsCommon;

@SuppressWarnings({"deprecation", "unchecked"})
public class ImageSourceFragment extends ToolbarFragment implements LoaderManager.LoaderCallbacks {
    // Shared change channel: a notifyChange on this URI reaches every fragment whose observer was
    // registered in onCreate, so their selection frames are redrawn.
    public static final Uri innerImageSelectedUri = Utils.contentUri("inner_image_selected");

    public ImageSource imageSource;
    public RecyclerView recyclerView;
    public View emptyView;
    public ImageAdapter adapter;
    // Adapter position under the last ACTION_DOWN; a click is handled only when the clicked item's
    // tag equals this value.
    public int selectedPosition = RecyclerView.NO_POSITION;
    // Fragment arguments, or the restored state if any, set in onCreateView before the first
    // loadImages call, merged into loader args and written back in onSaveInstanceState.
    public Bundle savedState;
    public ContentObserver contentObserver;

    // Attached only in onCreateView, so it must be assigned before the view is created to take
    // effect.
    public RecyclerView.OnScrollListener scrollListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Main-looper handler so onChange runs on the UI thread, where notifyDataSetChanged may be
        // called.
        Handler handler = new Handler(Looper.getMainLooper());
        contentObserver = new ContentObserver(handler) {
            @Override
            public void onChange(boolean selfChange) {
                super.onChange(selfChange);
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        };
        // notifyForDescendants is false, so only changes to this exact URI trigger the observer.
        getActivity().getContentResolver().registerContentObserver(innerImageSelectedUri, false, contentObserver);
    }

    // Loader args are the fragment arguments overlaid with savedState, so saved keys win. With
    // reload true, initLoader reuses an existing loader 1008 and its cursor; with false,
    // restartLoader drops old data and loads with the new args.
    public void loadImages(boolean reload) {
        final Bundle args = new Bundle(getArguments());
        args.putAll(savedState);

        if (reload) {
            getLoaderManager().initLoader(1008, args, this);
        } else {
            getLoaderManager().restartLoader(1008, args, this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.stckr_fragment_image_source, container, false);

        final Bundle args = getArguments();
        // Restored state takes precedence over the original arguments.
        savedState = savedInstanceState != null ? savedInstanceState : args;

        final FragmentActivity activity = getActivity();
        final Application application = activity.getApplication();
        // An application implementing ImageSourceProvider supplies its own sources; otherwise the
        // default provider is used.
        imageSource = (application instanceof ImageSource.ImageSourceProvider ? (ImageSource.ImageSourceProvider) application : ImageSource.PROVIDER).get(args.getInt("image_src_idx"));

        adapter = new ImageAdapter(activity, imageSource, Glide.with(this), itemClickListener);
        emptyView = view.findViewById(R.id.empty_root);
        recyclerView = view.findViewById(android.R.id.list);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        Resources res = activity.getResources();
        boolean isTablet = res.getBoolean(R.bool.stckr_is_tablet);
        boolean isSticker = imageSource instanceof StickerImpl || imageSource instanceof RecentStickerImpl;
        // Cell size in dp: tablets use 120 for stickers and 136 for other sources, phones 88 for
        // all.
        float sizeDp = isTablet ? (isSticker ? 120 : 136) : 88;

        float cellSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, sizeDp, res.getDisplayMetrics());
        int spanCount;
        int width = res.getBoolean(R.bool.landscape) ? DisplayDimension.landscapeWidth : DisplayDimension.portraitWidth;
        if (isSticker) {
            // Sticker grids share the screen with the drawer, so its width is taken off before
            // columns are counted.
            width -= res.getDimensionPixelOffset(isTablet ? R.dimen.stckr_two_pane_drawer_width_open : R.dimen.stckr_two_pane_drawer_width_mini);
        }
        // Example: width 1080 px at density 3 gives a cell of 88 dp = 264 px, and floor(1080 /
        // 264) = 4 columns.
        spanCount = (int) Math.floor(width / cellSize);

        GridLayoutManager lm = new GridLayoutManager(activity, spanCount);
        recyclerView.setLayoutManager(lm);

        recyclerView.setAdapter(adapter);

        // remembers the touched item so that a click is only handled for that same item
        recyclerView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                // Only records the touched position; returning false never consumes the event, so
                // scrolling and clicks go on as usual.
                if (rv != null && e != null) {
                    if (e.getAction() == MotionEvent.ACTION_DOWN) {
                        View viewUnderChild = rv.findChildViewUnder(e.getX(), e.getY());
                        selectedPosition = rv.getChildAdapterPosition(viewUnderChild);
                    }
                }
                return false;
            }

            @Override
            public void onTouchEvent(RecyclerView rv, MotionEvent e) {
                // do nothing
            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
                // do nothing
            }
        });

        if (scrollListener != null) {
            recyclerView.addOnScrollListener(scrollListener);
        }

        // Passes true so initLoader reattaches a recreated view to the loader that already exists.
        loadImages(true);

        return view;
    }

    public final View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // Clicks are ignored while paused or once the fragment is no longer usable.
            if (isPaused || UtilsCommon.isFragmentDead(ImageSourceFragment.this)) {
                return;
            }

            FragmentActivity activity = getActivity();
            if (!(activity instanceof ImageSelector)) {
                return;
            }
            ImageSelector selector = (ImageSelector) activity;

            // The camera tile carries the capture-action tag; capture starts only if the
            // selector's image limit has not been reached.
            if (ImageSelector.IMAGE_CAPTURE_ACTION.equals(view.getTag())) {
                if (!selector.maxImageStickers()) {
                    selector.onCaptureImage();
                }
            } else if (view.getTag() instanceof Integer) {
                // Tags hold the position only after the thumbnail was drawn; NO_POSITION means the
                // item is unloaded or failed, and the position must also match touch-down.
                int position = (int) view.getTag();
                if (position != RecyclerView.NO_POSITION
                        && selectedPosition == position) {
                    Cursor cursor = (Cursor) adapter.getItem(position);
                    Uri uri = imageSource.getUri(cursor);

                    // The toggle is redrawn at once here; other fragments are notified only if the
                    // source accepts the uri in its new selected state.
                    selector.toggleImageUri(uri);
                    adapter.notifyDataSetChanged();
                    if (imageSource.canSelect(getContext(), uri, selector.isSelectedImage(uri))) {
                        activity.getContentResolver().notifyChange(innerImageSelectedUri, null);
                    }
                }
            }
        }
    };

    public static class ImageAdapter extends CursorRecyclerViewAdapter {
        public final View.OnClickListener clickListener;
        public final RequestManager requestManager;
        public final ImageSource imageSource;
        public final LayoutInflater inflater;
        /**
         * Pixel size passed to Glide's override so thumbnails are decoded small.
         */
        public final int thumbnailHeight;

        public ImageAdapter(FragmentActivity context, ImageSource imageSource, RequestManager rm, View.OnClickListener clickListener) {
            super(context, null);
            inflater = LayoutInflater.from(context);
            this.imageSource = imageSource;
            this.requestManager = rm;
            this.clickListener = clickListener;
            thumbnailHeight = context.getResources().getDimensionPixelSize(R.dimen.stckr_thumbnail_height);
        }

        @Override
        public int getItemViewType(int position) {
            // One view type for all rows, using the layout id as its key.
            return ViewHolder.layoutId;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final Cursor cursor) {
            final ViewHolder viewHolder = (ViewHolder) holder;

            final View root = viewHolder.itemView;
            final int mPosition = cursor.getPosition();
            // Reset to NO_POSITION so a reused view ignores clicks until this bind's image is
            // shown.
            root.setTag(RecyclerView.NO_POSITION);

            final ImageView thumbnail = viewHolder.thumbnail;
            // Binding stops here if there is no thumbnail view or the context is not an
            // ImageSelector; the item then keeps the NO_POSITION tag.
            if (thumbnail == null || !(mContext instanceof ImageSelector)) return;
            ImageSelector imageSelector = (ImageSelector) mContext;

            // Clears any background left from an earlier bind of this recycled view.
            root.setBackgroundResource(0);

            Uri uri = imageSource.getUri(cursor);

            // The capture entry shows a centered camera icon with the plain frame.
            if (ImageSelector.IMAGE_CAPTURE_ACTION.equals(uri)) {

                if (root instanceof FrameLayout) {
                    FrameLayout fl = (FrameLayout) root;
                    fl.setForeground(ContextCompat.getDrawable(root.getContext(), R.drawable.stckr_frame_photo_selector));
                }

                thumbnail.setScaleType(ImageView.ScaleType.CENTER);
                thumbnail.setImageResource(R.drawable.stckr_ic_camera);

                root.setTag(ImageSelector.IMAGE_CAPTURE_ACTION);
            } else {
                thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
                boolean selected = imageSelector.isSelectedImage(uri);

                // The checked frame is drawn as the foreground over the thumbnail when the uri is
                // selected.
                if (root instanceof FrameLayout) {
                    FrameLayout fl = (FrameLayout) root;
                    fl.setForeground(ContextCompat.getDrawable(root.getContext(), selected ? R.drawable.stckr_frame_photo_checked_selector : R.drawable.stckr_frame_photo_selector));
                }

                // Pattern and color uris are drawn locally right away; the tag is set only on
                // success, so an exception leaves the item unclickable.
                if (UriHelper.isPatternUri(uri) || UriHelper.isColorUri(uri)) {
                    try {
                        Drawable d = TileDrawable.createSizedDrawable(inflater.getContext(), uri, Layout.FACEBOOK);
                        thumbnail.setImageDrawable(d);
                        root.setTag(mPosition);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else if (UriHelper.isStickerUri(uri)) {
                    try {
                        // Sticker uris are shown through their resolved preview uri; a resolve
                        // failure leaves the item unclickable.
                        Uri preivewUri = UriHelper.resolvePreviewUri(mContext, uri);
                        requestManager.load(preivewUri).into(thumbnail);
                        root.setTag(mPosition);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else {
                    if (uri != null) {
                        // Other images load through Glide at the thumbnail size with an error
                        // drawable; the tag is set only in onResourceReady, so failed loads stay
                        // unclickable.
                        requestManager
                                .load(uri)
                                .override(thumbnailHeight)
                                .error(R.drawable.stckr_ic_image_corrupted)
                                .centerCrop()
                                .addListener(new RequestListener(){
                                    @Override
                                    public boolean onLoadFailed(GlideException e, Object model, Target target, boolean isFirstResource) {
                                        // Returning true keeps Glide from applying the error
                                        // drawable to a dead view; false lets it show centered
                                        // rather than cropped.
                                        if (UtilsCommon.isViewDead(thumbnail)) {
                                            return true;
                                        }
                                        thumbnail.setScaleType(ImageView.ScaleType.CENTER);
                                        return false;
                                    }

                                    @Override
                                    public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                                        if (UtilsCommon.isViewDead(root)) {
                                            return true;
                                        }
                                        root.setTag(mPosition);
                                        return false;
                                    }
                                }).into(thumbnail);
                    } else {
                        // A null uri clears any bitmap left from a previous bind.
                        thumbnail.setImageBitmap(null);
                    }

                }
            }
            // Set on every bind and removed again in ViewHolder.recycle.
            viewHolder.itemView.setOnClickListener(clickListener);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(inflater,parent);
        }

        @Override
        public void onViewRecycled(RecyclerView.ViewHolder holder) {
            ViewHolder vh = (ViewHolder) holder;
            super.onViewRecycled(vh);
            ImageView thumbnail = vh.thumbnail;
            // Cancels any pending Glide load so a late result cannot land in the reused view.
            requestManager.clear(thumbnail);
            vh.thumbnail.setBackground(null);
            // Clears the position or capture tag so a recycled view carries no stale click target.
            vh.itemView.setTag(null);
            vh.recycle();
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder implements RecycledView {

        public final static int layoutId = R.layout.stckr_grid_photo_item;

        public final ImageView thumbnail;

        public ViewHolder(LayoutInflater inflater, ViewGroup parent){
            super(inflater.inflate(layoutId, parent, false));
            thumbnail = itemView.findViewById(android.R.id.icon);
        }

        @Override
        public void recycle() {
            itemView.setOnClickListener(null);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Loads the current source with the merged args built in loadImages.
        return new ImagesCursorLoader(getContext(), imageSource, args);
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        Cursor cursor = (Cursor) data;
        try {
            if (emptyView != null) {
                // Treated as empty when the cursor is null, closed or has no rows.
                boolean empty = cursor == null
                        || cursor.isClosed()
                        || cursor.getCount() == 0;

                emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
                if (empty) {
                    TextView text = emptyView.findViewById(android.R.id.text1);

                    text.setText(imageSource.getEmptyTextRes());
                    ImageView icon = emptyView.findViewById(android.R.id.icon);
                    // The icon image comes from the source's background-color resource.
                    icon.setImageResource(imageSource.getBackgroundColorRes());
                }
            }
            if (adapter != null) {
                // Hands the new cursor to the adapter after the empty view is updated.
                adapter.swapCursor(cursor);
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
        try {
            if (loader != null && (loader.getId() == 1008 || adapter != null)) {
                // Drops the adapter's cursor, since the loader is about to release its data.
                adapter.swapCursor(null);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (savedState != null) {
            // Re-saves the merged state so a recreated fragment rebuilds the same loader args.
            outState.putAll(savedState);
        }
    }

    @Override
    public void onDetach() {
        // Unregistered here so the shared URI stops driving this fragment's adapter after detach.
        if (contentObserver != null) {
            Context applicationContext = getActivity();
            if (applicationContext != null) {
                applicationContext.getContentResolver().unregisterContentObserver(contentObserver);
            }
        }
        super.onDetach();
    }
}
