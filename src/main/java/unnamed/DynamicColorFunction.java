/*
 * Wraps a stored Function as a new Function over DynamicScheme values. Mode 0 calls DynamicColor.q
 * and any other mode calls DynamicColor.a, each with the delegate and the scheme. Arguments that
 * are not a DynamicScheme fail the cast with ClassCastException.
 */
package unnamed;

import com.google.android.material.color.utilities.DynamicColor;
import com.google.android.material.color.utilities.DynamicScheme;

import java.util.function.Function;

public final class DynamicColorFunction implements Function {
    public final int mode;
    public final Function delegate;

    public DynamicColorFunction(int mode, Function delegate) {
        this.mode = mode;
        this.delegate = delegate;
    }

    @Override
    public final Object apply(Object dynamicScheme) {
        switch (this.mode) {
            case 0:
                return DynamicColor.q(this.delegate, (DynamicScheme) dynamicScheme);
            default:
                return DynamicColor.a(this.delegate, (DynamicScheme) dynamicScheme);
        }
    }
}
