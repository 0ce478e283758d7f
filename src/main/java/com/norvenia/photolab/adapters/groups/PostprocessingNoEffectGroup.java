/*
 * Shows a single "none" tile that displays the image at `uri` under a fixed label, reusing the
 * effect group's holders and touch handling. Its count is always one and it exposes no template,
 * so tile ids and checked-state extras come out empty. The image skips the disk cache and is keyed
 * by `signatureKey`, and load failures go to `exceptionCallback` unless the context is already
 * dead.
 */
package com.norvenia.photolab.adapters.groups;

import android.net.Uri;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.ObjectKey;
import com.informe.barbify.R;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.utils.lifecycle.ActivityOrFragment;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.Collections;

public class PostprocessingNoEffectGroup extends PostprocessingEffectGroup {
    public static final String TAG = UtilsCommon.getTag("PostprocessingNoEffectGroup");

    public final String emptyLabel;
    public final Uri uri;
    public final String signatureKey;
    public final OnException exceptionCallback;

    public PostprocessingNoEffectGroup(@NonNull ActivityOrFragment desc, @NonNull Uri uri, @NonNull String signatureKey, @Nullable OnItemLongClickListener longClickListener, @NonNull OnException exceptionCallback) {
        // An empty id set means `icon2` and the edit button can never show on this tile.
        super(desc, Collections.emptySet(), longClickListener);
        emptyLabel = desc.requireContext().getResources().getString(R.string.badge_none);
        this.uri = uri;
        this.signatureKey = signatureKey;
        this.exceptionCallback = exceptionCallback;
        // getItemId is inherited and gives NO_ID here because getTemplate always returns null.
        setHasStableIds(true);
    }

    @Deprecated
    @Nullable
    @Override
    public final Object getItem(int position) {
        // Always null: this group's only tile has no data item behind it.
        return null;
    }

    @Override
    public final int getItemCount() {
        // Exactly one tile, whatever `templates` holds.
        return 1;
    }

    @Override
    public final String getAdapterName() {
        return TAG;
    }

    @Override
    public final boolean isItemSelectable(int position) {
        return position == 0;
    }

    @Deprecated
    @Nullable
    @Override
    public final TemplateModel getTemplate(int position) {
        // Always null, so the holder's template stays unset and the multi-template views stay
        // hidden.
        return null;
    }

    @Override
    public final void onBindViewHolder(ItemHolder holder, int position) {
        if (!isItemSelectable(position)) return;

        // The label uses the title view with its own plate background and is always visible,
        // unlike the badges on effect tiles.
        holder.titleText.setText(emptyLabel);
        holder.titleText.setBackgroundResource(R.drawable.neuro_item_title_plate_bg);
        holder.titleText.setVisibility(View.VISIBLE);

        // No disk cache is used, and the signature makes the cached key depend on `signatureKey`,
        // so a new key for the same uri forces a fresh load.
        requestManager
                .asBitmap()
                .load(uri)
                .format(UtilsCommon.getPlaceholder(context))
                .override(sideSize)
                .signature(new ObjectKey(signatureKey))
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .addListener(new RequestListener() {
                    @Override
                    public final boolean onLoadFailed(@Nullable GlideException e, Object model, Target target, boolean isFirstResource) {
                        // With a dead context the failure is swallowed; returning true stops Glide
                        // from setting anything on the target.
                        if (UtilsCommon.isContextDead(context)) {
                            return true;
                        }
                        // Otherwise the error is reported, and returning false lets Glide carry on
                        // with its normal failure handling.
                        exceptionCallback.onException(e);
                        return false;
                    }

                    @Override
                    public final boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                        // Returning false lets Glide put the loaded bitmap into the view.
                        return false;
                    }
                })
                .into(holder.icon);

        holder.longClickListener = longClickListener;
    }

    public interface OnException {
        void onException(Exception ex);
    }
}
