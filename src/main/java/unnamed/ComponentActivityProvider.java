/*
 * Wraps a ComponentActivity as a no-argument Kotlin function that passes the held activity to the
 * static ComponentActivity.Z and returns its result.
 */
package unnamed;

import androidx.activity.ComponentActivity;

import kotlin.jvm.functions.Function0;

public final class ComponentActivityProvider implements Function0 {

    public final ComponentActivity activity;

    public ComponentActivityProvider(final ComponentActivity activity) {
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        return ComponentActivity.Z(this.activity);
    }
}
