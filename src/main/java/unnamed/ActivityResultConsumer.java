/*
 * Adapts a FragmentActivity to a Consumer, choosing at construction which of two static
 * FragmentActivity callbacks receives each accepted value: kind 0 expects a Configuration and any
 * other kind an Intent.
 */
package unnamed;

import android.content.Intent;
import android.content.res.Configuration;

import androidx.core.util.Consumer;
import androidx.fragment.app.FragmentActivity;

public final class ActivityResultConsumer implements Consumer {
    public final int kind;
    public final FragmentActivity activity;

    public ActivityResultConsumer(FragmentActivity fragmentActivity, int kind) {
        this.kind = kind;
        this.activity = fragmentActivity;
    }

    @Override
    public final void accept(Object obj) {
        // The kind decides the cast, so a value of the other type throws ClassCastException.
        switch (this.kind) {
            case 0:
                FragmentActivity.c0(this.activity, (Configuration) obj);
                return;
            default:
                FragmentActivity.b0(this.activity, (Intent) obj);
                return;
        }
    }
}
