/*
 * Holds three Functions and, when applied to a DynamicScheme, passes all three plus the scheme to
 * DynamicColor.j when kind is 0, or to DynamicColor.s for any other kind, and returns that call's
 * result. Arguments that are not a DynamicScheme fail the cast.
 */
package unnamed;

import com.google.android.material.color.utilities.DynamicColor;
import com.google.android.material.color.utilities.DynamicScheme;

import java.util.function.Function;

public final class DynamicColorPairFunction implements Function {
   public final int kind;
   public final Function primary;
   public final Function secondary;
   public final Function tertiary;

   /**
    * The three functions are stored in the order given and reach j and s in that same order.
    */
   public DynamicColorPairFunction(int kind, Function primary, Function secondary, Function tertiary) {
      this.kind = kind;
      this.primary = primary;
      this.secondary = secondary;
      this.tertiary = tertiary;
   }

   @Override
   public final Object apply(Object dynamicScheme) {
      switch (this.kind) {
         case 0:
            return DynamicColor.j(this.primary, this.secondary, this.tertiary, (DynamicScheme)dynamicScheme);
         default:
            return DynamicColor.s(this.primary, this.secondary, this.tertiary, (DynamicScheme)dynamicScheme);
      }
   }
}
