// Stand-in for com.lyft.android.scissors.CropViewConfig (Lyft scissors, not served by any registry).
package com.lyft.android.scissors;

import android.content.Context;
import android.util.AttributeSet;

/** Settings of the crop view, named as MyCropView and MyTouchManager read them. */
class CropViewConfig {
    /** Viewport aspect ratio (width / height); 0 follows the image's own ratio. */
    float a;
    /** Largest scale a pinch may reach. */
    float b = 10f;
    /** Smallest scale; MyTouchManager replaces it with the scale that covers the viewport. */
    float c;
    /** Padding in pixels between the view's edges and the viewport. */
    int d;

    /**
     * The config for a crop view inflated with attrs. The app declares no crop-view attributes, so
     * every view gets the defaults above.
     */
    static CropViewConfig a(Context context, AttributeSet attrs) {
        return new CropViewConfig();
    }
}
