/*
 * Static sink whose single method ignores its argument and returns immediately.
 */
package unnamed;

public final class NoOpCallbacks {
	public static void ignore(com.applovin.exoplayer2.e.a_2.f metadataOutput) {
		/* do nothing */
	}
}
