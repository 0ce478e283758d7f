/*
 * Adapts one of thirty static MaterialDynamicColors accessors to java.util.function.Function. A
 * fixed index given at construction picks the accessor. Each apply casts its argument and returns
 * the accessor's result unchanged, so one class can stand in for thirty separate lambdas. The
 * index is final, so an instance always picks the same accessor.
 */
package unnamed;

import com.google.android.material.color.utilities.DynamicScheme;
import com.google.android.material.color.utilities.MaterialDynamicColors;

import java.util.function.Function;

// The argument is a DynamicScheme.
public final class DynamicSchemeColorGetter implements Function {
  /**
   * Indices 0 to 28 map to their own case. Any other value, such as 29, a negative or a large
   * number, selects w1 through the default branch rather than failing.
   */
  public final int index;

  public DynamicSchemeColorGetter(int index) {
    this.index = index;
  }

  @Override
  public final Object apply(Object obj) {
    // The cast happens inside each branch, so a non-DynamicScheme argument throws
    // ClassCastException whatever the index. A null argument passes the cast and reaches the
    // accessor as null.
    switch (index) {
      case 0:
        return MaterialDynamicColors.e1((DynamicScheme) obj);
      case 1:
        return MaterialDynamicColors.D0((DynamicScheme) obj);
      case 2:
        return MaterialDynamicColors.I((DynamicScheme) obj);
      case 3:
        return MaterialDynamicColors.b1((DynamicScheme) obj);
      case 4:
        return MaterialDynamicColors.p0((DynamicScheme) obj);
      case 5:
        return MaterialDynamicColors.j1((DynamicScheme) obj);
      case 6:
        return MaterialDynamicColors.n0((DynamicScheme) obj);
      case 7:
        return MaterialDynamicColors.d1((DynamicScheme) obj);
      case 8:
        return MaterialDynamicColors.O((DynamicScheme) obj);
      case 9:
        return MaterialDynamicColors.i((DynamicScheme) obj);
      case 10:
        return MaterialDynamicColors.U((DynamicScheme) obj);
      case 11:
        return MaterialDynamicColors.v1((DynamicScheme) obj);
      case 12:
        return MaterialDynamicColors.U0((DynamicScheme) obj);
      case 13:
        return MaterialDynamicColors.D((DynamicScheme) obj);
      case 14:
        return MaterialDynamicColors.L0((DynamicScheme) obj);
      case 15:
        return MaterialDynamicColors.H((DynamicScheme) obj);
      case 16:
        return MaterialDynamicColors.u((DynamicScheme) obj);
      case 17:
        return MaterialDynamicColors.L((DynamicScheme) obj);
      case 18:
        return MaterialDynamicColors.t((DynamicScheme) obj);
      case 19:
        return MaterialDynamicColors.E((DynamicScheme) obj);
      case 20:
        return MaterialDynamicColors.n((DynamicScheme) obj);
      case 21:
        return MaterialDynamicColors.g1((DynamicScheme) obj);
      case 22:
        return MaterialDynamicColors.W0((DynamicScheme) obj);
      case 23:
        return MaterialDynamicColors.C0((DynamicScheme) obj);
      case 24:
        return MaterialDynamicColors.m1((DynamicScheme) obj);
      case 25:
        return MaterialDynamicColors.Q((DynamicScheme) obj);
      case 26:
        return MaterialDynamicColors.X0((DynamicScheme) obj);
      case 27:
        return MaterialDynamicColors.y1((DynamicScheme) obj);
      case 28:
        return MaterialDynamicColors.l0((DynamicScheme) obj);
      // For example, index 29 and index -1 both land here and return w1 of the scheme.
      default:
        return MaterialDynamicColors.w1((DynamicScheme) obj);
    }
  }
}
