/*
 * Static methods that take a com.applovin.exoplayer2.m.n listener plus event arguments and ignore
 * all of them, so a call changes no state even when the listener is null.
 */
package unnamed;

/**
 * Helper stubs for default no-op methods in com.applovin.exoplayer2 listener interfaces.
 * Each stub does nothing.
 */
public final class EventListenerStubs {

    public static void onDataReady(com.applovin.exoplayer2.m.n listener, int windowIndex, long mediaPosition) {}

    /**
     * The argument order is long then int, the reverse of onDataReady.
     */
    public static void onPositionChanged(com.applovin.exoplayer2.m.n listener, long windowIndex, int contentPosition) {}

    public static void onDecoderEnabled(com.applovin.exoplayer2.m.n listener, com.applovin.exoplayer2.c.e decoderCounters) {}

    public static void onMediaLoad(com.applovin.exoplayer2.m.n listener, com.applovin.exoplayer2.m.o mediaLoadData) {}

    public static void onLoadCompleted(com.applovin.exoplayer2.m.n listener, com.applovin.exoplayer2.v dataSpec, com.applovin.exoplayer2.c.h trackFormat) {}

    public static void onError(com.applovin.exoplayer2.m.n listener, Exception error) {}

    /**
     * output may be any object, since it is never read.
     */
    public static void onRenderStart(com.applovin.exoplayer2.m.n listener, Object output, long mediaLoadData) {}

    public static void onDecoderName(com.applovin.exoplayer2.m.n listener, String dataSpec) {}

    public static void onDecoderInitialized(com.applovin.exoplayer2.m.n listener, String window, long trackFormat, long duration) {}

    /**
     * Marked deprecated, so call sites get deprecation warnings, but it behaves like the other
     * stubs.
     */
    @Deprecated
    public static void onInputFormatChanged(com.applovin.exoplayer2.m.n listener, com.applovin.exoplayer2.v decoderCounters) {}

    public static void onDecoderDisabled(com.applovin.exoplayer2.m.n listener, com.applovin.exoplayer2.c.e mediaLoadData) {}
}
