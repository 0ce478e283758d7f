/*
 * Base fragment that tracks whether it is paused, which subclasses' click handlers read, and runs
 * UtilsCommon.initFragment with the arguments and saved state before Fragment.onCreate. Most
 * options-menu callbacks are declared final and only delegate to Fragment, so subclasses cannot
 * override them; onOptionsItemSelected stays overridable.
 */
package com.norvenia.stickers.fragments;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import com.norvenia.stickers.utils.UtilsCommon;

public abstract class ToolbarFragment extends Fragment {
    /**
     * True from onPause until super.onResume has returned, so the flag is still set while the
     * superclass resumes.
     */
    public boolean isPaused = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        UtilsCommon.initFragment(getContext(), getArguments(), savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onPause() {
        isPaused = true;
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        isPaused = false;
    }

    @Override
    @Deprecated
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    @Deprecated
    public final void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    @Deprecated
    public final void onDestroyOptionsMenu() {
        super.onDestroyOptionsMenu();
    }

    @Override
    @Deprecated
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    @Deprecated
    public final void onOptionsMenuClosed(Menu menu) {
        super.onOptionsMenuClosed(menu);
    }

    @Override
    @Deprecated
    public final void setHasOptionsMenu(boolean hasMenu) {
        super.setHasOptionsMenu(hasMenu);
    }

    @Override
    @Deprecated
    public final void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
    }
}
