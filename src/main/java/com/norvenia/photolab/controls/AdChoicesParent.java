/*
 * Intercepts taps on a native-ad container. A second ACTION_DOWN within 3650 ms of the recorded
 * one opens the ad's AdChoices link in a browsable VIEW activity instead of reaching the children.
 * The ad and its AdChoices view are set through public fields, and touches pass through until both
 * are set and a child exists.
 */
package com.norvenia.photolab.controls;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.facebook.ads.NativeAd;

public class AdChoicesParent extends FrameLayout {
    public NativeAd nativeAd;
    public View adChoicesView;
    /**
     * Time in ms of the tap that opened the current window. It starts at 0, so the first tap
     * always falls outside the window and is only recorded.
     */
    public long lastTapTime;

    public AdChoicesParent(Context context) {
        super(context);
    }

    public AdChoicesParent(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdChoicesParent(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AdChoicesParent(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public final boolean onInterceptTouchEvent(MotionEvent event) {
        if (adChoicesView != null && nativeAd != null
                && event.getAction() == MotionEvent.ACTION_DOWN
                && getChildCount() > 0) {
            // Example: taps at 10000 and 12000 ms differ by 2000, which is under 3650, so the
            // second opens the link. lastTapTime is not updated on that path, so later taps
            // measured from 10000 still open it.
            long now = System.currentTimeMillis();
            // a second tap shortly after the previous one opens the AdChoices page
            if (now - lastTapTime < 3650) {
                final ViewParent parent = adChoicesView.getParent();
                if (parent instanceof View) {
                    try {
                        Intent browse = new Intent();
                        browse.setAction(Intent.ACTION_VIEW);
                        browse.addCategory(Intent.CATEGORY_BROWSABLE);
                        browse.setData(Uri.parse(nativeAd.getAdChoicesLinkUrl()));
                        ((View) parent).getContext().startActivity(browse);
                        // Returning true takes the gesture away from the children.
                        return true;
                    } catch (Throwable e) {
                        // Any failure, such as no activity for the link, is printed and the event
                        // falls through to normal dispatch.
                        e.printStackTrace();
                    }
                }
            } else {
                lastTapTime = now;
            }
        }
        return super.onInterceptTouchEvent(event);
    }
}
