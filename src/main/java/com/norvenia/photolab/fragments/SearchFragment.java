/*
 * Abstract base for a search screen that inflates a fixed layout, wires a back button, a clear
 * button and a text field, and leaves the hint, the nothing-found text and the query handling to
 * subclasses. Each edit is normalized by trimming, lowercasing and turning empty input into null,
 * and onQueryChanged fires only when that value differs from mLastTrimmedText, which is kept
 * across state restores. The soft-input mode is set to resize while the fragment is resumed and to
 * pan on pause, back or close. The keyboard is shown on resume and hidden when leaving. Views are
 * looked up in onViewCreated, so methods that touch them need that step to have run.
 */
package com.norvenia.photolab.fragments;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.graphics.drawable.DrawerArrowDrawable;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evernote.android.state.State;
import com.google.android.material.color.MaterialColors;
import com.informe.barbify.R;
import com.norvenia.photolab.activities.MainBaseActivity;
import com.norvenia.photolab.activities.ToolbarActivity;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.Locale;

public abstract class SearchFragment extends ToolbarFragment {

    public static final String TAG = UtilsCommon.getTag("SearchFragment");

    public EditText editText;
    public TextView nothingFoundView;
    public RecyclerView searchList;
    public ProgressBar progressBar;
    public ImageButton closeButton;
    public TextView filterView;

    // NOTE: make sure this field is trimmed and lowercased
    @State
    protected String mLastTrimmedText;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.search_fragment, container, false);
        return mainView;
    }

    /**
     * A string resource id, resolved by setHint(int), so it must name a real resource.
     */
    public abstract int getHintTextRes();

    /**
     * A string resource id passed to setText(int) on the nothing-found view.
     */
    public abstract int getNothingFoundTextRes();

    @Override
    public final void onPause() {
        // Returns to pan mode so that the resize mode set in onResume applies only while this
        // fragment is resumed.
        adjustSoftInputMode(false);
        super.onPause();

        // Clear focus and hide the keyboard
        View currentFocus = getActivity().getCurrentFocus();
        // Clearing focus and hiding the keyboard happen only when some view has focus. With no
        // focused view, nothing is hidden.
        if (currentFocus != null) {
            currentFocus.clearFocus();
            hideKeyboard();
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        adjustSoftInputMode(true);

        // editText is null until onViewCreated has run, so the keyboard is shown only once the
        // view exists.
        if (UtilsCommon.isDead(this) || editText == null) return;

        Utils.showSoftKeyboard(getActivity(), editText);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final ToolbarActivity activity = (ToolbarActivity) requireActivity();
        final Context context = requireContext();

        searchList = view.findViewById(R.id.search_list);
        // Shares the activity's recycled view pool, so holders can be reused with other lists that
        // use the same pool.
        searchList.setRecycledViewPool(activity.getRecycledViewPool());
        searchList.setNestedScrollingEnabled(false);

        progressBar = view.findViewById(R.id.progressbar);

        LinearLayoutManager llManager = new LinearLayoutManager(context);
        searchList.setLayoutManager(llManager);

        closeButton = (ImageButton) view.findViewById(R.id.search_close_button);
        filterView = (TextView) view.findViewById(R.id.search_filter);

        final ImageButton searchBackButton = (ImageButton) view.findViewById(R.id.search_back_button);
        DrawerArrowDrawable backArrow = new DrawerArrowDrawable(context);
        // The tint comes from colorOnSurface, resolved against closeButton's theme, and falls back
        // to gray if the attribute cannot be resolved.
        backArrow.setColor(MaterialColors.getColor(closeButton, R.attr.colorOnSurface, Color.GRAY));
        // Progress 1 draws the drawable fully in its arrow shape.
        backArrow.setProgress(1f);
        searchBackButton.setImageDrawable(backArrow);

        editText = view.findViewById(R.id.search_edit_text);
        editText.setHint(getHintTextRes());

        nothingFoundView = view.findViewById(R.id.search_nothing_found);
        nothingFoundView.setText(getNothingFoundTextRes());

        searchBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (UtilsCommon.isDead(SearchFragment.this)) return;

                hideKeyboard();
                adjustSoftInputMode(false);
                FragmentActivity ctx = requireActivity();
                // Only a MainBaseActivity host logs the back action and hides search. Other hosts
                // get just the keyboard and input-mode changes.
                if (ctx instanceof MainBaseActivity) {
                    ((MainBaseActivity) ctx).sendBackAnalytics(true);
                    ((MainBaseActivity) ctx).showSearch(false, true);
                }
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (UtilsCommon.isDead(SearchFragment.this)) return;

                // Empty text fires onTextChanged, which sets mLastTrimmedText to null and calls
                // onQueryChanged(null) if a query was showing.
                editText.setText("");
                closeButton.setVisibility(View.GONE);
            }
        });

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!UtilsCommon.isDead(SearchFragment.this)) {
                    // Example: "  Cat " becomes "cat". "   " becomes "" rather than null, because
                    // only an empty raw string maps to null. Locale.US keeps the lowercasing the
                    // same whatever the device locale is.
                    String t = TextUtils.isEmpty(s) ? null : s.toString().trim().toLowerCase(Locale.US);
                    // Duplicate values are dropped. Typing "Cat" and then "cat " gives "cat" both
                    // times, so only the first triggers a callback.
                    if (!TextUtils.equals(mLastTrimmedText, t)) {
                        mLastTrimmedText = t;
                        onQueryChanged(mLastTrimmedText);
                    }
                }
                // The close button follows the raw text, not the normalized value, and is updated
                // even when isDead holds.
                if (TextUtils.isEmpty(s)) {
                    closeButton.setVisibility(View.GONE);
                } else {
                    closeButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

    }

    /**
     * Receives the normalized query, or null when the field is empty. It is called from the text
     * watcher.
     */
    public abstract void onQueryChanged(String query);

    public final void hideKeyboard() {
        if (!UtilsCommon.isDead(this) && editText != null) {
            Utils.hideSoftKeyboard(getActivity(), editText);
        }
    }

    public final void closeSearch() {
        if (UtilsCommon.isDead(this)) return;

        adjustSoftInputMode(false);
        hideKeyboard();
        // Puts the list back and hides the progress bar before the host hides search. These views
        // are set only after onViewCreated.
        searchList.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.INVISIBLE);

        FragmentActivity ctx = requireActivity();
        if (ctx instanceof MainBaseActivity) {
            ((MainBaseActivity) ctx).showSearch(false, true);
        }
    }

    public final void adjustSoftInputMode(final boolean show) {
        if (UtilsCommon.isDead(this)) return;

        Window window = requireActivity().getWindow();
        if (window != null) {
            // Resize shrinks the window to fit above the keyboard, while pan shifts the content
            // instead.
            window.setSoftInputMode(show ? WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE : WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }
    }

    public final void showNothingFound() {
        nothingFoundView.setVisibility(View.INVISIBLE);
        searchList.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
    }

}
