/*
 * Shows at most one full-width feed banner for a link model. The banner is a still image, or a
 * video when the preview URL ends in mp4, played through a player tied to the view lifecycle. The
 * banner's height follows the screen width and the link's aspect ratio. Only one player is kept in
 * a field, and both binding and recycling destroy the current one first. A tap opens the link
 * through the owning feed fragment unless that fragment is gone or blocked from starting another
 * activity.
 */
package com.norvenia.photolab.adapters.groups;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;

import androidx.lifecycle.LifecycleOwner;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.informe.barbify.R;
import com.norvenia.photolab.activities.ToolbarActivity;
import com.norvenia.photolab.fragments.FeedFragment;
import com.norvenia.photolab.fragments.ToolbarFragment;
import com.norvenia.photolab.fragments.CallbackDispatcher;
import com.norvenia.photolab.models.LinkModel;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.lifecycle.ActivityOrFragment;
import com.norvenia.photolab.utils.video.VideoPlayerManager;
import com.norvenia.photolab.utils.video.VideoProxy;
import com.norvenia.stickers.utils.FileExtension;
import com.norvenia.stickers.utils.GlideUtils;
import com.norvenia.stickers.utils.UtilsCommon;

public class FeedTopBannerAdapter extends SingleGroupAdapter<FeedTopBannerAdapter.ItemHolder>
        implements View.OnClickListener {

    public static final String TAG = UtilsCommon.getTag("FeedTopBannerAdapter");

    public final LayoutInflater inflater;
    public final Context context;
    public final RequestManager glide;
    public final LifecycleOwner lifecycleOwner;
    public final OnBannerClickListener clickListener;

    /**
     * The banner row appears only when linkVisible is true and link is non-null.
     */
    public boolean linkVisible;
    public LinkModel link;
    /**
     * The single active player for the bound banner, or null when the banner is an image or is not
     * bound.
     */
    public VideoPlayerManager videoPlayer;

    public FeedTopBannerAdapter(ActivityOrFragment fragment, CallbackDispatcher onItemClickListener) {
        this.glide = fragment.getRequestManager();
        this.context = fragment.requireContext();
        this.lifecycleOwner = fragment.getViewLifecycleOwner();
        this.clickListener = onItemClickListener;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public final int getItemCount() {
        return link != null && linkVisible ? 1 : 0;
    }

    @Override
    public final int getItemViewType(int position) {
        return R.layout.feed_top_banner;
    }

    @Override
    public final ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ItemHolder(inflater.inflate(R.layout.feed_top_banner, parent, false));
    }

    @Override
    public final String getAdapterName() {
        return TAG;
    }

    @Override
    public final void onBindViewHolder(ItemHolder holder, int position) {
        ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();
        // The banner spans all columns of a staggered grid
        if (params instanceof StaggeredGridLayoutManager.LayoutParams) {
            ((StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams()).setFullSpan(true);
        }
        if (link != null) {
            holder.itemView.setOnClickListener(this);

            float aspect = link.getAsp(6.4F);
            // Height is the screen width divided by the aspect, e.g. 1080 px at an aspect of 6.4
            // gives 168 px after the int cast.
            params.height = (int) (context.getResources().getDisplayMetrics().widthPixels / aspect);
            holder.itemView.setLayoutParams(params);

            String imageUrl = link.preview;
            FileExtension.Ext ext = FileExtension.toExt(MimeTypeMap.getFileExtensionFromUrl(imageUrl));
            // Only an mp4 extension in the preview URL counts as video; every other extension is
            // loaded as an image.
            boolean isVideo = ext == FileExtension.Ext.MP4;

            Uri uri = Utils.parseUriOrNull(imageUrl);

            // The old player is destroyed first, so a rebind does not leave it running
            // unreferenced.
            if (videoPlayer != null) {
                videoPlayer.destroy();
                videoPlayer = null;
            }

            if (isVideo) {
                holder.videoView.setVisibility(View.VISIBLE);
                // The proxy URL replaces the direct one when it is non-empty; otherwise the direct
                // URI is played.
                String url = VideoProxy.getProxyUrl(context, imageUrl);
                if (!TextUtils.isEmpty(url)) {
                    uri = Utils.parseUriOrNull(url);
                }
                videoPlayer = new VideoPlayerManager(lifecycleOwner.getLifecycle(), context, holder.videoView, uri, 0.0F, null);
            } else {
                holder.videoView.setVisibility(View.GONE);
            }

            // The image view is loaded in both cases, with the disk cache turned off when the
            // source is a video.
            GlideUtils.loadImageWithStrategy(glide,
                            uri,
                            ext,
                            null,
                            null,
                            isVideo ? DiskCacheStrategy.NONE : null).into(holder.imageView);
        }
    }

    @Override
    public final void onViewRecycled(ItemHolder holder) {
        super.onViewRecycled(holder);

        // Cancels any pending image load so it cannot land in a holder reused for another row.
        glide.clear(holder.imageView);

        if (videoPlayer != null) {
            videoPlayer.destroy();
            videoPlayer = null;
        }

        holder.itemView.setOnClickListener(null);
    }

    @Override
    public void onClick(View view) {
        LinkModel link = this.link;
        if (link != null) {
            // The constructor's listener must be a CallbackDispatcher whose owner is a
            // FeedFragment and whose extra is a ToolbarActivity, or these casts throw
            // ClassCastException.
            CallbackDispatcher dispatcher = (CallbackDispatcher) this.clickListener;
            ToolbarFragment fragment = (FeedFragment) dispatcher.owner;
            ToolbarActivity activity = (ToolbarActivity) dispatcher.extra;
            // Taps are dropped while the fragment is destroyed or is locked against starting the
            // next activity.
            if (!UtilsCommon.isFragmentDestroyed(fragment) && !fragment.isLockedStartNextActivity()) {
                link.onClick(activity, fragment);
            }
        }
    }

    /**
     * Empty type used only to hold the listener; onClick casts it back to CallbackDispatcher.
     */
    public interface OnBannerClickListener {

    }

    public static class ItemHolder extends RecyclerView.ViewHolder {

        public final ImageView imageView;
        public final PlayerView videoView;

        public ItemHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.feed_top_banner_image);
            videoView = itemView.findViewById(R.id.feed_top_banner_video);
        }
    }
}
