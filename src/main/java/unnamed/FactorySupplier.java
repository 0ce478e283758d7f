/*
 * Supplier that passes its stored int to one of two static factory methods on the same class in
 * the repackaged player code: d for mode 0, and c for any other mode.
 */
package unnamed;

import com.applovin.exoplayer2.common.base.Supplier;

public final class FactorySupplier implements Supplier {
    public final int mode;
    public final int value;

    public FactorySupplier(int value, int mode) {
        this.mode = mode;
        this.value = value;
    }

    @Override
    public final Object get() {
        int mode = this.mode;
        int value = this.value;
        switch (mode) {
            case 0:
                return com.applovin.exoplayer2.f.a_2.a_3.d(value);
            default:
                return com.applovin.exoplayer2.f.a_2.a_3.c(value);
        }
    }
}
