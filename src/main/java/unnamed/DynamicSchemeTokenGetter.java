/*
 * Dispatches like a Function over a DynamicScheme: a constructor-fixed index chooses one of thirty
 * static MaterialDynamicColors accessors, and apply returns that accessor's result. The accessor
 * set differs from DynamicSchemeColorGetter's, so the same index reaches a different accessor in
 * each class. For example, index 0 calls N0 here but e1 there, and index 28 calls a here but l0
 * there.
 */
package unnamed;

import com.google.android.material.color.utilities.DynamicScheme;
import com.google.android.material.color.utilities.MaterialDynamicColors;

import java.util.function.Function;

// The argument is a DynamicScheme.
public final class DynamicSchemeTokenGetter implements Function {
  /**
   * Values 0 to 28 select their own case. Anything else falls to x1, so an out-of-range index
   * never throws.
   */
  public final int index;

  public DynamicSchemeTokenGetter(int index) {
    this.index = index;
  }

  @Override
  public final Object apply(Object obj) {
    int index = this.index;
    // A non-DynamicScheme argument fails at the cast in the chosen branch with ClassCastException.
    // A null argument passes the cast unchanged.
    switch (index) {
      case 0:
        return MaterialDynamicColors.N0((DynamicScheme) obj);
      case 1:
        return MaterialDynamicColors.J((DynamicScheme) obj);
      case 2:
        return MaterialDynamicColors.h((DynamicScheme) obj);
      case 3:
        return MaterialDynamicColors.Y((DynamicScheme) obj);
      case 4:
        return MaterialDynamicColors.O1((DynamicScheme) obj);
      case 5:
        return MaterialDynamicColors.V1((DynamicScheme) obj);
      case 6:
        return MaterialDynamicColors.H1((DynamicScheme) obj);
      case 7:
        return MaterialDynamicColors.S1((DynamicScheme) obj);
      case 8:
        return MaterialDynamicColors.v0((DynamicScheme) obj);
      case 9:
        return MaterialDynamicColors.P0((DynamicScheme) obj);
      case 10:
        return MaterialDynamicColors.l((DynamicScheme) obj);
      case 11:
        return MaterialDynamicColors.V((DynamicScheme) obj);
      case 12:
        return MaterialDynamicColors.T1((DynamicScheme) obj);
      case 13:
        return MaterialDynamicColors.b((DynamicScheme) obj);
      case 14:
        return MaterialDynamicColors.a1((DynamicScheme) obj);
      case 15:
        return MaterialDynamicColors.c((DynamicScheme) obj);
      case 16:
        return MaterialDynamicColors.F1((DynamicScheme) obj);
      case 17:
        return MaterialDynamicColors.h1((DynamicScheme) obj);
      case 18:
        return MaterialDynamicColors.E1((DynamicScheme) obj);
      case 19:
        return MaterialDynamicColors.d0((DynamicScheme) obj);
      case 20:
        return MaterialDynamicColors.w0((DynamicScheme) obj);
      case 21:
        return MaterialDynamicColors.L1((DynamicScheme) obj);
      case 22:
        return MaterialDynamicColors.J0((DynamicScheme) obj);
      case 23:
        return MaterialDynamicColors.e((DynamicScheme) obj);
      case 24:
        return MaterialDynamicColors.V0((DynamicScheme) obj);
      case 25:
        return MaterialDynamicColors.B1((DynamicScheme) obj);
      case 26:
        return MaterialDynamicColors.s0((DynamicScheme) obj);
      case 27:
        return MaterialDynamicColors.v((DynamicScheme) obj);
      case 28:
        return MaterialDynamicColors.a((DynamicScheme) obj);
      // Reached for index 29 and for any negative or larger value.
      default:
        return MaterialDynamicColors.x1((DynamicScheme) obj);
    }
  }
}
