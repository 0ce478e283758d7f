package com.norvenia.stickers.editor;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentResultListener;

import com.norvenia.stickers.R;
import com.norvenia.stickers.controls.CollageView;
import com.norvenia.stickers.controls.ListColorPicker;
import com.norvenia.stickers.controls.ListFontPicker;
import com.norvenia.stickers.controls.ListTextStylePicker;
import com.norvenia.stickers.controls.StickerDrawable;
import com.norvenia.stickers.controls.TextStickerDrawable;
import com.norvenia.stickers.fragments.AbsEditorFragment;
import com.norvenia.stickers.fragments.EditTextDialogFragment;
import com.norvenia.stickers.models.TextStyle;
import com.norvenia.stickers.utils.UtilsCommon;

/**
 * The panel of a focused text sticker: its style, font and colour lists, and the text editor
 * ({@link EditTextDialogFragment}), which opens at once for a new sticker that still shows the
 * add_text placeholder. A new sticker whose text is never typed is removed again.
 */
public class TextEditPanel extends EditPanel implements ListTextStylePicker.OnStyleChangedListener,
        ListFontPicker.OnFontChangedListener, ListColorPicker.OnColorChangedListener {

    @Override
    public int getTitleResId() {
        return R.string.edit_panel_text;
    }

    @Override
    public int getLayoutId() {
        return R.layout.stckr_edit_panel_text;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getChildFragmentManager().setFragmentResultListener(EditTextDialogFragment.RESULT_KEY, this,
                new FragmentResultListener() {
                    @Override
                    public void onFragmentResult(@NonNull String requestKey, @NonNull Bundle result) {
                        onTextEdited(result.getString("text"));
                    }
                });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = super.onCreateView(inflater, container, savedInstanceState);
        final ViewGroup pickers = view.findViewById(R.id.stckr_text_panel);
        final Context context = requireContext();
        final TextStickerDrawable sticker = getTextSticker();
        final TextStyle style = sticker != null ? sticker.textStyle : TextStyle.getDefaultTextStyle();

        final ListTextStylePicker stylePicker = new ListTextStylePicker(context, style);
        stylePicker.setOnStyleChangedListener(this);
        pickers.addView(stylePicker);

        final ListFontPicker fontPicker = new ListFontPicker(context, sticker != null ? sticker.typefaceId : null);
        fontPicker.fontAdapter.fontListener = this;
        pickers.addView(fontPicker);

        final ListColorPicker colorPicker = new ListColorPicker(context,
                sticker != null ? sticker.textColor : style.getAdjustableColor(), true);
        colorPicker.colorListener = this;
        pickers.addView(colorPicker);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (savedInstanceState == null && isPlaceholder(getTextSticker())) {
            // Posted, so the panel is attached before the dialog opens over it.
            view.post(new Runnable() {
                @Override
                public void run() {
                    updateText();
                }
            });
        }
    }

    @Nullable
    public final TextStickerDrawable getTextSticker() {
        final StickerDrawable sticker = getFocusedSticker();
        return sticker instanceof TextStickerDrawable ? (TextStickerDrawable) sticker : null;
    }

    public final boolean isPlaceholder(@Nullable TextStickerDrawable sticker) {
        return sticker != null && getString(R.string.add_text).equals(sticker.getText());
    }

    /**
     * Opens the text editor for the focused text sticker; the placeholder text is not offered for
     * editing.
     */
    public final void updateText() {
        if (UtilsCommon.isDead(this)) {
            return;
        }
        final TextStickerDrawable sticker = getTextSticker();
        final FragmentManager fm = getChildFragmentManager();
        if (sticker == null || fm.isStateSaved() || fm.findFragmentByTag(EditTextDialogFragment.TAG) != null) {
            return;
        }
        EditTextDialogFragment.show(fm, isPlaceholder(sticker) ? "" : sticker.getText(), sticker.textStyle);
    }

    /**
     * A non-blank text replaces the sticker's text and is reported to the editor as a finished
     * change. Without one (cancel or blank), a sticker that still shows the placeholder is
     * removed, which the editor takes as a cancelled add; an edited sticker keeps its text.
     */
    public final void onTextEdited(@Nullable String text) {
        final CollageView collage = getCollageView();
        final TextStickerDrawable sticker = getTextSticker();
        if (collage == null || sticker == null) {
            return;
        }
        if (TextStickerDrawable.splitLines(text) != null) {
            final boolean added = isPlaceholder(sticker);
            sticker.setText(text, getString(R.string.add_text));
            collage.invalidate();
            if (added) {
                // The typed text is where a later back press returns to, not the placeholder.
                savedChanges = captureState();
            }
            final Fragment parent = getParentFragment();
            if (parent instanceof AbsEditorFragment) {
                ((AbsEditorFragment) parent).stickerStateListener.onStickerChanged(sticker, false);
            }
        } else if (isPlaceholder(sticker)) {
            collage.removeSticker(sticker);
            collage.invalidate();
        }
    }

    @Override
    public void onStyleChanged(TextStyle style) {
        final TextStickerDrawable sticker = getTextSticker();
        if (sticker == null) {
            return;
        }
        sticker.textStyle = style;
        style.stylize(sticker);
        sticker.needsRedraw = true;
        invalidateCollage();
    }

    @Override
    public void onFontChanged(String fontId) {
        final TextStickerDrawable sticker = getTextSticker();
        if (sticker != null) {
            sticker.setTypefaceId(fontId);
            invalidateCollage();
        }
    }

    @Override
    public void onColorChanged(int color) {
        final TextStickerDrawable sticker = getTextSticker();
        if (sticker != null) {
            sticker.setTextColor(color);
            invalidateCollage();
        }
    }

    public final void invalidateCollage() {
        final CollageView collage = getCollageView();
        if (collage != null) {
            collage.invalidate();
        }
    }
}
