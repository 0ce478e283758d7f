/*
 * Fills a navigation drawer header with the signed-in user's name and round avatar, or shows only
 * the name view when there is no user token. It hides the header content entirely when profiles
 * are not allowed. bindHeader runs once from the constructor and can be called again to refresh
 * the header. Taps on the name, subtitle or avatar go to headerClickListener, with repeated taps
 * filtered out.
 */
package com.norvenia.photolab.adapters.groups;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.material.navigation.NavigationView;
import com.informe.barbify.R;
import com.norvenia.photolab.client.Profile;
import com.norvenia.photolab.client.UserToken;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.glide.CircleTransform;
import com.norvenia.photolab.utils.lifecycle.ActivityOrFragment;
import com.norvenia.stickers.utils.UtilsCommon;

public class NavigationViewHeader {

    public final Context context;
    public final RequestManager glide;

    public final HeaderViewHolder holder;

    /**
     * Read at each tap; while it is null, header taps do nothing.
     */
    public View.OnClickListener headerClickListener;

    public NavigationViewHeader(ActivityOrFragment activityOrFragment, NavigationView navigationView) {
        this.context = activityOrFragment.requireContext();
        this.glide = activityOrFragment.getRequestManager();

        // The header is inflated into the navigation view once, here.
        View headerView = navigationView.inflateHeaderView(R.layout.side_item_header);
        this.holder = new HeaderViewHolder(headerView);
        bindHeader();
    }

    public final void bindHeader() {
        boolean profileAllowed = Utils.isProfileAllowed(context);
        holder.contentView.setVisibility(profileAllowed ? View.VISIBLE : View.GONE);
        // With profiles off, the header content stays hidden and nothing else is bound.
        if (!profileAllowed) {
            return;
        }

        if (UserToken.hasToken(context)) {
            holder.nameView.setVisibility(View.GONE);
            holder.subtitleView.setVisibility(View.VISIBLE);
            holder.avatarView.setVisibility(View.VISIBLE);
            CharSequence userName = Profile.getUserName(context);
            // An empty user name falls back to the mixes_my_profile string.
            holder.subtitleView.setText(TextUtils.isEmpty(userName) ? context.getText(R.string.mixes_my_profile) : userName);

            String profilePicture = Profile.getProfilePicture(context);
            // The avatar is cropped to a circle and shows the default userpic while loading.
            glide.asBitmap().load(Utils.parseUriOrNull(profilePicture))
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .transform(new CircleTransform())
                    .placeholder(R.drawable.userpic_default)
                    .into(holder.avatarView);
        } else {
            holder.nameView.setVisibility(View.VISIBLE);
            holder.subtitleView.setVisibility(View.GONE);
            holder.avatarView.setVisibility(View.GONE);
        }
    }

    /**
     * Inner, not static, so onClick can read the outer headerClickListener at the moment of the
     * tap.
     */
    public class HeaderViewHolder implements View.OnClickListener {

        public final View contentView;
        public final TextView nameView;
        public final TextView subtitleView;
        public final ImageView avatarView;

        public HeaderViewHolder(View headerView) {
            contentView = headerView.findViewById(R.id.side_header_content);
            nameView = headerView.findViewById(android.R.id.button1);
            subtitleView = headerView.findViewById(android.R.id.button2);
            avatarView = headerView.findViewById(android.R.id.icon);

            nameView.setOnClickListener(this);
            subtitleView.setOnClickListener(this);
            avatarView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Repeated taps on the same view, as judged by isRepeatedClick, are dropped.
            if (UtilsCommon.isRepeatedClick(v)) {
                return;
            }

            View.OnClickListener headerClickListener = NavigationViewHeader.this.headerClickListener;
            if (headerClickListener != null) {
                headerClickListener.onClick(v);
            }
        }
    }
}
