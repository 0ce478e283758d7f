// Stand-in for np.dcc.protect.EntryPoint (runtime of a DEX-to-native protector; no registry serves it).
package np.dcc.protect;

/** Would bind a class's native methods to the protector's library; there is no such library here. */
public final class EntryPoint {
    private EntryPoint() {
    }

    public static void stub(int classIndex) {
    }
}
