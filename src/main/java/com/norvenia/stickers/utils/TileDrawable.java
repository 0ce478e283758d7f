/*
 * Builds a background drawable from a color or pattern URI and can fit it to a layout's size.
 * createSizedDrawable calls createDrawable and then sets the bounds, so both follow the same URI
 * rules.
 */
package com.norvenia.stickers.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.net.Uri;

import com.norvenia.stickers.controls.AdjustColorDrawable;
import com.norvenia.stickers.controls.PatternDrawable;
import com.norvenia.stickers.models.Layout;

public class TileDrawable {

    /**
     * Returns null for any URI that is neither a color nor a pattern URI.
     */
    public static Drawable createDrawable(Context context, Uri uri) throws Exception {
        Resources resources = context.getResources();

        Drawable drawable = null;

        if (UriHelper.isColorUri(uri)) {
            // A host of "0" means transparent; any other host is read as hex digits after an added
            // '#', so a host of "ff0000" gives red.
            boolean isTransparent = UriHelper.isColorUri(uri) && "0".equals(uri.getHost());
            drawable = new AdjustColorDrawable(isTransparent ? Color.TRANSPARENT : Color.parseColor("#" + uri.getHost()));
        } else if (UriHelper.isPatternUri(uri)) {
            String id = uri.getHost();
            // The pattern host names a drawable resource, and getDrawableResId throws if it is
            // missing; the cast below needs a bitmap drawable so it can repeat in both directions.
            drawable = resources.getDrawable(Utils.getDrawableResId(context, id));
            ((BitmapDrawable) drawable).setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            drawable = new PatternDrawable(id, drawable);
        }

        return drawable;
    }

    public static Drawable createSizedDrawable(Context context, Uri uri, Layout layout) throws Exception {
        Drawable drawable = createDrawable(context, uri);
        // A null result from createDrawable makes this call throw NullPointerException.
        drawable.setBounds(0, 0, layout.getSize().getWidth(), layout.getSize().getHeight());

        if (drawable instanceof PaintDrawable) {
            ((PaintDrawable) drawable).setIntrinsicWidth(layout.getSize().getWidth());
            ((PaintDrawable) drawable).setIntrinsicHeight(layout.getSize().getHeight());
        }

        return drawable;
    }

}
