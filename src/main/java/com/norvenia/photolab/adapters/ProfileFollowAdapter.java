/*
 * Binds a list of users to follow-list rows. Each row shows a long display name, a new-marker, a
 * divider under the block of new users, the avatar, and a follow or unfollow button. The users
 * list is a public field read on each bind; getItem returns null for positions outside it, and
 * binding such a position does nothing. Every row tap, buttons included, goes to one
 * OnItemClickListener together with the tapped view, so the caller decides what each tap does.
 */
package com.norvenia.photolab.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.informe.barbify.R;
import com.norvenia.photolab.adapters.groups.GroupAdapter;
import com.norvenia.photolab.client.CompositionAPI;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.lifecycle.ActivityOrFragment;
import com.norvenia.stickers.adapters.RecycledView;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.List;

public class ProfileFollowAdapter extends GroupAdapter {

    public static final String TAG = UtilsCommon.getTag("ProfileFollowAdapter");

    public final LayoutInflater inflater;
    public final RequestManager requestManager;
    public final OnItemClickListener itemClickListener;
    /**
     * Null counts as empty, and nothing here calls notify when the list is replaced.
     */
    public List<CompositionAPI.User> users;

    public ProfileFollowAdapter(final ActivityOrFragment af, OnItemClickListener listener) {
        requestManager = af.getRequestManager();
        inflater = LayoutInflater.from(af.requireContext());
        itemClickListener = listener;
        setHasStableIds(true);
    }

    @Override
    public int getItemCount() {
        return users == null ? 0 : users.size();
    }

    @Override
    public long getItemId(int position) {
        final CompositionAPI.User data = getItem(position);
        // Ids are user uids, and a null item falls back to its position.
        return data != null ? data.uid : position;
    }

    @Override
    public int getItemViewType(int position) {
        return R.layout.item_follow;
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
        CompositionAPI.User user = getItem(position);
        if (user == null) {
            return;
        }

        h.nameView.setText(user.getLongPrintName());

        h.newIndicator.setVisibility(user.isNew ? View.VISIBLE : View.INVISIBLE);
        // the divider is shown only below the last new item that is followed by an old one
        boolean divider = true;
        // Example: for users new, old the first row's divider is VISIBLE and the second's is
        // hidden; for new, new both dividers stay hidden.
        if (user.isNew) {
            int next = position + 1;
            if (getItemCount() > next){
                CompositionAPI.User nextUser = getItem(next);
                divider = nextUser == null || nextUser.isNew;
            }
        }
        h.divider.setVisibility(divider ? View.INVISIBLE : View.VISIBLE);

        // On the viewer's own entry both buttons are GONE; otherwise exactly one shows, follow
        // when not yet following and unfollow when following.
        boolean actionAllow = !user.isMeOwner();
        h.followButton.setVisibility(actionAllow && !user.isMeFollowing() ? View.VISIBLE : View.GONE);

        h.unfollowButton.setVisibility(actionAllow && user.isMeFollowing() ? View.VISIBLE : View.GONE);

        // INVISIBLE keeps the avatar's space for users that fail isValid, and loadProfilePicture
        // is still called for them.
        h.avatarView.setVisibility(user.isValid() ? View.VISIBLE : View.INVISIBLE);
        CompositionAPI.User.loadProfilePicture(user, requestManager, h.avatarView);

        // Assigned last; onViewRecycled resets it to null.
        h.clickListener = itemClickListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        return new Holder(inflater.inflate(R.layout.item_follow, parent, false));
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
        Holder h = (Holder) holder;
        // The avatar is the only Glide target in this row, so it is the only one cleared.
        requestManager.clear(h.avatarView);
        h.clickListener = null;
    }

    @Nullable
    @Override
    public CompositionAPI.User getItem(int position) {
        return Utils.isValidIndex(position, users) ? users.get(position) : null;
    }

    public static class Holder extends MultiChoiceController.MultiChoiceViewHolder implements RecycledView {

        public final ImageView avatarView;
        public final TextView nameView;
        public final Button followButton, unfollowButton;
        public final View newIndicator;
        public final View divider;
        public OnItemClickListener clickListener;

        public Holder(View itemView) {
            // The item view is passed again as the second constructor argument.
            super(itemView, itemView, null);
            avatarView = itemView.findViewById(android.R.id.icon);
            nameView = itemView.findViewById(android.R.id.text1);
            followButton = itemView.findViewById(android.R.id.button1);
            unfollowButton = itemView.findViewById(android.R.id.button2);
            newIndicator = itemView.findViewById(R.id.new_indicator);
            divider = itemView.findViewById(android.R.id.custom);
            // The name, avatar and both buttons share one click path, and onClick hands the tapped
            // view to the listener so it can tell them apart.
            avatarView.setOnClickListener(this);
            nameView.setOnClickListener(this);
            followButton.setOnClickListener(this);
            unfollowButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (clickListener != null){
                clickListener.onItemClick(this, v);
            }
        }

        @Override
        public boolean onLongClick(View v) {
            // Long clicks are not consumed.
            return false;
        }

        @Override
        public void recycle() {
            clickListener = null;
        }
    }
}
