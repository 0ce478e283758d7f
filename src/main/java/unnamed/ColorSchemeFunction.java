/*
 * A Function whose behaviour is chosen by kind. Kinds 0 to 2 pass the applied DynamicScheme, along
 * with the stored DynamicColor, TonalPalette or Hct, to a DynamicColor static helper. Any other
 * kind passes the applied Hct to TemperatureCache.a together with the stored cache.
 */
package unnamed;

import com.google.android.material.color.utilities.DynamicColor;
import com.google.android.material.color.utilities.DynamicScheme;
import com.google.android.material.color.utilities.Hct;
import com.google.android.material.color.utilities.TemperatureCache;
import com.google.android.material.color.utilities.TonalPalette;

import java.util.function.Function;

public final class ColorSchemeFunction implements Function {
    public final int kind;
    public final Object target;

    public ColorSchemeFunction(Object obj, int i) {
        this.kind = i;
        this.target = obj;
    }

    @Override
    public final Object apply(Object obj) {
        // The runtime type of target must match the kind, or the cast throws ClassCastException;
        // for example, kind 1 with an Hct target fails.
        switch (this.kind) {
            case 0:
                return DynamicColor.c((DynamicColor) this.target, (DynamicScheme) obj);
            case 1:
                DynamicScheme dynamicScheme = (DynamicScheme) obj;
                return DynamicColor.b((TonalPalette) this.target, dynamicScheme);
            case 2:
                DynamicScheme dynamicScheme2 = (DynamicScheme) obj;
                return DynamicColor.d((Hct) this.target, dynamicScheme2);
            default:
                return TemperatureCache.a((TemperatureCache) this.target, (Hct) obj);
        }
    }
}
