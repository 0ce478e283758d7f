/*
 * Forwards a value change to a RangeSlider listener, casting the source object to RangeSlider
 * first.
 */
package unnamed;

import com.google.android.material.slider.RangeSlider;

public final class RangeSliderDispatcher {
    public static void onValueChange(RangeSlider.OnChangeListener onChangeListener, Object obj, float f, boolean z) {
        onChangeListener.onValueChange((RangeSlider) obj, f, z);
    }
}
