/*
 * Supplies hashtag suggestions to a RecyclerView-based autocomplete list. loadHints sends the
 * query to the REST API, asking for the best tags when the query is empty and for matching hints
 * otherwise, and a successful response replaces the tag list of the inner Adapter. At most one
 * request is tracked in pendingCall, and starting a new one cancels the previous one. Each row
 * shows a tag term with a leading '#', and tapping it passes the tag to dispatchClick.
 */
package com.norvenia.photolab.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.informe.barbify.R;
import com.norvenia.photolab.client.CompositionAPI;
import com.norvenia.photolab.client.RestClient;
import com.norvenia.photolab.utils.autocomplete.RecyclerViewPresenter;
import com.norvenia.photolab.utils.lifecycle.ActivityOrFragment;
import com.norvenia.stickers.adapters.RecycledView;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.List;
import java.util.Objects;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class HashTagPresenter extends RecyclerViewPresenter<CompositionAPI.Tag> {

    private static final String TAG = UtilsCommon.getTag("HashTagPresenter");

    public final CompositionAPI api;
    /**
     * The request currently in flight, or null once its callback has run.
     */
    public Call<List<CompositionAPI.Tag>> pendingCall;
    /**
     * Created by instantiateAdapter; it must exist before a response arrives, since the callback
     * writes to it.
     */
    public Adapter adapter;

    public HashTagPresenter(ActivityOrFragment fragment) {
        super(fragment.requireContext());
        api = RestClient.getClient(fragment.requireContext());
    }

    @Override
    protected final RecyclerView.Adapter instantiateAdapter() {
        return adapter = new Adapter(context);
    }

    @Override
    public final void loadHints(final CharSequence query) {
        Objects.toString(query);

        // Keeps one request in flight: the previous call is cancelled unless it is already canceled.
        if (pendingCall != null && !pendingCall.isCanceled()) {
            pendingCall.cancel();
        }

        // A query of only spaces is not empty, so it is trimmed to an empty string and still sent
        // to searchHints; only a null or empty query goes to searchBest.
        final String queryString = TextUtils.isEmpty(query) ? null : query.toString().trim();
        pendingCall = TextUtils.isEmpty(query) ? api.searchBest() : api.searchHints(queryString);
        pendingCall.enqueue(new Callback<List<CompositionAPI.Tag>>() {
            @Override
            public final void onResponse(Call<List<CompositionAPI.Tag>> call, Response<List<CompositionAPI.Tag>> response) {
                // Drops the response once the context is destroyed, so no views are updated after
                // teardown.
                if (UtilsCommon.isDestroyed(context))
                    return;

                // Only a successful response replaces the list; a null body shows as zero rows
                // because getItemCount checks for null.
                if (response.isSuccessful()) {
                    adapter.tags = response.body();
                    adapter.notifyDataSetChanged();
                }

                // Cleared only when this is still the latest call, so a late reply to an older
                // request does not forget the newer one.
                if (call == pendingCall)
                    pendingCall = null;
            }

            @Override
            public final void onFailure(Call<List<CompositionAPI.Tag>> call, Throwable t) {
                if (call.isCanceled()) {
                    Objects.toString(query);
                }

                // Same check as in onResponse; a failure leaves the shown tags unchanged.
                if (call == pendingCall)
                    pendingCall = null;
            }
        });
    }

    /**
     * Shows the tags from the last successful response, one row each, with a single view type.
     */
    public class Adapter extends RecyclerView.Adapter {

        public final LayoutInflater inflater;
        public List<CompositionAPI.Tag> tags;

        public Adapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new Holder(inflater, parent);
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            final Holder hashTagHolder = (Holder) holder;

            // The listener captures the tag itself rather than the position, so a click reports
            // the tag that was bound to that row.
            final CompositionAPI.Tag tag = tags.get(position);
            hashTagHolder.textView.setText("#" + tag.term);
            hashTagHolder.textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dispatchClick(tag);
                }
            });
        }

        @Override
        public final void onViewRecycled(RecyclerView.ViewHolder holder) {
            // Clears the click listener so a recycled row keeps no reference to its old tag.
            super.onViewRecycled(holder);
            ((Holder) holder).recycle();
        }

        @Override
        public final int getItemCount() {
            int count;
            if (tags == null || tags.isEmpty())
                count = 0;
            else
                count = tags.size();
            return count;
        }

        @Override
        public final int getItemViewType(int position) {
            // The layout resource id doubles as the single view type.
            return R.layout.item_hashtag;
        }
    }

    public static class Holder extends RecyclerView.ViewHolder implements RecycledView {
        public final TextView textView;

        public Holder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater.inflate(R.layout.item_hashtag, parent, false));
            // The inflated layout's root must be a TextView, since it is cast directly.
            this.textView = (TextView) itemView;
        }

        @Override
        public final void recycle() {
            textView.setOnClickListener(null);
        }
    }
}
