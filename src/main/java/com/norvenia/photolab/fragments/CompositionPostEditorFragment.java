/*
 * Hosts a single-field editor for a post description. The field is prefilled from the arguments,
 * limited by input filters, and offers hashtag suggestions in a popup anchored to the root view.
 * Saving goes through the button, which done-style keyboard actions also trigger, and the trimmed
 * text goes to the activity if it implements DescriptionEditor. In edit mode the button tracks
 * whether the text differs from the original, and back press shows a leave dialog when changes
 * would be lost. Keyboard visibility, selection changes and back press all call
 * refreshAutocomplete or dismissPopup to keep the popup in step with the cursor.
 */
package com.norvenia.photolab.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.informe.barbify.R;
import com.norvenia.analytics.vmanalytics.EventParams;
import com.norvenia.photolab.activities.ToolbarActivity;
import com.norvenia.photolab.adapters.HashTagPresenter;
import com.norvenia.photolab.client.CompositionAPI;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.utils.TrimFilter;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper;
import com.norvenia.photolab.utils.autocomplete.Autocomplete;
import com.norvenia.photolab.utils.autocomplete.AutocompleteCallback;
import com.norvenia.photolab.utils.autocomplete.CharPolicy;
import com.norvenia.photolab.utils.hashtaghelper.HashTagHelper;
import com.norvenia.photolab.utils.lifecycle.OnBackPressedListener;
import com.norvenia.stickers.utils.UtilsCommon;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener;
import net.yslibrary.android.keyboardvisibilityevent.SimpleUnregistrar;

public class CompositionPostEditorFragment extends ToolbarFragment {

    public static final String TAG = UtilsCommon.getTag("CompositionPostEditorFragment");

    /**
     * Caps the text at 1000 characters, the same figure the counter in the text watcher counts
     * down from; Android applies the filters in array order, so the length limit runs before
     * TrimFilter.
     */
    public final InputFilter[] inputFilters = new InputFilter[]{
            new InputFilter.LengthFilter(1000), new TrimFilter()
    };

    public EditText editText;
    public Autocomplete autocomplete;

    /**
     * Re-feeds the whole text to the autocomplete as an empty edit at the cursor (start equal to
     * the cursor, count 0), so suggestions are recomputed for the token under it. It does nothing
     * while a range is selected, when there is no cursor (-1), or while the popup is already open.
     * It is static and takes the fragment so the keyboard and accessibility listeners can share
     * it.
     */
    public static void refreshAutocomplete(CompositionPostEditorFragment fragment) {
        if (fragment.autocomplete != null) {
            int selectionStart = fragment.editText.getSelectionStart();
            int selectionEnd = fragment.editText.getSelectionEnd();
            // only for a collapsed, valid cursor
            if (selectionStart == selectionEnd && selectionStart != -1 && !fragment.autocomplete.isPopupShowing()) {
                fragment.autocomplete.onTextChanged(fragment.editText.getText(), selectionStart, selectionStart, 0);
            }
        }
    }

    @Nullable
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_composition_post_editor, container, false);
    }

    /**
     * Set in onViewCreated from the keyboard listener registration; stays null if registration
     * threw, which onDestroyView allows for.
     */
    public SimpleUnregistrar keyboardUnregistrar;

    @Override
    public final void onDestroyView() {
        // Removes the keyboard listener and closes any open popup so neither keeps acting after
        // the view is torn down.
        super.onDestroyView();

        if (keyboardUnregistrar != null) {
            keyboardUnregistrar.unregister();
        }
        if (autocomplete != null && autocomplete.isPopupShowing()) {
            autocomplete.dismissPopup();
        }
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ToolbarActivity activity = (ToolbarActivity) getActivity();
        editText = view.findViewById(android.R.id.edit);
        // Without arguments the original text is null and edit mode is off.
        String text = getArguments() != null ? getArguments().getString(Intent.EXTRA_TEXT, null) : null;
        boolean isEdit = getArguments() != null && getArguments().getBoolean("is_edit");

        // Only the field is hidden when tags on share are off; the rest of the setup still runs
        // against it.
        if (!Settings.isShowTagsOnShare(activity)) {
            editText.setVisibility(View.GONE);
        }

        // Prefills only on first creation; after recreation the EditText restores its own text,
        // and setting it again would overwrite the user's edits.
        if (savedInstanceState == null && !TextUtils.isEmpty(text)) {
            editText.setText(text);
        }

        HashTagPresenter hashTagPresenter = new HashTagPresenter(this);
        AutocompleteCallback<CompositionAPI.Tag> autocompleteCallback
                = new AutocompleteCallback<CompositionAPI.Tag>() {
            @Override
            public final boolean onPopupItemClicked(Editable editable, CompositionAPI.Tag item) {
                String fullText = editable.toString();
                int cursor = editText.getSelectionStart();
                // Searches backwards from just before the cursor for the '#' that starts the
                // token, or from the text length if there is no selection. Example: in "hi #ca"
                // with the cursor at 6, the search starts at 5 and finds '#' at 3. A cursor at 0
                // gives a start of -1, which finds nothing.
                int hashIndex = fullText.lastIndexOf('#', cursor < 0 ? fullText.length() : cursor - 1);
                if (hashIndex != -1) {
                    int hashIndexPlus = hashIndex + 1;
                    int tokenEnd = HashTagHelper.findTokenEnd(hashIndexPlus, editable);
                    String replacement = item.term + " ";
                    // Replaces everything from after the '#' to the token end with the term and a
                    // space, keeping the '#'. Continuing the example, if the token ends at 6 and
                    // the term is "cats", the text becomes "hi #cats " and the cursor lands at 4 +
                    // 5 = 9.
                    editable.replace(hashIndexPlus, tokenEnd, replacement);
                    editText.setSelection(hashIndexPlus + replacement.length());
                    return true;
                }
                // With no '#' before the cursor the text is left untouched and the click is
                // reported as not handled.
                return false;
            }
        };

        Drawable popupBackground = ContextCompat.getDrawable(activity, R.drawable.hashtag_popup_bg);
        // CharPolicy decides when the popup opens, HashTagPresenter supplies the items, and the
        // callback above inserts the chosen one; the root view is the popup's anchor.
        Autocomplete.Builder<CompositionAPI.Tag> builder = new Autocomplete.Builder<>(editText);
        builder.backgroundDrawable = popupBackground;
        builder.policy = new CharPolicy();
        builder.anchorView = view;
        builder.presenter = hashTagPresenter;
        builder.callback = autocompleteCallback;
        if (builder.source == null) {
            throw new RuntimeException("Autocomplete needs a source!");
        }
        autocomplete = new Autocomplete<>(builder);

        final Button button = view.findViewById(android.R.id.button1);
        // In edit mode the button is labelled as save, and the text watcher below controls whether
        // it is enabled.
        if (isEdit) {
            button.setText(R.string.mixes_comments_save);
        }
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (UtilsCommon.isDead(CompositionPostEditorFragment.this)) {
                    return;
                }
                // The description is delivered only when the host activity implements
                // DescriptionEditor; otherwise the click does nothing. Surrounding whitespace is
                // trimmed before delivery.
                if (activity instanceof DescriptionEditor) {
                    String desc = editText.getText().toString().trim();
                    ((DescriptionEditor) activity).onDescriptionSaved(v, desc);
                }
            }
        });

        final TextView charsCounter = (TextView) view.findViewById(R.id.left_chars_counter);
        editText.setFilters(inputFilters);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String str = s.toString().trim();
                if (isEdit) {
                    // Compares the trimmed text with the untrimmed original, treating null and
                    // empty as equal. For example, original "cat" and typed "cat " trim to the
                    // same string, so the button is disabled.
                    boolean hasChanges = !(TextUtils.equals(str, text)
                            || (TextUtils.isEmpty(str) && TextUtils.isEmpty(text)));
                    button.setEnabled(hasChanges);
                }

                // The remaining count appears once fewer than 500 characters are left, meaning
                // more than 500 trimmed characters. With 620 characters it shows 380; with exactly
                // 500, 500 is not below 500, so it stays hidden.
                int currentMax = 1000;
                int left = currentMax - str.length();
                if (left < 500) {
                    charsCounter.setVisibility(View.VISIBLE);
                    charsCounter.setText(Integer.toString(left));
                } else {
                    charsCounter.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done, go, next, send and search act as a tap on the button, including its
                // liveness and DescriptionEditor checks; other actions fall through to default
                // handling.
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO
                        || actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_SEND
                        || actionId == EditorInfo.IME_ACTION_SEARCH) {
                    button.performClick();
                    return true;
                }
                return false;
            }
        });

        editText.setOnClickListener(new View.OnClickListener() {
            // Held by this listener instance, so the tap event is logged once per view creation
            // rather than on every tap.
            boolean analyticsLogged;

            @Override
            public void onClick(View v) {
                if (UtilsCommon.isDead(CompositionPostEditorFragment.this)) {
                    return;
                }
                if (!analyticsLogged) {
                    analyticsLogged = true;
                    Context context = getContext();
                    AnalyticsWrapper.getInstance(context).logEvent("add_description_tapped", EventParams.builder().build(), false);
                }
            }
        });

        HashTagHelper.Creator.create(editText, null).handle(editText);

        OnBackPressedListener onBackPressedListener = new OnBackPressedListener() {
            @Override
            public final boolean onBackPressed(boolean onCreate) {
                if (UtilsCommon.isDead(CompositionPostEditorFragment.this)) {
                    return false;
                }

                // Hide autocomplete popup
                if (autocomplete != null && autocomplete.isPopupShowing()) {
                    autocomplete.dismissPopup();
                    if (!onCreate) {
                        return true;
                    }
                }

                String desc = editText.getText().toString().trim();
                boolean warn = isEdit
                        ? !(TextUtils.equals(desc, text)
                        || (TextUtils.isEmpty(desc) && TextUtils.isEmpty(text)))
                        : desc.length() > 0;
                if (warn) {
                    LeaveDialogFragment.show(activity, true, onCreate);
                    return true;
                }

                return false;
            }
        };

        activity.backPressedOwner.addListener(onBackPressedListener);

        KeyboardVisibilityEventListener keyboardVisibilityEventListener = new KeyboardVisibilityEventListener() {
            @Override
            public final void onVisibilityChanged(boolean isOpen) {
                if (UtilsCommon.isDead(CompositionPostEditorFragment.this)) {
                    return;
                }
                if (autocomplete != null) {
                    // Hide autocomplete popup
                    if (!isOpen && autocomplete.isPopupShowing()) {
                        autocomplete.dismissPopup();
                    }
                    //reinit autocomplete
                    else if (isOpen && !autocomplete.isPopupShowing()) {
                        refreshAutocomplete(CompositionPostEditorFragment.this);
                    }
                }
            }
        };

        SimpleUnregistrar unregistrar = null;
        // A failed registration is printed and swallowed, leaving keyboardUnregistrar null; the
        // editor still works, just without keyboard-driven popup handling.
        try {
            unregistrar = (SimpleUnregistrar) KeyboardVisibilityEvent.INSTANCE.registerEventListener(activity, keyboardVisibilityEventListener);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        keyboardUnregistrar = unregistrar;

        editText.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void sendAccessibilityEvent(View host, int eventType) {
                super.sendAccessibilityEvent(host, eventType);
                if (UtilsCommon.isDead(CompositionPostEditorFragment.this)) {
                    return;
                }
                // Selection moves arrive as accessibility events. The refresh is posted to run on
                // a later pass of the main thread, after the current event finishes, and liveness
                // is checked again when it runs.
                if (eventType == AccessibilityEvent.TYPE_VIEW_TEXT_SELECTION_CHANGED) {
                    editText.post(new Runnable() {
                        @Override
                        public void run() {
                            if (UtilsCommon.isDead(CompositionPostEditorFragment.this)) {
                                return;
                            }
                            refreshAutocomplete(CompositionPostEditorFragment.this);
                        }
                    });
                }
            }
        });

        // Only on first creation in edit mode, the keyboard is opened 500 ms later, with a
        // liveness check because the view may be gone by then.
        if (savedInstanceState == null && isEdit) {
            editText.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (UtilsCommon.isDead(CompositionPostEditorFragment.this)) {
                        return;
                    }
                    Utils.showSoftKeyboard(getActivity(), editText);
                }
            }, 500L);
        }
    }

    /**
     * Implemented by a host activity that receives the saved description; from is the view that
     * was clicked.
     */
    public interface DescriptionEditor {
        void onDescriptionSaved(View from, String description);
    }
}
