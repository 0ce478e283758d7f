// Stand-in for com.otaliastudios.autocomplete.RecyclerViewPresenter (otaliastudios Autocomplete, not served by
// Maven Central), in the package where the app keeps its copy of the library.
package com.norvenia.photolab.utils.autocomplete;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Shows the hints of the autocomplete popup in a RecyclerView. The subclass gives the adapter,
 * loads the hints for each query, and calls dispatchClick when one is picked.
 */
public abstract class RecyclerViewPresenter<T> {
    public final Context context;
    /** The autocomplete this presenter shows hints for; set by Autocomplete. */
    Autocomplete<T> autocomplete;
    RecyclerView recyclerView;

    public RecyclerViewPresenter(Context context) {
        this.context = context;
    }

    /** Creates the adapter of the hint list; called once, when the popup is first shown. */
    protected abstract RecyclerView.Adapter instantiateAdapter();

    /** Loads the hints for the query (the tag typed so far, possibly empty) into the adapter. */
    public abstract void loadHints(CharSequence query);

    /** Passes the picked item to the autocomplete's callback. */
    protected final void dispatchClick(T item) {
        if (autocomplete != null) {
            autocomplete.onItemClicked(item);
        }
    }

    /** The popup's content, created on first use; adapter changes let the popup fit them. */
    RecyclerView getView() {
        if (recyclerView == null) {
            recyclerView = new RecyclerView(context);
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
            RecyclerView.Adapter adapter = instantiateAdapter();
            adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                @Override
                public void onChanged() {
                    autocomplete.onHintsChanged();
                }
            });
            recyclerView.setAdapter(adapter);
        }
        return recyclerView;
    }
}
