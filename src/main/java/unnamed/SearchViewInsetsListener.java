/*
 * Routes window insets from two listener interfaces to static SearchView helpers, passing the held
 * search view first: e for the AndroidX callback, and a for the ViewUtils callback, which also
 * supplies the view's initial relative padding. Each returns the helper's result as the insets.
 */
package unnamed;

import android.view.View;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.internal.ViewUtils;
import com.google.android.material.search.SearchView;

// The argument is the search view.
public final class SearchViewInsetsListener implements OnApplyWindowInsetsListener,
        ViewUtils.OnApplyWindowInsetsListener {
  public final SearchView searchView;

  public SearchViewInsetsListener(SearchView searchView) {
    this.searchView = searchView;
  }

  @Override
  public final WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
    return SearchView.e(searchView, view, insets);
  }

  @Override
  public final WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets, ViewUtils.RelativePadding initialPadding) {
    return SearchView.a(searchView, view, insets, initialPadding);
  }
}
