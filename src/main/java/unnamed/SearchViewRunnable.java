/*
 * Defers one of three actions on a held search view: static helpers d or h for kinds 0 and 1, or
 * requestFocusAndShowKeyboardIfNeeded for any other kind, such as 2.
 */
package unnamed;

import com.google.android.material.search.SearchView;

// The argument is the search view.
public final class SearchViewRunnable implements Runnable {
  public final int kind;
  public final SearchView searchView;

  public SearchViewRunnable(SearchView searchView, int kind) {
    this.kind = kind;
    this.searchView = searchView;
  }

  @Override
  public final void run() {
    int kind = this.kind;
    SearchView searchView = this.searchView;
    switch (kind) {
      case 0:
        SearchView.d(searchView);
        return;
      case 1:
        SearchView.h(searchView);
        return;
      default:
        searchView.requestFocusAndShowKeyboardIfNeeded();
    }
  }
}
