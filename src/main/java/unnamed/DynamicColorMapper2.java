/*
 * A Function that turns a DynamicScheme into one MaterialDynamicColors entry, with colorId, fixed
 * at construction, choosing which static accessor runs. Thirty accessors can be reached: ids 0 to
 * 28 each have their own case, and every other value goes to the default.
 */
package unnamed;

import com.google.android.material.color.utilities.DynamicScheme;
import com.google.android.material.color.utilities.MaterialDynamicColors;

import java.util.function.Function;

public final class DynamicColorMapper2 implements Function {
    /**
     * Example: colorId 5 calls R1, while 29, 100 or -1 all call A.
     */
    public final int colorId;

    public DynamicColorMapper2(int i) {
        this.colorId = i;
    }

    @Override // java.util.function.Function
    public final Object apply(Object obj) {
        // A case's number is the only link between callers and a color, so changing a number
        // changes which color every caller built with that id receives.
        switch (this.colorId) {
            case 0:
                return MaterialDynamicColors.A1((DynamicScheme) obj);
            case 1:
                return MaterialDynamicColors.b0((DynamicScheme) obj);
            case 2:
                return MaterialDynamicColors.N1((DynamicScheme) obj);
            case 3:
                return MaterialDynamicColors.r1((DynamicScheme) obj);
            case 4:
                return MaterialDynamicColors.p1((DynamicScheme) obj);
            case 5:
                return MaterialDynamicColors.R1((DynamicScheme) obj);
            case 6:
                return MaterialDynamicColors.f0((DynamicScheme) obj);
            case 7:
                return MaterialDynamicColors.N((DynamicScheme) obj);
            case 8:
                return MaterialDynamicColors.h0((DynamicScheme) obj);
            case 9:
                return MaterialDynamicColors.U1((DynamicScheme) obj);
            case 10:
                return MaterialDynamicColors.i0((DynamicScheme) obj);
            case 11:
                return MaterialDynamicColors.B0((DynamicScheme) obj);
            case 12:
                return MaterialDynamicColors.c0((DynamicScheme) obj);
            case 13:
                return MaterialDynamicColors.s1((DynamicScheme) obj);
            case 14:
                return MaterialDynamicColors.W((DynamicScheme) obj);
            case 15:
                return MaterialDynamicColors.n1((DynamicScheme) obj);
            case 16:
                return MaterialDynamicColors.m((DynamicScheme) obj);
            case 17:
                return MaterialDynamicColors.T0((DynamicScheme) obj);
            case 18:
                return MaterialDynamicColors.o1((DynamicScheme) obj);
            case 19:
                return MaterialDynamicColors.W1((DynamicScheme) obj);
            case 20:
                return MaterialDynamicColors.I0((DynamicScheme) obj);
            case 21:
                return MaterialDynamicColors.G1((DynamicScheme) obj);
            case 22:
                return MaterialDynamicColors.P((DynamicScheme) obj);
            case 23:
                return MaterialDynamicColors.q0((DynamicScheme) obj);
            case 24:
                return MaterialDynamicColors.t0((DynamicScheme) obj);
            case 25:
                return MaterialDynamicColors.z0((DynamicScheme) obj);
            case 26:
                return MaterialDynamicColors.P1((DynamicScheme) obj);
            case 27:
                return MaterialDynamicColors.w((DynamicScheme) obj);
            case 28:
                return MaterialDynamicColors.y((DynamicScheme) obj);
            // An id with no matching case gets A here instead of raising an error.
            default:
                return MaterialDynamicColors.A((DynamicScheme) obj);
        }
    }
}
