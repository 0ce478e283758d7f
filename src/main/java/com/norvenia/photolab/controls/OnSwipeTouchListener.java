/*
 * Turns raw touch events on a view into tap and vertical swipe callbacks. onTouch hands each
 * MotionEvent to a GestureDetector built with the inner GestureListener. That listener classifies
 * flings and single taps and calls onTap, onSwipeUp or onSwipeDown on the enclosing instance.
 */
package com.norvenia.photolab.controls;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class OnSwipeTouchListener implements View.OnTouchListener
{
    public final GestureDetector gestureDetector;
    public OnSwipeTouchListener (Context context) {
        gestureDetector = new GestureDetector(context, new GestureListener());
    }

    public boolean onTap() { throw null; }

    public void onSwipeDown() { throw null; }

    public void onSwipeUp() { throw null; }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        // The detector's return value tells the view whether the event was consumed.
        return gestureDetector.onTouchEvent(event);
    }

    public final class GestureListener extends GestureDetector.SimpleOnGestureListener {

        private static final int SWIPE_THRESHOLD = 100;
        private static final int SWIPE_VELOCITY_THRESHOLD = 100;

        @Override
        public final boolean onDown(MotionEvent e) {
            // Returning true here makes onTouch report the ACTION_DOWN as consumed, so the view
            // keeps delivering the rest of the gesture that onFling and onSingleTapUp need.
            return true;
        }

        @Override
        public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            boolean result = false;
            try {
                float diffY = e2.getY() - e1.getY();
                float diffX = e2.getX() - e1.getX();
                // The axis with the larger displacement decides the direction; dx 40, dy -150 is
                // vertical and, with speed above 100, a swipe up.
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    // Horizontal swipes are recognized but trigger no callback
                    if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                        result = true;
                    }
                }
                else if (Math.abs(diffY) > SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
                    // Screen y grows downward, so a positive diffY is a downward swipe.
                    if (diffY > 0) {
                        onSwipeDown();
                    } else {
                        onSwipeUp();
                    }
                    result = true;
                }

            }
            catch (Exception exception) {
                // An exception from reading the events or from a callback is printed and the fling
                // reported unhandled, since result is set only after the callbacks return.
                exception.printStackTrace();
            }
            return result;
        }

        @Override
        public final boolean onSingleTapUp(MotionEvent e) {
            onTap();
            return true;
        }

    }

}
