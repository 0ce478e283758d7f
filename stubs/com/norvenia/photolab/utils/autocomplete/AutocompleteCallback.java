// Stand-in for com.otaliastudios.autocomplete.AutocompleteCallback (otaliastudios Autocomplete, not served by
// Maven Central), in the package where the app keeps its copy of the library.
package com.norvenia.photolab.utils.autocomplete;

import android.text.Editable;

/** Told when the user picks an item of the popup. */
public interface AutocompleteCallback<T> {
    /** Applies the item to the text; returning true dismisses the popup. */
    boolean onPopupItemClicked(Editable editable, T item);
}
