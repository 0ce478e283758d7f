/*
 * Passes texture-output callbacks from one producer into a MultipleInputVideoGraph, tagging each
 * with the input index fixed at construction.
 */
package unnamed;

import androidx.media3.common.GlTextureInfo;
import androidx.media3.effect.GlTextureProducer;
import androidx.media3.effect.MultipleInputVideoGraph;

public final class GraphInputListener implements GlTextureProducer.Listener {
    public final MultipleInputVideoGraph graph;
    public final int inputIndex;

    public GraphInputListener(MultipleInputVideoGraph multipleInputVideoGraph, int i) {
        this.graph = multipleInputVideoGraph;
        this.inputIndex = i;
    }

    @Override // androidx.media3.effect.GlTextureProducer.Listener
    public final void b(GlTextureProducer glTextureProducer, GlTextureInfo glTextureInfo, long timestamp, long extra) {
        // Only the first timestamp reaches the graph; the fourth long parameter is dropped.
        MultipleInputVideoGraph.a(this.graph, this.inputIndex, glTextureProducer, glTextureInfo, timestamp);
    }
}
