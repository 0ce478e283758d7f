/*
 * One class implements many ExoPlayer, AndroidX and WorkManager callback interfaces. The kind
 * fixed at construction chooses what several of the overridden methods do. The extractor factory
 * maps kinds 10 to 14 and 16 to 24 to specific static creators, kinds 6 and 7 choose among
 * listener calls, 15 selects an evaluate path, and 5, 27 and 28 pick Bundle decoders. Other
 * methods, such as release, findEncoders and apply_2, ignore kind entirely.
 */
package unnamed;

import android.net.Uri;
import android.os.Bundle;

import androidx.arch.core.util.Function;
import androidx.media3.common.FlagSet;
import androidx.media3.common.util.ListenerSet;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorsFactory;
import androidx.media3.extractor.wav.WavExtractor;
import androidx.media3.transformer.EncoderSelector;
import androidx.media3.transformer.EncoderUtil;
import androidx.media3.transformer.Transformer;
import androidx.work.impl.model.WorkSpec;

import com.applovin.exoplayer2.e.h_2;
import com.applovin.exoplayer2.g_2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kotlin.collections.CollectionsKt;

public final class Dispatcher implements
        com.applovin.exoplayer2.l.h, com.applovin.exoplayer2.e.l,
        ExtractorsFactory, EncoderSelector,
        Function,
        com.applovin.exoplayer2.d.h.a_2, com.applovin.exoplayer2.l.p.b_2,
        ListenerSet.Event, ListenerSet.IterationFinishedEvent, com.applovin.exoplayer2.g.e.g.a_2, g_2.a_2 {

    // Selects which callback body each method runs.
    public final int kind;

    public Dispatcher(int kind) {
        this.kind = kind;
    }

    public Dispatcher(AnalyticsListener.EventTime time, AudioSink.AudioTrackConfig config, int kind) {
        this.kind = kind;
    }

    @Override
    public void a(Object o, FlagSet flagSet) {
        Transformer.Listener listener = (Transformer.Listener) o;
    }

    @Override
    public void release() {
        // Delegates to the static ReleaseCallbacks.release(), whatever the kind.
        ReleaseCallbacks.release();
    }

    @Override
    public void accept(Object o) {
        // Kind 6 calls b(), kind 7 calls c(), and every other kind calls a() on the same cast
        // listener.
        switch (kind) {
            case 6:
                ((com.applovin.exoplayer2.d.g.a_2) o).b();
                break;
            case 7:
                ((com.applovin.exoplayer2.d.g.a_2) o).c();
                break;
            default:
                ((com.applovin.exoplayer2.d.g.a_2) o).a();
        }
    }

    @Override
    public void invoke(Object o) {
        // Kind 0 calls P(), while kind 1 and all other values fall through to h0().
        switch (kind) {
            case 0:
                ((AnalyticsListener) o).P();
                break;
            case 1:
            default:
                ((AnalyticsListener) o).h0();
        }
    }

    @Override
    public h_2[] a(Uri uri, Map map) {
        // Every branch passes this instance, the uri and the map unchanged to
        // ExtractorsFactoryDefaults.createExtractors, so kind makes no difference here.
        switch (kind) {
            case 10:
                return ExtractorsFactoryDefaults.createExtractors(this, uri, map);
            case 11:
                return ExtractorsFactoryDefaults.createExtractors(this, uri, map);
            case 12:
                return ExtractorsFactoryDefaults.createExtractors(this, uri, map);
            case 13:
                return ExtractorsFactoryDefaults.createExtractors(this, uri, map);
            case 14:
                return ExtractorsFactoryDefaults.createExtractors(this, uri, map);
            case 16:
                return ExtractorsFactoryDefaults.createExtractors(this, uri, map);
            case 17:
                return ExtractorsFactoryDefaults.createExtractors(this, uri, map);
            case 18:
                return ExtractorsFactoryDefaults.createExtractors(this, uri, map);
            case 19:
                return ExtractorsFactoryDefaults.createExtractors(this, uri, map);
            case 20:
                return ExtractorsFactoryDefaults.createExtractors(this, uri, map);
            case 21:
                return ExtractorsFactoryDefaults.createExtractors(this, uri, map);
            case 22:
                return ExtractorsFactoryDefaults.createExtractors(this, uri, map);
            case 23:
                return ExtractorsFactoryDefaults.createExtractors(this, uri, map);
            case 24:
                return ExtractorsFactoryDefaults.createExtractors(this, uri, map);
            default:
                return ExtractorsFactoryDefaults.createExtractors(this, uri, map);
        }
    }

    @Override
    public h_2[] createExtractors() {
        // Each listed kind returns the array from one static factory. Kind 15, like any unlisted
        // value, falls to ExtractorsFactoryDefaults.createDefaultExtractors().
        switch (kind) {
            case 10:
                return com.applovin.exoplayer2.e.a.a_2.e();
            case 11:
                return com.applovin.exoplayer2.e.b.b_2.d();
            case 12:
                return com.applovin.exoplayer2.e.c.b_2.e();
            case 13:
                return com.applovin.exoplayer2.e.e.d.i();
            case 14:
                return com.applovin.exoplayer2.e.f.d.e();
            case 16:
                return com.applovin.exoplayer2.e.g.e.e();
            case 17:
                return com.applovin.exoplayer2.e.g.g.g();
            case 18:
                return com.applovin.exoplayer2.e.h.c.b();
            case 19:
                return com.applovin.exoplayer2.e.i.a_2.b();
            case 20:
                return com.applovin.exoplayer2.e.i.ac.e();
            case 21:
                return com.applovin.exoplayer2.e.i.c.b();
            case 22:
                return com.applovin.exoplayer2.e.i.e.b();
            case 23:
                return com.applovin.exoplayer2.e.i.w.b();
            case 24:
                return com.applovin.exoplayer2.e.j.a_2.d();
            default:
                return ExtractorsFactoryDefaults.createDefaultExtractors();
        }
    }

    @Override
    public Extractor[] b(Uri uri, Map map) {
        // Ignores uri and map and always yields a one-element array holding a new WavExtractor.
        return createWavExtractors();
    }

    public Extractor[] createWavExtractors() {
        return new Extractor[]{new WavExtractor()};
    }

    /**
     * Gets the encoder list for mimeType from EncoderUtil.f, then copies what Iterables.b returns
     * for that list and an androidx.media3.transformer.c built from the same type. It returns the
     * copy unless the copy is empty, in which case it falls back to the unfiltered list.
     */
    public ImmutableList findEncoders(String mimeType) {
        ImmutableList sortedEncoders = EncoderUtil.f(mimeType);
        ImmutableList filteredEncoders =
                ImmutableList.copyOf(Iterables.b(sortedEncoders, new androidx.media3.transformer.c(mimeType)));
        return filteredEncoders.isEmpty() ? sortedEncoders : filteredEncoders;
    }

    @Override
    public boolean evaluate(int level, int row, int column, int z, int tKelvin) {
        // Kind 15 routes the five int arguments to com.applovin.exoplayer2.e.f.d.f, and every
        // other kind uses com.applovin.exoplayer2.g.e.g.c.
        switch (kind) {
            case 15:
                return com.applovin.exoplayer2.e.f.d.f(level, row, column, z, tKelvin);
            default:
                return com.applovin.exoplayer2.g.e.g.c(level, row, column, z, tKelvin);
        }
    }

    @Override
    public Object apply_2(Object o) {
        // Maps a list of WorkInfoPojo to the a() result of each, keeping their order. A null input
        // yields null rather than an empty list.
        List list = (List) o;
        String x = WorkSpec.x;
        ArrayList result;
        if (list != null) {
            Iterable iterable = (Iterable) list;
            // The capacity comes from CollectionsKt.l on the input, and then one element is
            // appended per pojo.
            result = new ArrayList<>(CollectionsKt.l(iterable));
            for (WorkSpec.WorkInfoPojo pojo : (Iterable<WorkSpec.WorkInfoPojo>) iterable) {
                result.add(pojo.a());
            }
        } else {
            result = null;
        }
        return result;
    }

    @Override
    public g_2 fromBundle_2(Bundle bundle) {
        // Kinds 5, 27 and 28 each pick a dedicated static Bundle decoder, and any other kind uses
        // com.applovin.exoplayer2.i.a_2.b.
        switch (kind) {
            case 5:
                return com.applovin.exoplayer2.b.d.b(bundle);
            case 27:
                return com.applovin.exoplayer2.h.a.a_2.b(bundle);
            case 28:
                return com.applovin.exoplayer2.h.a.a_2.a_3.b(bundle);
            default:
                return com.applovin.exoplayer2.i.a_2.b(bundle);
        }
    }

    @Override
    public void invoke(Object o, com.applovin.exoplayer2.l.m runtimeConfiguration) {
        // Casts o and forwards it, with the runtime configuration, to a static helper without
        // consulting kind.
        com.applovin.exoplayer2.a.a_2.i0((com.applovin.exoplayer2.a.b_2) o, runtimeConfiguration);
    }
}
