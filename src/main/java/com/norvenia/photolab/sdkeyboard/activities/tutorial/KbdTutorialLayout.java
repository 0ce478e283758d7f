package com.norvenia.photolab.sdkeyboard.activities.tutorial;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.informe.barbify.R;
import com.norvenia.stickers.utils.UtilsCommon;

/**
 * The hint that SdKbdTutorialActivity shows in a popup for one step of the keyboard tutorial. The
 * hint sits just above the keyboard, so keyboardHeight is kept up to date by the activity's layout
 * listener. FINISH is a closing card with a button whose id is android.R.id.closeButton.
 */
public class KbdTutorialLayout extends FrameLayout {

    /**
     * The steps in the order they are shown; the ordinal plus 1 is the logged stepId.
     */
    public enum Screen {
        ENTER_TEXT_2(R.string.sd_kbd_tutorial_enter_text),
        TAP_TO_COPY(R.string.sd_kbd_tutorial_tap_to_copy),
        TAP_OK(R.string.sd_kbd_tutorial_tap_ok),
        TAP_TO_SEND(R.string.sd_kbd_tutorial_tap_to_send),
        FINISH(R.string.sd_kbd_tutorial_finish);

        public final int textRes;

        Screen(int textRes) {
            this.textRes = textRes;
        }
    }

    public final Screen screen;
    public int keyboardHeight;
    private final View hint;

    public KbdTutorialLayout(Context context, View anchor, Screen screen) {
        super(context);
        this.screen = screen;
        this.keyboardHeight = keyboardHeightOf(anchor);

        int padding = UtilsCommon.dpToPx(16);
        GradientDrawable bubble = new GradientDrawable();
        bubble.setColor(Color.WHITE);
        bubble.setCornerRadius(UtilsCommon.dpToPx(12));

        TextView text = new TextView(context);
        text.setText(screen.textRes);
        text.setTextColor(Color.BLACK);
        text.setTextSize(16);
        text.setGravity(Gravity.CENTER);

        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        card.setPadding(padding, padding, padding, padding);
        card.setBackground(bubble);
        card.addView(text);

        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.leftMargin = lp.rightMargin = padding;
        if (screen == Screen.FINISH) {
            setBackgroundColor(0x99000000);
            Button close = new Button(context);
            close.setId(android.R.id.closeButton);
            close.setText(R.string.sd_kbd_tutorial_close);
            card.addView(close);
            lp.gravity = Gravity.CENTER;
        } else {
            lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        }
        hint = card;
        addView(card, lp);
        refresh();
    }

    /**
     * Moves the hint above the keyboard's current height; FINISH stays centred.
     */
    public void refresh() {
        if (screen == Screen.FINISH) {
            return;
        }
        LayoutParams lp = (LayoutParams) hint.getLayoutParams();
        int bottom = keyboardHeight + UtilsCommon.dpToPx(16);
        if (lp.bottomMargin != bottom) {
            lp.bottomMargin = bottom;
            hint.setLayoutParams(lp);
        }
    }

    /**
     * The part of the window that the soft keyboard covers below the view, 0 when it is hidden.
     */
    public static int keyboardHeightOf(View view) {
        Rect visible = new Rect();
        view.getWindowVisibleDisplayFrame(visible);
        int height = view.getRootView().getHeight() - visible.bottom;
        return Math.max(0, height);
    }
}
