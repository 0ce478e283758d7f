/*
 * Function that maps a Material DynamicScheme to the result of one static MaterialDynamicColors
 * method. The method is picked by kind from 30 targets: kinds 0 to 28 each map to a distinct
 * method, and every other value, negative ones included, falls to t1. Each instance is fixed to
 * one method, so it can be passed anywhere a java.util.function.Function is expected.
 */
package unnamed;

import com.google.android.material.color.utilities.DynamicScheme;
import com.google.android.material.color.utilities.MaterialDynamicColors;

import java.util.function.Function;

public final class DynamicColorMapper implements Function {

    /**
     * Index into the switch in apply. It is set once in the constructor, so an instance always
     * calls the same method.
     */
    public final int kind;

    public DynamicColorMapper(int i) {
        this.kind = i;
    }

    @Override // java.util.function.Function
    public final Object apply(Object obj) {
        switch (this.kind) {
            // Cases follow kind order. Inserting or reordering a case changes what every later
            // kind returns, so callers that pass fixed kind numbers would get different methods.
            case 0:
                return MaterialDynamicColors.C1((DynamicScheme) obj);
            case 1:
                return MaterialDynamicColors.f1((DynamicScheme) obj);
            case 2:
                return MaterialDynamicColors.X((DynamicScheme) obj);
            case 3:
                return MaterialDynamicColors.K0((DynamicScheme) obj);
            case 4:
                return MaterialDynamicColors.m0((DynamicScheme) obj);
            case 5:
                return MaterialDynamicColors.D1((DynamicScheme) obj);
            case 6:
                return MaterialDynamicColors.C((DynamicScheme) obj);
            case 7:
                return MaterialDynamicColors.o0((DynamicScheme) obj);
            case 8:
                return MaterialDynamicColors.u0((DynamicScheme) obj);
            case 9:
                return MaterialDynamicColors.G0((DynamicScheme) obj);
            case 10:
                return MaterialDynamicColors.S((DynamicScheme) obj);
            case 11:
                return MaterialDynamicColors.S0((DynamicScheme) obj);
            case 12:
                return MaterialDynamicColors.s((DynamicScheme) obj);
            case 13:
                return MaterialDynamicColors.q((DynamicScheme) obj);
            case 14:
                return MaterialDynamicColors.y0((DynamicScheme) obj);
            case 15:
                return MaterialDynamicColors.K((DynamicScheme) obj);
            case 16:
                return MaterialDynamicColors.B((DynamicScheme) obj);
            case 17:
                return MaterialDynamicColors.F((DynamicScheme) obj);
            case 18:
                return MaterialDynamicColors.R((DynamicScheme) obj);
            case 19:
                return MaterialDynamicColors.z((DynamicScheme) obj);
            case 20:
                return MaterialDynamicColors.c1((DynamicScheme) obj);
            case 21:
                return MaterialDynamicColors.e0((DynamicScheme) obj);
            case 22:
                return MaterialDynamicColors.r((DynamicScheme) obj);
            case 23:
                return MaterialDynamicColors.k1((DynamicScheme) obj);
            case 24:
                return MaterialDynamicColors.p((DynamicScheme) obj);
            case 25:
                return MaterialDynamicColors.i1((DynamicScheme) obj);
            case 26:
                return MaterialDynamicColors.z1((DynamicScheme) obj);
            case 27:
                return MaterialDynamicColors.H0((DynamicScheme) obj);
            case 28:
                return MaterialDynamicColors.Z0((DynamicScheme) obj);
            // Catches kind 29 and any out-of-range value, such as 30 or -1, so such kinds map to
            // t1 rather than throwing.
            default:
                return MaterialDynamicColors.t1((DynamicScheme) obj);
        }
    }
}
