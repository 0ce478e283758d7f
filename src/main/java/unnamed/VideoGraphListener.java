/*
 * Listens for two frame events and forwards each to a static method on MultipleInputVideoGraph,
 * together with the stored graph. A processed input frame passes its packed int to c. A rendered
 * texture passes the producer, the texture info and the presentation time to d.
 */
package unnamed;

import androidx.media3.common.GlTextureInfo;
import androidx.media3.common.OnInputFrameProcessedListener;
import androidx.media3.effect.GlTextureProducer;
import androidx.media3.effect.MultipleInputVideoGraph;

public final class VideoGraphListener implements OnInputFrameProcessedListener, GlTextureProducer.Listener {
    public final MultipleInputVideoGraph graph;

    public VideoGraphListener(MultipleInputVideoGraph graph) {
        this.graph = graph;
    }

    @Override
    public void onInputFrameProcessed(int packedInt, long presentationTimeUs) {
        MultipleInputVideoGraph.c(this.graph, packedInt);
    }

    @Override
    public void onTextureRendered(GlTextureProducer producer, GlTextureInfo textureInfo,
                                   long presentationTimeUs, long elapsedRealtimeMs) {
        MultipleInputVideoGraph.d(
                this.graph, producer, textureInfo, presentationTimeUs);
    }
}
