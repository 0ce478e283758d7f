/*
 * Static wrappers that deliver start- and stop-tracking touch events to a
 * Slider.OnSliderTouchListener. Each casts the Object argument to Slider first, so any other type
 * throws ClassCastException before the listener runs.
 */
package unnamed;

import com.google.android.material.slider.Slider;

public final class SliderTouchHelper {

    // OnSliderTouchListener.onStartTrackingTouch with Slider element
    public static void notifyTouchStart(Slider.OnSliderTouchListener listener, Object slider) {
        listener.onStartTrackingTouch((Slider) slider);
    }

    // OnSliderTouchListener.onStopTrackingTouch with Slider element
    public static void notifyTouchStop(Slider.OnSliderTouchListener listener, Object slider) {
        listener.onStopTrackingTouch((Slider) slider);
    }

}
