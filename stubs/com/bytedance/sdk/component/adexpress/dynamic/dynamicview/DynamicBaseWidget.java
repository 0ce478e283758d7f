// Stand-in for com.bytedance.sdk.component.adexpress.dynamic.dynamicview.DynamicBaseWidget (Pangle ads SDK, not served by any registry).
package com.bytedance.sdk.component.adexpress.dynamic.dynamicview;

import android.content.Context;
import android.widget.FrameLayout;

/** A widget of a dynamically laid out ad. */
public class DynamicBaseWidget extends FrameLayout {
    public DynamicBaseWidget(Context context) {
        super(context);
    }
}
