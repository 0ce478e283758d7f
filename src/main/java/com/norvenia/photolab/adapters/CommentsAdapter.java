/*
 * Shows comments in a RecyclerView group adapter, one item_comment row per comment, with stable
 * ids taken from comment ids. Each bind sets up hashtag and mention handling on the text, the
 * avatar, the highlight background and, when a CommentChoiceController is given, the row's checked
 * state. Clicks and long clicks on a row go to the single long-click listener passed in.
 * setComments() and setHighlight() replace the shown data and refresh the group.
 */
package com.norvenia.photolab.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.informe.barbify.R;
import com.norvenia.photolab.adapters.groups.GroupAdapter;
import com.norvenia.photolab.client.CompositionAPI.Comment;
import com.norvenia.photolab.client.CompositionAPI.User;
import com.norvenia.photolab.controls.statedview.StatedFrameLayout;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.hashtaghelper.HashTagHelper;
import com.norvenia.photolab.utils.lifecycle.ActivityOrFragment;
import com.norvenia.stickers.adapters.RecycledView;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.List;

public class CommentsAdapter extends GroupAdapter {

    public static final String TAG = UtilsCommon.getTag("CommentsAdapter");

    /**
     * Holds the id of the one checked comment, -1 for none, and tells the callback when that id
     * changes.
     */
    public static class CommentChoiceController {
        public int checkedId;
        public final Callback callback;

        public interface Callback {
            void onChoiceChanged();
        }

        public CommentChoiceController(int checkedId, Callback callback) {
            this.checkedId = checkedId;
            this.callback = callback;
        }

        /**
         * Selecting the checked id again clears it. With checkedId 5, select(5) sets -1 and a
         * following select(7) sets 7, each calling the callback. With checkedId -1, select(-1)
         * leaves -1 and calls nothing.
         */
        public final void select(int id) {
            int selId = checkedId == id ? -1 : id;
            int oldSelId = checkedId;
            checkedId = selId;
            if (oldSelId != selId && callback != null) {
                callback.onChoiceChanged();
            }
        }
    }

    /**
     * The item view is also passed on as the stated layout, so the row's root view must be a
     * StatedFrameLayout or the cast throws.
     */
    public static class CommentHolder extends MultiChoiceController.MultiChoiceViewHolder implements RecycledView {

        public final ImageView avatar;

        public final TextView text;

        public final View actionButton;

        public final View customView;

        @Nullable
        public OnItemClickListener.OnItemLongClickListener longClickListener;

        public CommentHolder(final View itemView) {
            super(itemView, null, (StatedFrameLayout) itemView);

            this.avatar = (ImageView) itemView.findViewById(android.R.id.icon);
            this.text = (TextView) itemView.findViewById(android.R.id.text1);
            this.actionButton = itemView.findViewById(android.R.id.button1);
            this.customView = itemView.findViewById(android.R.id.custom);

            // The avatar, the text and the whole row send clicks to this holder; only the text and
            // the row also send long clicks.
            this.avatar.setOnClickListener(this);
            this.text.setOnClickListener(this);
            this.text.setOnLongClickListener(this);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public final void recycle() {
            longClickListener = null;
        }

        /**
         * Every click, including the action button's when bind wires it up, goes to onItemClick of
         * the long-click listener; without a listener the click is ignored.
         */
        @Override
        public void onClick(View v) {
            if (longClickListener != null) {
                longClickListener.onItemClick(this, v);
            }
        }

        @Override
        public final boolean onLongClick(View v) {
            // Passes on the listener's result so it can consume the long click; with no listener
            // the long click is not consumed.
            if (longClickListener != null) {
                return longClickListener.onItemLongClick(this, v);
            }
            return false;
        }

    }

    @NonNull
    public final LayoutInflater inflater;

    public final RequestManager requestManager;

    public final HashTagHelper.OnClickListener hashTagClickListener;

    public final OnItemClickListener.OnItemLongClickListener itemLongClickListener;

    /**
     * When true, rows show their custom view instead of the action button, and the button gets no
     * click listener.
     */
    public final boolean choiceMode;

    public final CommentChoiceController choiceController;

    public List<Comment> comments;

    /**
     * Id of the comment drawn with the anchor background; -1 marks none.
     */
    public long highlightedId = -1;

    public CommentsAdapter(
            @NonNull ActivityOrFragment aof,
            boolean choiceMode,
            @Nullable CommentChoiceController choiceController,
            HashTagHelper.OnClickListener hashTagClickListener,
            OnItemClickListener.OnItemLongClickListener itemLongClickListener
    ) {
        final Context context = aof.requireContext();
        inflater = LayoutInflater.from(context);
        requestManager = aof.getRequestManager();
        this.choiceController = choiceController;
        this.choiceMode = choiceMode;
        this.hashTagClickListener = hashTagClickListener;
        this.itemLongClickListener = itemLongClickListener;
        setHasStableIds(true);
    }

    @Override
    public final long getItemId(int position) {
        final Comment comment = getItem(position);
        // Positions outside the list fall back to the position itself as the id.
        return comment != null ? comment.id : position;
    }

    @Override
    public final int getItemViewType(int position) {
        // A single view type, the row layout id, which onCreateViewHolder inflates whatever type
        // it is given.
        return R.layout.item_comment;
    }

    @Override
    public final String getAdapterName() {
        return TAG;
    }

    @Override
    public final boolean isItemSelectable(int position) {
        return true;
    }

    @Override
    public final int getItemCount() {
        return comments == null ? 0 : comments.size();
    }

    @Override
    public final void onBindViewHolder(
            RecyclerView.ViewHolder viewHolder,
            final int position
    ) {
        final CommentHolder holder = (CommentHolder) viewHolder;
        Comment comment = getItem(position);
        // For a position outside the list, the holder keeps whatever it showed before.
        if (comment != null) {

            holder.customView.setVisibility(choiceMode ? View.VISIBLE : View.GONE);
            holder.actionButton.setVisibility(choiceMode ? View.GONE : View.VISIBLE);
            holder.actionButton.setOnClickListener(choiceMode ? null : holder);

            // A fresh helper is attached to the text on each bind, then filled with this comment's
            // data before the text is set.
            HashTagHelper helper = HashTagHelper.Creator.create(holder.itemView, hashTagClickListener);
            helper.handle(holder.text);

            User parentUser = null;
            if (comment.parent != null) {
                parentUser = comment.parent.user;
            }
            final String text = comment.getTextWithAuthorName();
            User author = comment.user;
            // The comment id is stored as text, so id 42 becomes "42".
            helper.mentionHint = Integer.toString(comment.id);
            helper.currentUser = author;
            // The length is 0 when there is no valid author or no short name.
            helper.boldPrefixLength = author != null && author.isValid() && author.getShortPrintName() != null ? author.getShortPrintName().length() : 0;
            // The mentioned user is the parent comment's author, or null for a top-level comment.
            helper.mentionedUser = parentUser;
            helper.mentionName = parentUser != null ? parentUser.getShortPrintName() : null;
            holder.text.setText(text);

            // Comparing ids keeps the highlight when the list is replaced by new Comment objects
            // that have the same ids.
            holder.itemView.setBackgroundResource(highlightedId == comment.id ? R.drawable.comment_anchor_selector : R.drawable.comment_selector);

            if (choiceController != null && holder.statedView != null) {
                // A row is checked only when a choice exists and equals this comment's id, so
                // checkedId -1 checks no row.
                holder.statedView.setChecked(choiceController.checkedId != -1 && choiceController.checkedId == comment.id);
            }

            boolean isValid = comment.user != null && comment.user.isValid();
            // INVISIBLE rather than GONE keeps the avatar's space, so rows with and without a
            // valid author line up.
            holder.avatar.setVisibility(isValid ? View.VISIBLE : View.INVISIBLE);
            User.loadProfilePicture(comment.user, requestManager, holder.avatar);

            holder.longClickListener = this.itemLongClickListener;
        }
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(
            ViewGroup parent,
            int viewType
    ) {
        return new CommentHolder(inflater.inflate(R.layout.item_comment, parent, false));
    }

    @Override
    public final void onViewRecycled(RecyclerView.ViewHolder viewHolder) {
        CommentHolder holder = (CommentHolder) viewHolder;
        // Undoes what bind set (the background, the avatar load and the listener), so a reused
        // holder carries nothing of the previous comment.
        super.onViewRecycled(holder);
        holder.itemView.setBackground(null);
        requestManager.clear(holder.avatar);
        holder.longClickListener = null;
    }

    @Override
    public final Comment getItem(int position) {
        return Utils.isValidIndex(position, comments) ? comments.get(position) : null;
    }

    /**
     * Replaces the shown comments (null shows none) and tells the parent adapter of the count
     * change.
     */
    public final void setComments(@Nullable List<Comment> comments) {
        // Read before the list is swapped so refreshFromCount gets the size from before the
        // change.
        int oldCount = getItemCount();
        this.comments = comments;
        refreshFromCount(oldCount);
    }

    /**
     * Marks one comment with the anchor background, e.g. the one a deep link points to; null marks
     * none.
     */
    public final void setHighlight(@Nullable Comment comment) {
        highlightedId = comment == null ? -1 : comment.id;
        refreshAll();
    }

    @Nullable
    public final Comment findCommentById(long id) {
        if (UtilsCommon.isEmpty(comments)) {
            return null;
        }

        for (Comment comment : comments) {
            if (comment.id == id) {
                return comment;
            }
        }

        return null;
    }

}
