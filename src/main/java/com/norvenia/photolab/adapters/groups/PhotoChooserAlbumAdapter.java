/*
 * Lists photo albums in the photo chooser, one item for each AlbumData, showing a cover, a title
 * and an image count. New album arrays arrive through the DataLoading contract. createDiffCallback
 * compares the current array with the new one. applyDiffResult swaps the array in, then either
 * dispatches the changes through GroupAdapterListUpdateCallback or refreshes from the old count
 * when no diff is given, and finally runs pendingCallback. Clicks go to the listener each holder
 * carries between bind and recycle.
 */
package com.norvenia.photolab.adapters.groups;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.informe.barbify.R;
import com.norvenia.photolab.adapters.OnItemClickListener;
import com.norvenia.photolab.diffutil.ArrayDiffUtil;
import com.norvenia.photolab.diffutil.AsyncDiffSetter;
import com.norvenia.photolab.diffutil.GroupAdapterListUpdateCallback;
import com.norvenia.photolab.loaders.DataLoading;
import com.norvenia.photolab.models.AlbumData;
import com.norvenia.photolab.utils.glide.GlideUtils;
import com.norvenia.photolab.utils.lifecycle.ActivityOrFragment;
import com.norvenia.stickers.adapters.RecycledView;
import com.norvenia.stickers.utils.UtilsCommon;

public class PhotoChooserAlbumAdapter extends GroupAdapter
        implements DataLoading<AlbumData[]> {

    public static final String TAG = UtilsCommon.makeLogTag("PhotoChooserAlbumAdapter");

    public final LayoutInflater inflater;
    public final Context context;
    public final RequestManager glide;

    public AlbumData[] albums;
    public final OnItemClickListener clickListener;
    /**
     * Drives the DataLoading calls below for this adapter and is scoped to the view lifecycle
     * owner of the host.
     */
    public final AsyncDiffSetter<AlbumData[]> diffSetter;
    public final GroupAdapterListUpdateCallback updateCallback;

    /**
     * Runs after every applied update and is not cleared afterwards, so it fires again on each
     * later update until it is replaced or set to null.
     */
    public Runnable pendingCallback;

    public PhotoChooserAlbumAdapter(ActivityOrFragment context, OnItemClickListener clickListener) {
        // requireContext is used, so the host must already have a context when the adapter is
        // built.
        this.context = context.requireContext();
        inflater = LayoutInflater.from(this.context);
        glide = context.getRequestManager();
        this.clickListener = clickListener;
        diffSetter = new AsyncDiffSetter<>(context.getViewLifecycleOwner(), this);
        updateCallback = new GroupAdapterListUpdateCallback(this);
    }

    @Override
    public final int getItemViewType(int position) {
        return R.layout.photo_chooser_album_item;
    }

    @Override
    public final int getItemCount() {
        return albums == null ? 0 : albums.length;
    }

    @Override
    public final String getAdapterName() {
        return TAG;
    }

    @Override
    public final boolean isItemSelectable(int position) {
        return position >= 0 && position < getItemCount();
    }

    @Override
    public final boolean canLoadMore() {
        // False only before the first array is applied; an empty array still counts as loaded.
        return albums != null;
    }

    @Override
    public final DiffUtil.Callback createDiffCallback(AlbumData[] newData) {
        return new ArrayDiffUtil<>(albums, newData);
    }

    @Override
    public final void applyDiffResult(AlbumData[] newData, DiffUtil.DiffResult result) {
        // Read before the swap so that an update without a diff can refresh from the old count.
        int prevCount = getItemCount();
        albums = newData;

        // A null result means no diff was computed, so the adapter refreshes from the old count
        // instead of dispatching fine-grained changes.
        if(result != null) {
            result.dispatchUpdatesTo(updateCallback);
        } else {
            refreshFromCount(prevCount);
        }

        Runnable pendingCallback = this.pendingCallback;
        if (pendingCallback != null) {
            pendingCallback.run();
        }
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        AlbumHolder aHolder = ((AlbumHolder) holder);
        AlbumData album = (AlbumData) getItem(position);

        // Falls back to the localized "all" title when the name is empty or equals the
        // MAGIC_ALL_NAME marker; an album named "Camera" keeps its own name.
        aHolder.title.setText(!TextUtils.isEmpty(album.albumName) && !"MAGIC_ALL_NAME".equals(album.albumName) ? album.albumName : context.getString(R.string.photo_chooser_all));
        // Google Photos albums hide the count. Other albums show it as a plain integer, so 42
        // becomes "42".
        if(album.isGooglePhotosAlbum) {
            aHolder.count.setVisibility(View.GONE);
        } else {
            aHolder.count.setVisibility(View.VISIBLE);
            aHolder.count.setText(Integer.toString(album.count));
        }
        // Without a cover URI, the icon is cleared instead of starting a Glide load.
        if (UtilsCommon.isEmptyUri(album.uri)) {
            aHolder.icon.setImageBitmap(null);
        } else {
            // Covers skip the disk cache, are center-cropped, and fall back to the corrupted-image
            // drawable on failure.
            glide.load(album.uri)
                    .dontAnimate()
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .error(R.drawable.stckr_ic_image_corrupted)
                    .centerCrop()
                    .addListener(new GlideUtils.AndroidResRequestListener())
                    .into(aHolder.icon);
        }
        aHolder.clickListener = this.clickListener;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View root = inflater.inflate(R.layout.photo_chooser_album_item, parent, false);
        return new AlbumHolder(root);
    }

    @Override
    public final void onViewRecycled(RecyclerView.ViewHolder holder) {
        AlbumHolder aHolder = ((AlbumHolder) holder);
        super.onViewRecycled(aHolder);
        // Cancels the cover load so a late result cannot appear in a reused holder.
        glide.clear(aHolder.icon);
        aHolder.clickListener = null;
    }

    public static class AlbumHolder extends RecyclerView.ViewHolder implements View.OnClickListener, RecycledView {
        public final ImageView icon;
        public final TextView title;
        public final TextView count;
        public OnItemClickListener clickListener;

        public AlbumHolder(View root) {
            super(root);
            icon = ((ImageView) root.findViewById(android.R.id.icon));
            title = ((TextView) root.findViewById(android.R.id.text1));
            count = ((TextView) root.findViewById(android.R.id.text2));
            root.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            OnItemClickListener clickListener = this.clickListener;
            if (clickListener != null) {
                clickListener.onItemClick(this, v);
            }
        }

        @Override
        public final void recycle() {
            clickListener = null;
        }
    }

    @Override
    public final Object getItem(int position) {
        // Returns null for any position outside 0 to getItemCount() - 1.
        return isItemSelectable(position) ? albums[position] : null;
    }
}
