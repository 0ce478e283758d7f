// Stand-in for com.bytedance.sdk.component.adexpress.dynamic.dynamicview.e (Pangle ads SDK, not served by any registry).
package com.bytedance.sdk.component.adexpress.dynamic.dynamicview;

/** Animation hook of a dynamic ad widget; b() resets the widget's running animations. */
public interface e {
    void b();
}
