/*
 * Static helpers that call the two a overloads of a sample sink, each adding a trailing 0
 * argument.
 */
package unnamed;

import java.io.IOException;

public final class ExtractorUtil {
    /**
     * Returns the sink's int result unchanged. Any IOException thrown by the call propagates to
     * the caller.
     */
    public static int readSample(com.applovin.exoplayer2.e.x sampleSink, com.applovin.exoplayer2.k.g inputReader, int i, boolean z) throws IOException {
        return sampleSink.a(inputReader, i, z, 0);
    }

    public static void appendData(com.applovin.exoplayer2.e.x sampleSink, com.applovin.exoplayer2.l.y dataBuffer, int i) {
        sampleSink.a(dataBuffer, i, 0);
    }
}
