/*
 * Three stubs that ignore their arguments: two always return null and one does nothing.
 */
package unnamed;

public final class AppLovinHelpers {
    public static com.applovin.exoplayer2.v resolveNone(com.applovin.exoplayer2.g.a_2.a_3 entry) {
        return null;
    }

    public static void noOpConfigure(com.applovin.exoplayer2.g.a_2.a_3 entry, com.applovin.exoplayer2.ac.a_2 builder) {
    }

    public static byte[] loadNullBytes(com.applovin.exoplayer2.g.a_2.a_3 entry) {
        return null;
    }
}
