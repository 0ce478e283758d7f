/*
 * Shows a long-press hint for a view: the constructor registers this object as the anchor's
 * long-click listener, and onLongClick shows the anchor's content description as a tip toast
 * placed beside the anchor. The position comes from the anchor's place in the window, shifted up
 * by the toolbar's window top, and is given to the toast as offsets from the top-right corner.
 */
package com.norvenia.stickers.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;

import com.norvenia.stickers.R;
import com.norvenia.stickers.utils.UtilsCommon;
import com.norvenia.stickers.utils.toast.ToastCompat;
import com.norvenia.stickers.utils.toast.ToastType;
import com.norvenia.stickers.utils.toast.ToastUtils;

public class HintedAdapter implements View.OnLongClickListener
{
    public final View anchor;
    public final int gravity;
    public final int offset;

    public HintedAdapter(View anchor, int gravity)
    {
        this.anchor = anchor;
        // 16dp in pixels, used as the gap between the toast and the anchor.
        this.offset = UtilsCommon.dpToPx(16);
        anchor.setOnLongClickListener(this);
        this.gravity = gravity;
    }

    @Override
    public final boolean onLongClick(View view)
    {
        // Returning false leaves the long click unconsumed. Below, true is returned even when the
        // anchor has no description, so the click is consumed without a toast.
        if(UtilsCommon.isUnavailable(view)) return false;

        View anchor = this.anchor;
        CharSequence message = anchor.getContentDescription();
        if(!TextUtils.isEmpty(message))
        {
            Context context = anchor.getContext();
            int[] pos = new int[2];

            // Stays 0 when the root view has no R.id.toolbar, so y is then the raw window
            // position.
            int statusBarHeight = 0;
            View toolbar = anchor.getRootView().findViewById(R.id.toolbar);
            if(toolbar != null)
            {
                toolbar.getLocationInWindow(pos);
                statusBarHeight = pos[1];
            }

            anchor.getLocationInWindow(pos);
            int x = pos[0];
            int y = pos[1] - statusBarHeight;

            int w = anchor.getWidth();
            int h = anchor.getHeight();
            int screenW = context.getResources().getDisplayMetrics().widthPixels;
            int screenH = context.getResources().getDisplayMetrics().heightPixels;

            ToastCompat toast = ToastUtils.makeToast(context, message.toString(), ToastType.TIP);
            int gravity = this.gravity;
            // with no gravity given, pick one from the anchor's position on screen
            if(gravity == 0)
            {
                // Example with screenW 1080, screenH 1920 and h 100: an anchor at y 50 gets LEFT
                // because 50 < 100, one at x 700, y 900 gets LEFT because it is in the right half,
                // and one at x 200, y 900 gets TOP | LEFT.
                if(y < h || (y < screenH - h && x >= screenW / 2))
                {
                    gravity = Gravity.LEFT;
                }
                else
                {
                    gravity = Gravity.TOP | Gravity.LEFT;
                }
            }

            int xOffset;
            int yOffset;
            // Any other value, including a gravity passed to the constructor, takes the else
            // branch.
            if(gravity == Gravity.LEFT)
            {
                // With TOP | RIGHT the x offset counts from the right edge, so the toast's right
                // edge lands at x - offset, left of the anchor. For example, screenW 1080, x 900
                // and offset 48 give 228, which puts the right edge at 852.
                xOffset = screenW - x + offset;
                yOffset = y + h / 2 - offset;
            }
            else
            {
                // The toast's right edge sits at the anchor's horizontal centre, and its top sits
                // offset pixels above the anchor's top.
                xOffset = screenW - x - w / 2;
                yOffset = y - offset;
            }

            toast.setGravity(Gravity.TOP | Gravity.RIGHT, xOffset, yOffset);
            toast.show();
        }
        return true;
    }
}
