/*
 * Function that maps a DynamicScheme to one of four MaterialDynamicColors entries chosen by
 * variant. Variants 0, 1 and 2 each pick their own method, and any other value falls through to
 * the fourth.
 */
package unnamed;

import com.google.android.material.color.utilities.DynamicScheme;
import com.google.android.material.color.utilities.MaterialDynamicColors;

import java.util.function.Function;

public final class DynamicSchemeMapper implements Function {
    public final int variant;

    public DynamicSchemeMapper(int variant) {
        this.variant = variant;
    }

    @Override
    public final Object apply(Object obj) {
        switch (this.variant) {
            case 0:
                return MaterialDynamicColors.q1((DynamicScheme) obj);
            case 1:
                return MaterialDynamicColors.k0((DynamicScheme) obj);
            case 2:
                return MaterialDynamicColors.F0((DynamicScheme) obj);
            default:
                return MaterialDynamicColors.K1((DynamicScheme) obj);
        }
    }
}
