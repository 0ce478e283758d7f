// Stand-in for com.bytedance.sdk.component.adexpress.dynamic.dynamicview.DynamicImageView (Pangle ads SDK, not served by any registry).
package com.bytedance.sdk.component.adexpress.dynamic.dynamicview;

import android.content.Context;

/** The image widget of a dynamically laid out ad; it hosts the ImageView. */
public class DynamicImageView extends DynamicBaseWidget {
    public DynamicImageView(Context context) {
        super(context);
    }
}
