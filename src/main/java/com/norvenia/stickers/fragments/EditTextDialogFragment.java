/*
 * Builds its own full-screen view: a toolbar with close and apply actions above a centred,
 * multi-line EditText styled from the passed TextStyle. The close icon, the apply item and a
 * cancel (back or touch outside) all end in sendResult. The resultSent flag lets only the first of
 * these through, so a cancel after apply cannot overwrite the text. The typed text survives
 * recreation through the saved state; the arguments supply only the starting text.
 */
package com.norvenia.stickers.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.appcompat.widget.Toolbar;
import androidx.core.util.Pair;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.norvenia.stickers.R;
import com.norvenia.stickers.models.TextStyle;
import com.norvenia.stickers.utils.AnalyticsHelper;
import com.norvenia.stickers.utils.UtilsCommon;

/**
 * Full-screen editor of a text sticker's text. The host activity supplies the toolbar through
 * {@link ToolbarCreator}. The outcome goes to the fragment manager that showed the dialog as a
 * fragment result under {@link #RESULT_KEY}: "text" holds the new text, or is absent when the
 * edit was cancelled.
 */
public class EditTextDialogFragment extends AppCompatDialogFragment {
    public static final String TAG = "EditTextDialogFragment";
    public static final String RESULT_KEY = "EditTextDialogFragment.result";

    /**
     * Implemented by activities that host the editor, so the dialog's toolbar looks like theirs.
     */
    public interface ToolbarCreator {
        /**
         * Inflates a toolbar for container without attaching it: first is the view to add, second
         * the toolbar inside it.
         */
        Pair<View, Toolbar> createToolbar(ViewGroup container, int iconRes, View.OnClickListener listener, int titleRes);
    }

    /**
     * Created in onCreateView and null before it, which onSaveInstanceState checks for.
     */
    public EditText editText;
    /**
     * Set by the first sendResult, so each instance delivers at most one result.
     */
    public boolean resultSent;

    /**
     * The result is delivered to this same fm, since sendResult posts through
     * getParentFragmentManager. A null text opens an empty field.
     */
    public static void show(FragmentManager fm, String text, TextStyle textStyle) {
        final Bundle args = new Bundle();
        args.putString("text", text);
        args.putParcelable("text_style", textStyle);
        final EditTextDialogFragment fragment = new EditTextDialogFragment();
        fragment.setArguments(args);
        fragment.show(fm, TAG);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Drops the dialog's own title bar, because the toolbar built in onCreateView takes its
        // place; theme 0 keeps the default theme.
        setStyle(STYLE_NO_TITLE, 0);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        final Window window = dialog.getWindow();
        if (window != null) {
            // SOFT_INPUT_STATE_VISIBLE opens the keyboard with the dialog. ADJUST_RESIZE shrinks
            // the window above the keyboard, so the weighted text field stays in view.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        final Dialog dialog = getDialog();
        final Window window = dialog != null ? dialog.getWindow() : null;
        if (window != null) {
            // Done in onStart, once the dialog window exists. Without this the window would wrap
            // its content instead of filling the screen.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Context context = requireContext();
        final LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(getResources().getColor(R.color.stckr_edit_text_collage_dim));

        final View.OnClickListener closeListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (UtilsCommon.isDead(EditTextDialogFragment.this)) return;
                AnalyticsHelper.trackBackButton(v.getContext(), true);
                // A null text is the cancel case: the result goes out without a "text" entry.
                finish(null);
            }
        };

        final FragmentActivity activity = getActivity();
        final Toolbar toolbar;
        // An activity implementing ToolbarCreator supplies an inflated toolbar, whose wrapper view
        // is what gets added. Otherwise a plain Toolbar with the same icon, listener and title is
        // built here.
        if (activity instanceof ToolbarCreator) {
            final Pair<View, Toolbar> pair = ((ToolbarCreator) activity)
                    .createToolbar(root, R.drawable.stckr_ic_close, closeListener, R.string.edit_panel_text);
            root.addView(pair.first);
            toolbar = pair.second;
        } else {
            toolbar = new Toolbar(context);
            toolbar.setNavigationIcon(R.drawable.stckr_ic_close);
            toolbar.setNavigationOnClickListener(closeListener);
            toolbar.setTitle(R.string.edit_panel_text);
            root.addView(toolbar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        // Added in code on whichever toolbar was chosen, so both branches share the one menu
        // listener below.
        final MenuItem apply = toolbar.getMenu().add(Menu.NONE, R.id.stckr_text_apply, Menu.NONE, R.string.editor_hint_apply);
        apply.setIcon(R.drawable.stckr_ic_done);
        apply.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Other items are left unconsumed.
                if (item.getItemId() != R.id.stckr_text_apply || UtilsCommon.isDead(EditTextDialogFragment.this)) {
                    return false;
                }
                // Sends the text as typed, blank included; deciding what a blank text means is
                // left to the receiver.
                finish(editText.getText().toString());
                return true;
            }
        });

        final Bundle args = getArguments();
        editText = new EditText(context);
        editText.setGravity(Gravity.CENTER);
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        editText.setBackgroundColor(Color.TRANSPARENT);
        // Without a style the field keeps the default EditText look.
        final TextStyle textStyle = args != null ? (TextStyle) args.getParcelable("text_style") : null;
        if (textStyle != null) {
            textStyle.stylize(editText);
            TextStyle.adoptFontToPreview(editText, textStyle);
        }
        // The saved state wins over the arguments, so a recreated dialog shows what was typed. For
        // example, opened with "Hi" and edited to "Hi there" before a rotation, it comes back
        // showing "Hi there".
        final String text = savedInstanceState != null ? savedInstanceState.getString("edit_text")
                : args != null ? args.getString("text") : null;
        editText.setText(text != null ? text : "");
        editText.setSelection(editText.length());
        // A height of 0 with weight 1 gives the field all the space below the toolbar.
        root.addView(editText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        editText.requestFocus();
        return root;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        if (editText != null) {
            outState.putString("edit_text", editText.getText().toString());
        }
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        // Passes false here, whereas the toolbar's close icon passes true.
        AnalyticsHelper.trackBackButton(requireContext(), false);
        // A cancel reports the same empty result as the close icon.
        sendResult(null);
    }

    public final void finish(String text) {
        // The result is sent before dismissing. dismissAllowingStateLoss still works after the
        // host has saved its state.
        sendResult(text);
        dismissAllowingStateLoss();
    }

    public final void sendResult(String text) {
        // Guards against a second result, for example a cancel arriving after apply or close has
        // already sent one.
        if (resultSent) {
            return;
        }
        resultSent = true;
        final Bundle result = new Bundle();
        if (text != null) {
            result.putString("text", text);
        }
        // The parent manager is the fm given to show, where the host registered its listener under
        // RESULT_KEY.
        getParentFragmentManager().setFragmentResult(RESULT_KEY, result);
    }
}
