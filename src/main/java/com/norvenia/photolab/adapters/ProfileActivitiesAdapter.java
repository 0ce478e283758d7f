/*
 * Binds a list of user activities (comments, likes, reposts) to profile rows, all using one
 * layout. Each row shows a new-marker, a divider under the block of new items, a text line built
 * from a string resource and the actor's short name, the actor's avatar, and the related
 * document's media loaded through the shared Glide RequestManager. The caller sets the activities
 * list and hashTagClickListener as public fields, and the adapter reads them on each bind. getItem
 * returns null for positions outside the list, and binding such a position does nothing.
 */
package com.norvenia.photolab.adapters;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.informe.barbify.R;
import com.norvenia.photolab.adapters.groups.GroupAdapter;
import com.norvenia.photolab.client.CompositionAPI;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.hashtaghelper.HashTagHelper;
import com.norvenia.photolab.utils.lifecycle.ActivityOrFragment;
import com.norvenia.stickers.adapters.RecycledView;
import com.norvenia.stickers.gif.GifDrawable;
import com.norvenia.stickers.utils.FileExtension;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.List;

public class ProfileActivitiesAdapter extends GroupAdapter {

    public static final String TAG = UtilsCommon.getTag("ProfileActivitiesAdapter");

    public final LayoutInflater inflater;
    public final RequestManager requestManager;
    public final OnItemClickListener itemClickListener;
    /**
     * Read on every call to getItemCount and getItem, and null counts as an empty list; nothing
     * here calls notify when it is replaced.
     */
    public List<CompositionAPI.UserActivity> activities;
    public final Context context;
    public HashTagHelper.OnClickListener hashTagClickListener;

    public ProfileActivitiesAdapter(final ActivityOrFragment af, OnItemClickListener listener) {
        super();
        requestManager = af.getRequestManager();
        context = af.requireContext();
        inflater = LayoutInflater.from(context);
        itemClickListener = listener;
        // Stable ids come from getItemId, which uses each activity's id.
        setHasStableIds(true);
    }

    @Override
    public int getItemCount() {
        return activities == null ? 0 : activities.size();
    }

    @Override
    public long getItemId(int position) {
        final CompositionAPI.UserActivity data = getItem(position);
        // Falls back to the position when getItem yields null, for example for a position past the
        // end of the list.
        return data != null ? data.id : position;
    }

    @Override
    public int getItemViewType(int position) {
        // Every row uses the same layout, so its resource id also serves as the single view type.
        return R.layout.item_profile_activities;
    }

    @NonNull
    @Override
    public String getAdapterName() {
        return TAG;
    }

    @Override
    public boolean isItemSelectable(int position) {
        return true;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        Holder h = (Holder) holder;
        CompositionAPI.UserActivity activity = getItem(position);
        if (activity == null) {
            // Nothing is reset for a missing item, so the holder keeps whatever its previous bind
            // put into it.
            return;
        }

        h.newIndicator.setVisibility(activity.isNew ? View.VISIBLE : View.INVISIBLE);

        // the divider is shown only below the last new item that is followed by an old one
        boolean divider = true;
        // Example: for activities new, new, old the dividers come out INVISIBLE, VISIBLE,
        // INVISIBLE; a new item that is last in the list also stays INVISIBLE because there is no
        // next item to compare.
        if (activity.isNew) {
            int next = position + 1;
            if (getItemCount() > next){
                CompositionAPI.UserActivity nextActivity = getItem(next);
                divider = nextActivity == null || nextActivity.isNew;
            }
        }
        // The flag is inverted here: divider == true hides the view.
        h.divider.setVisibility(divider ? View.INVISIBLE : View.VISIBLE);

        final HashTagHelper.OnClickListener clickListener = this.hashTagClickListener;
        final CompositionAPI.User user = activity.user;
        // Kept only if the type matches none of the three cases below, and then the literal is
        // shown unlocalized.
        String text = "Unknown type";
        CompositionAPI.UserActivity.Type type = activity.getType();
        // An absent or invalid user gives an empty name, so the resource is formatted with "" and
        // the bold prefix below becomes 0.
        String name = user == null || !user.isValid()? "" : user.getShortPrintName();
        switch (type) {
            case NEW_COMMENT:
                // The comment text is appended after ": " only when a comment exists and its text
                // is non-empty; otherwise the line is the resource text alone.
                text = context.getString(R.string.profile_new_comment, name)
                        + (activity.comment != null && !TextUtils.isEmpty(activity.comment.text)
                            ? ": " + activity.comment.text
                            : "");
                break;
            case LIKE:
                text = context.getString(R.string.profile_new_like, name);
                break;
            case REPOST:
                text = context.getString(R.string.profile_new_repost, name);
                break;
        }

        // A new helper is created for each bind around the row view and attached to the text view.
        // Its hint, user and prefix length are set from this row before the text is assigned.
        HashTagHelper helper = HashTagHelper.Creator.create(h.itemView, clickListener);
        helper.handle(h.textView);
        helper.mentionHint = type.getAnalyticsName();
        helper.currentUser = user;
        // The bold prefix covers the displayed name and is 0 when that name is null or empty.
        helper.boldPrefixLength = name == null ? 0 : name.length();
        h.textView.setText(text);

        // Assigned on each bind and cleared in onViewRecycled, so taps on a recycled row reach no
        // listener until it is bound again.
        h.clickListener = itemClickListener;

        boolean avatarValid = activity.user != null && activity.user.isValid();
        // INVISIBLE rather than GONE keeps the avatar's space in the layout when the user is
        // missing or invalid.
        h.avatarView.setVisibility(avatarValid ? View.VISIBLE : View.INVISIBLE);
        CompositionAPI.User.loadProfilePicture(activity.user, requestManager, h.avatarView);

        // Without a document or URL an empty Uri is still loaded, so the media view gets a new
        // request instead of keeping an earlier request.
        Uri uri = activity.doc != null && !TextUtils.isEmpty(activity.doc.getResultOrWebpUrl())
                ? Uri.parse(activity.doc.getResultOrWebpUrl())
                : Uri.EMPTY;

        // Only the URL's extension picks the decoder: a GIF extension uses the GifDrawable path,
        // and every other extension uses the default bitmap path.
        boolean isGif = FileExtension.isGif(FileExtension.getExtension(uri));

        if (!isGif) {
            // DATA caches the original downloaded bytes, and dontTransform skips any
            // transformation the request would otherwise apply.
            requestManager.load(uri)
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .dontTransform()
                    .into(h.mediaView);
        } else {
            requestManager
                    .as(GifDrawable.class)
                    .load(uri)
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .into(h.mediaView);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        return new Holder(inflater.inflate(R.layout.item_profile_activities, parent, false));
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
        Holder h = (Holder) holder;
        // Clearing both targets cancels pending loads so they cannot land in the row after it is
        // bound to another activity.
        requestManager.clear(h.avatarView);
        requestManager.clear(h.mediaView);
        h.clickListener = null;
    }

    @Nullable
    @Override
    public CompositionAPI.UserActivity getItem(int position) {
        // Returns null for any position Utils.isValidIndex rejects; onBindViewHolder treats null
        // as nothing to bind.
        return Utils.isValidIndex(position, activities) ? activities.get(position) : null;
    }

    /**
     * Clicks on the avatar, media and text all go to one listener, which also receives the tapped
     * view so the caller can tell the parts apart.
     */
    public static class Holder extends MultiChoiceController.MultiChoiceViewHolder implements RecycledView {

        public final ImageView avatarView, mediaView;
        public final TextView textView;
        public final View newIndicator;
        public final View divider;
        public OnItemClickListener clickListener;

        public Holder(View itemView) {
            super(itemView, null, null);
            avatarView = itemView.findViewById(android.R.id.icon);
            textView = itemView.findViewById(android.R.id.text1);
            mediaView = itemView.findViewById(android.R.id.icon2);
            newIndicator = itemView.findViewById(R.id.new_indicator);
            divider = itemView.findViewById(android.R.id.custom);
            avatarView.setOnClickListener(this);
            mediaView.setOnClickListener(this);
            textView.setOnClickListener(this);
            textView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (clickListener != null) {
                clickListener.onItemClick(this, v);
            }
        }

        @Override
        public boolean onLongClick(View v) {
            // Returning false leaves the long click unconsumed.
            return false;
        }

        @Override
        public void recycle() {
            // Same reset as onViewRecycled, for code that recycles holders through the
            // RecycledView interface.
            clickListener = null;
        }
    }
}
