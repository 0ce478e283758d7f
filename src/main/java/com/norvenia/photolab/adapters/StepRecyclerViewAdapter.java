/*
 * Shows a strip of round template thumbnails, optionally followed by one extra slot. Any position
 * without a template, such as that slot, shows the add icon, and a hidden template shows a
 * placeholder; clicks are disabled on both. Every other row loads the template's thumbnail through
 * Glide with a circle transform and passes taps to the listener given to the constructor.
 */
package com.norvenia.photolab.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.informe.barbify.R;
import com.norvenia.photolab.fragments.FragmentListener;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.glide.CircleTransform;
import com.norvenia.photolab.utils.glide.GlideUtils;
import com.norvenia.photolab.utils.lifecycle.ActivityOrFragment;
import com.norvenia.stickers.adapters.RecycledView;

import java.util.ArrayList;
import java.util.List;

public class StepRecyclerViewAdapter extends RecyclerView.Adapter {

    public final LayoutInflater inflater;
    public final RequestManager requestManager;
    public final OnItemClickListener itemClickListener;
    public final GlideUtils.OvalOutlineOnLoadSetter<Bitmap> outlineSetter = new GlideUtils.OvalOutlineOnLoadSetter<>();
    public final Context context;
    /**
     * Adds one trailing position after the templates, which binds as the add slot.
     */
    public boolean hasAddItem;

    /**
     * Raw list whose entries are cast to TemplateModel when bound.
     */
    public ArrayList templates;

    public StepRecyclerViewAdapter(final ActivityOrFragment af, FragmentListener listener) {
        super();
        requestManager = af.getRequestManager();
        context = af.requireContext();
        inflater = LayoutInflater.from(context);
        itemClickListener = listener;
        setHasStableIds(true);
    }

    @Override
    public int getItemCount() {
       // Example: 3 templates with hasAddItem set gives 4 rows, and position 3 has no template, so
       // it binds as the add icon.
       List templates = this.templates;
       return (templates == null ? 0 : templates.size()) + (hasAddItem ? 1 : 0);
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so a row's id changes when items before it are inserted or removed.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return R.layout.item_step;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        ViewHolder h = (ViewHolder) holder;
        TemplateModel template = Utils.isValidIndex(position, templates)
                ? (TemplateModel) templates.get(position)
                : null;
        boolean isAdd = template == null;
        boolean isHidden = template != null && template.flags.hidden;

        // Cleared on each bind, so a placeholder row does not keep an outline from an earlier use
        // of this view.
        h.imageView.setOutlineProvider(null);
        ImageView v = h.imageView;

        if (isAdd || isHidden) {
            // Cancels any pending thumbnail load so it cannot replace the placeholder image set
            // next.
            requestManager.clear(v);
            v.setImageResource(isHidden ? R.drawable.circle_hidden_template_placeholder : R.drawable.ic_add_text_copy);
            // The listener and click handling are removed so placeholder rows ignore taps.
            h.clickListener = null;
            v.setClickable(false);
            v.setOnClickListener(null);
            return;
        }

        Uri uri = Utils.parseUriOrNull(template.getThumbnailUrl(context));
        // RESOURCE caches the transformed circle bitmap rather than the source bytes, and
        // outlineSetter is attached as a listener to every thumbnail load.
        requestManager
                .asBitmap()
                .load(uri)
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                .transform(new CircleTransform())
                .placeholder(R.drawable.circle_placeholder)
                .error(R.drawable.circle_effect_preview_error)
                .addListener(outlineSetter)
                .into(v);

        // Clicks are wired only when a listener exists; without one the image is left unclickable.
        h.clickListener = itemClickListener;
        v.setClickable(h.clickListener != null);
        v.setOnClickListener(h.clickListener == null ? null : h);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        return new ViewHolder(inflater, parent);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
        ViewHolder h = (ViewHolder) holder;
        requestManager.clear(h.imageView);
        // The drawable is dropped as well, so a recycled view shows nothing until it is bound
        // again.
        h.imageView.setImageDrawable(null);
        h.clickListener = null;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder implements RecycledView, View.OnClickListener {

        public final ImageView imageView;
        public OnItemClickListener clickListener;

        public ViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater.inflate(R.layout.item_step, parent, false));
            // The inflated root itself is the ImageView, and its click listener is attached in
            // onBindViewHolder, not here.
            imageView = (ImageView) itemView;
        }

        @Override
        public void onClick(View v) {
            if (clickListener != null) {
                clickListener.onItemClick(this, v);
            }
        }

        @Override
        public void recycle() {
            clickListener = null;
        }
    }
}
