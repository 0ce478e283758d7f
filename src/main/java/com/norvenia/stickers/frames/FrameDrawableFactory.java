/*
 * Builds a drawable from a Frame according to its type: 1 is a nine-patch resource, 2 a color, 3 a
 * tiled bitmap resource and 4 a layered list. Any other type, or a missing resource, falls back to
 * a color frame with color 0.
 */
package com.norvenia.stickers.frames;

import android.content.Context;
import android.content.res.Resources;

import com.norvenia.stickers.utils.Utils;

public abstract class FrameDrawableFactory {

    public static FrameDrawable create(Context context, Frame frame) {
        // A null frame yields null instead of a fallback drawable.
        if (frame == null) return null;

        try {
            String value = frame.value;
            switch (frame.type) {
                case 1:
                    return new NinePathFrameDrawable(context, frame, Utils.getDrawableResId(context, value));
                case 2:
                    return new ColorFrameDrawable(context, frame, value);
                case 3:
                    return new TileBitmapFrameDrawable(context, frame, Utils.getDrawableResId(context, value));
                case 4:
                    return new LayerFrameDrawable(context, frame, value);
                default:
                    return new ColorFrameDrawable(context, frame);
            }
        } catch (Resources.NotFoundException ignored) {}

        return new ColorFrameDrawable(context, frame);
    }
}
