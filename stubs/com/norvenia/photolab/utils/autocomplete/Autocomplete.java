// Stand-in for com.otaliastudios.autocomplete.Autocomplete (otaliastudios Autocomplete, not served by Maven
// Central), in the package where the app keeps its copy of the library, with the builder's fields set
// directly.
package com.norvenia.photolab.utils.autocomplete;

import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;

/**
 * Shows the presenter's hints in a popup below the anchor while the policy finds a query at the
 * cursor of the source text, and hands a picked hint to the callback.
 */
public class Autocomplete<T> implements TextWatcher {

    public static class Builder<T> {
        public EditText source;
        public RecyclerViewPresenter<T> presenter;
        public CharPolicy policy;
        public AutocompleteCallback<T> callback;
        public Drawable backgroundDrawable;
        /** The view the popup drops down from; the source when null. */
        public View anchorView;

        public Builder(EditText source) {
            this.source = source;
        }
    }

    public final EditText source;
    public final RecyclerViewPresenter<T> presenter;
    public final CharPolicy policy;
    public final AutocompleteCallback<T> callback;
    public final View anchor;
    public final PopupWindow popup;
    /** Set while the callback edits the text, so those edits do not query again. */
    public boolean block;
    public String lastQuery;

    public Autocomplete(Builder<T> builder) {
        source = builder.source;
        presenter = builder.presenter;
        policy = builder.policy;
        callback = builder.callback;
        anchor = builder.anchorView != null ? builder.anchorView : builder.source;
        popup = new PopupWindow(source.getContext());
        popup.setBackgroundDrawable(builder.backgroundDrawable);
        popup.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        presenter.autocomplete = this;
        source.addTextChangedListener(this);
    }

    public boolean isPopupShowing() {
        return popup.isShowing();
    }

    public void dismissPopup() {
        lastQuery = null;
        if (popup.isShowing()) {
            popup.dismiss();
        }
    }

    /** Shows the popup, if hidden, and loads the hints for a query other than the last one. */
    public void showPopup(CharSequence query) {
        String text = query.toString();
        if (popup.isShowing() && text.equals(lastQuery)) {
            return;
        }
        lastQuery = text;
        if (!popup.isShowing()) {
            popup.setContentView(presenter.getView());
            popup.setWidth(anchor.getWidth());
            popup.showAsDropDown(anchor);
        }
        presenter.loadHints(query);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /** Queries the tag at the cursor, or dismisses the popup when there is none. */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (block) {
            return;
        }
        int cursor = source.getSelectionEnd();
        CharSequence query = cursor == -1 ? null : policy.getQuery(s, cursor);
        if (query == null) {
            dismissPopup();
        } else {
            showPopup(query);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    void onItemClicked(T item) {
        if (callback == null) {
            return;
        }
        block = true;
        try {
            if (callback.onPopupItemClicked(source.getText(), item)) {
                dismissPopup();
            }
        } finally {
            block = false;
        }
    }

    /** Re-places the popup for the new size of its hint list. */
    void onHintsChanged() {
        if (popup.isShowing()) {
            popup.update(anchor, -1, -1);
        }
    }
}
