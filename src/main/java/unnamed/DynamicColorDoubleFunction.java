/*
 * Function that pairs a stored double with the Double it is applied to and passes both to
 * DynamicColor.f for kind 0, or to DynamicColor.p for any other kind. A non-Double argument throws
 * ClassCastException.
 */
package unnamed;

import com.google.android.material.color.utilities.DynamicColor;

import java.util.function.Function;

public final class DynamicColorDoubleFunction implements Function {
    public final int kind;
    public final double value;

    public DynamicColorDoubleFunction(double d, int i) {
        this.kind = i;
        this.value = d;
    }

    @Override
    public final Object apply(Object obj) {
        switch (this.kind) {
            case 0:
                return DynamicColor.f(this.value, (Double) obj);
            default:
                return DynamicColor.p(this.value, (Double) obj);
        }
    }
}
