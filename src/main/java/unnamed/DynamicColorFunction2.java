/*
 * Turns three static DynamicColor methods into one Function bound to a fixed DynamicScheme, so
 * DynamicColor values can be mapped through it.
 */
package unnamed;

import com.google.android.material.color.utilities.DynamicColor;
import com.google.android.material.color.utilities.DynamicScheme;

import java.util.function.Function;

public final class DynamicColorFunction2 implements Function {
    public final int type;
    public final DynamicScheme scheme;

    public DynamicColorFunction2(int i, DynamicScheme dynamicScheme) {
        this.type = i;
        this.scheme = dynamicScheme;
    }

    @Override // java.util.function.Function
    public final Object apply(Object obj) {
        int i = this.type;
        DynamicScheme dynamicScheme = this.scheme;
        // Selector 0 calls e, 1 calls h, and every other value falls to m; each gets the input
        // cast to DynamicColor plus the stored scheme.
        switch (i) {
            case 0:
                return DynamicColor.e((DynamicColor) obj, dynamicScheme);
            case 1:
                return DynamicColor.h((DynamicColor) obj, dynamicScheme);
            default:
                return DynamicColor.m((DynamicColor) obj, dynamicScheme);
        }
    }
}
