/*
 * Guava Supplier that builds one Media3 player component from the stored context, chosen by mode.
 * Mode 0 gives a renderers factory, mode 1 a media source factory backed by default extractors,
 * mode 2 a track selector and mode 3 the bandwidth meter. Mode 4 and higher build the same media
 * source factory as mode 1.
 */
package unnamed;

import android.content.Context;

import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter;
import androidx.media3.extractor.DefaultExtractorsFactory;

import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableList;

public final class PlayerComponentFactory implements Supplier {
    public final int mode;
    public final Context context;

    public PlayerComponentFactory(Context context, int mode) {
        this.mode = mode;
        this.context = context;
    }

    @Override
    public final Object get() {
        switch (this.mode) {
            case 0:
                return new DefaultRenderersFactory(this.context);
            case 1:
                return new DefaultMediaSourceFactory(this.context, new DefaultExtractorsFactory());
            case 2:
                return new DefaultTrackSelector(this.context);
            case 3:
                // Unlike the other modes, this returns the shared instance from
                // getSingletonInstance rather than a new object, so every mode 3 call yields the
                // same meter.
                DefaultBandwidthMeter bandwidthMeter;
                // Lazily creates the shared bandwidth meter instance
                bandwidthMeter = DefaultBandwidthMeter.getSingletonInstance(this.context);
                return bandwidthMeter;
            default:
                return new DefaultMediaSourceFactory(this.context, new DefaultExtractorsFactory());
        }
    }
}
