/*
 * Forwards touch start and stop to a RangeSlider touch listener; each method casts the source to
 * RangeSlider, so any other object throws ClassCastException.
 */
package unnamed;

import com.google.android.material.slider.RangeSlider;

public final class RangeSliderTouchDispatcher {
    public static void onStartTrackingTouch(RangeSlider.OnSliderTouchListener onSliderTouchListener, Object obj) {
        onSliderTouchListener.onStartTrackingTouch((RangeSlider) obj);
    }

    public static void onStopTrackingTouch(RangeSlider.OnSliderTouchListener onSliderTouchListener, Object obj) {
        onSliderTouchListener.onStopTrackingTouch((RangeSlider) obj);
    }
}
