package unnamed

import android.graphics.Bitmap
import android.os.Bundle
import android.text.Layout
import androidx.media3.common.Bundleable
import androidx.media3.common.TrackGroup
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.common.text.Cue
import androidx.media3.common.text.CueGroup
import androidx.media3.common.util.BundleableUtil
import androidx.media3.common.util.Consumer
import androidx.media3.exoplayer.drm.DrmSessionEventListener
import androidx.media3.extractor.DefaultExtractorsFactory
import androidx.media3.extractor.metadata.id3.Id3Decoder
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.google.android.datatransport.Transformer
import com.google.android.gms.tasks.SuccessContinuation
import com.google.common.primitives.Ints
import com.google.firebase.crashlytics.internal.model.CrashlyticsReport
import com.google.firebase.crashlytics.internal.model.serialization.CrashlyticsReportJsonTransform
import com.google.firebase.messaging.ProtoEncoderDoNotUse
import com.google.firebase.messaging.reporting.MessagingClientEventExtension
import com.google.firebase.ml.modeldownloader.CustomModel
import com.google.firebase.ml.modeldownloader.FirebaseMlException
import com.google.firebase.ml.modeldownloader.internal.FirebaseMlLogEvent
import com.google.firebase.perf.v1.PerfMetric
import com.google.firebase.remoteconfig.internal.ConfigFetchHandler
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.lang.reflect.Constructor
import java.nio.charset.Charset
import androidx.media3.common.util.ListenerSet
import androidx.media3.exoplayer.analytics.AnalyticsListener
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.common.collect.ImmutableList
import androidx.media3.extractor.Extractor

/**
 * Branches of MultiPurposeDispatcher that are lambdas of media3/ExoPlayer, Firebase (Crashlytics, messaging,
 * ML model downloader, perf, remote config), datatransport and Play Billing internals; left out of the build
 * (see README): the served libraries hold the originals and no built code dispatches these ops.
 */
class MultiPurposeDispatcherLibraryBranches (public val mode:Int): Transformer<Any?, Any??>, Continuation<Any?, Any?>, SuccessContinuation<Any?, Nothing?>, AcknowledgePurchaseResponseListener, ListenerSet.Event<AnalyticsListener?>,Bundleable.Creator<Bundleable>, Consumer<DrmSessionEventListener.EventDispatcher>,DefaultExtractorsFactory.ExtensionLoader.ConstructorSupplier,Id3Decoder.FramePredicate{

    override fun accept(p0: DrmSessionEventListener.EventDispatcher) {
        p0 as DrmSessionEventListener.EventDispatcher
        p0.b()

    }


    /**
     * Modes 0 and 5 give UTF-8 JSON bytes, mode 3 encoded bytes, and any other mode expects a
     * PerfMetric; another input type throws ClassCastException.
     */
    override fun apply(p0: Any?): Any {
        when(mode){
            0->{
                p0 as CrashlyticsReport
                return CrashlyticsReportJsonTransform.a.b(p0).toByteArray(Charset.forName("UTF-8"))
            }
            3->{
                p0 as MessagingClientEventExtension
                val buffer = ByteArrayOutputStream()
                try {
                    ProtoEncoderDoNotUse.a.a(p0, buffer)
                } catch (ignored: IOException) {
                    // can't happen, since the byte buffer will grow as needed
                }
                return buffer.toByteArray()

            }
            5->{
                p0 as FirebaseMlLogEvent
                return FirebaseMlLogEvent.a.b(p0).toByteArray(Charset.forName("UTF-8"))
            }
            else ->{
                p0 as PerfMetric
                return p0.o();
            }
        }


    }

    override fun getConstructor(): Constructor<out Extractor?>? {
        when(mode){
            // FLAC is reached only by reflection; a missing class throws ClassNotFoundException to
            // the caller, and null is returned when the library reports it is unavailable.
            12->{
                val flacExtractorClass =
                    Class.forName("androidx.media3.decoder.flac.FlacLibrary")
                val isFlacAvailable = flacExtractorClass.getMethod("isAvailable")
                // Boolean.TRUE == uses equals, so a null result from invoke counts as unavailable.
                if (java.lang.Boolean.TRUE == isFlacAvailable.invoke(null)) {
                    return Class.forName("androidx.media3.decoder.flac.FlacExtractor")
                        .asSubclass<Extractor?>(Extractor::class.java)
                        .getConstructor(Int::class.javaPrimitiveType)

                } else {
                    return null
                }
            }
            else->{
                // Any other mode takes the MIDI extractor's no-argument constructor, unlike
                // FLAC's, which takes an int.
                return Class.forName("androidx.media3.decoder.midi.MidiExtractor")
                    .asSubclass<Extractor?>(Extractor::class.java)
                    .getConstructor()
            }

        }

    }

    override fun fromBundle(p0: Bundle) :Bundleable{
        when(mode){
            0->{
                // checkNotNull throws IllegalStateException when the nested bundle or the int
                // array is absent, so both keys are required.
                val trackGroup = TrackGroup.j.fromBundle(
                    checkNotNull<Bundle?>(
                        p0.getBundle(TrackSelectionOverride.e)
                    )
                ) as TrackGroup
                return TrackSelectionOverride(
                    trackGroup,
                    Ints.asList(*checkNotNull<IntArray?>(p0.getIntArray(TrackSelectionOverride.f)))
                )
            }
            3->{
                val trackGroup = TrackGroup.j.fromBundle(
                    checkNotNull<Bundle?>(
                        p0.getBundle(Tracks.Group.h)
                    )
                ) as TrackGroup
                val trackSupport = p0.getIntArray(Tracks.Group.i)
                // Missing support or selection arrays default to trackGroup.c zeros or false
                // values, one per track.
                val tracksSupport =if (trackSupport != null) trackSupport else IntArray(trackGroup.c)
                val tracksSelected = p0.getBooleanArray(Tracks.Group.j)
                val tracksSelectedBool =
                    if (tracksSelected != null) tracksSelected
                    else BooleanArray(trackGroup.c)
                return Tracks.Group(
                    trackGroup,
                    p0.getBoolean(Tracks.Group.k, false),
                    tracksSupport,
                    tracksSelectedBool
                )
            }
            5->{
                val builder: Cue.Builder = Cue.Builder()
                val text = p0.getCharSequence(Cue.t)
                if (text != null) {
                    builder.a = text
                }
                val textAlignment = p0.getSerializable(Cue.u) as Layout.Alignment?
                if (textAlignment != null) {
                    builder.c = textAlignment
                }
                val multiRowAlignment = p0.getSerializable(Cue.v) as Layout.Alignment?
                if (multiRowAlignment != null) {
                    builder.d = multiRowAlignment
                }
                val bitmap = p0.getParcelable(Cue.w) as Bitmap?
                if (bitmap != null) {
                    builder.b = bitmap
                }
                // Position and its type are read only as a pair; if either key is missing, both
                // keep the builder defaults.
                if (p0.containsKey(Cue.x) && p0.containsKey(Cue.y)) {
                    builder.e = p0.getFloat(Cue.x)
                    builder.f = p0.getInt(Cue.y)
                }
                if (p0.containsKey(Cue.z)) {
                    builder.g = (p0.getInt(Cue.z))
                }
                if (p0.containsKey(Cue.A)) {
                    builder.h = (p0.getFloat(Cue.A))
                }
                if (p0.containsKey(Cue.B)) {
                    builder.i = (p0.getInt(Cue.B))
                }
                // Same pairing for size and its type: both keys or neither.
                if (p0.containsKey(Cue.D) && p0.containsKey(Cue.C)) {
                    builder.k = p0.getFloat(Cue.D)
                    builder.j = p0.getInt(Cue.C)
                }
                if (p0.containsKey(Cue.E)) {
                    builder.l = p0.getFloat(Cue.E)
                }
                if (p0.containsKey(Cue.F)) {
                    builder.m = p0.getFloat(Cue.F)
                }
                if (p0.containsKey(Cue.G)) {
                    builder.o = p0.getInt(Cue.G)
                    builder.n = (true)
                }
                // Must stay after the block above: n ends true only when key G is present and key
                // H is true; an absent H reads false and clears it.
                if (!p0.getBoolean(Cue.H, false)) {
                    builder.n = (false)
                }
                if (p0.containsKey(Cue.I)) {
                    builder.p = p0.getInt(Cue.I)
                }
                if (p0.containsKey(Cue.J)) {
                    builder.q = (p0.getFloat(Cue.J))
                }
                return builder.a();
            }
            else->{
                // A missing cue list yields an empty list; a missing time reads as 0 from getLong.
                val bundleList = p0.getParcelableArrayList<Bundle?>(CueGroup.f)
                val cues =
                    if (bundleList == null) ImmutableList.of()
                    else BundleableUtil.a<Cue?>(Cue.K, bundleList)
                val presentationTimeUs = p0.getLong(CueGroup.g)
                return CueGroup(cues, presentationTimeUs)

            }

        }

    }

    override fun invoke(p0: AnalyticsListener?) {
        when(mode){
            0 -> {
                p0 as AnalyticsListener
                p0.u0()
                p0.z0()
            }
            else -> {
                p0 as AnalyticsListener
                p0.e0()
                p0.O()


            }

        }
    }


    override fun then(p0: Task<Any?>): Any? {
        when(mode){
            4->{

                return Tasks.forException<Any?>(
                    FirebaseMlException("Model download in bad state - please retry",
                        FirebaseMlException.INTERNAL)
                )

            }
            else->{
                p0 as Task<CustomModel>
                // A failure keeps its exception; a failure without one is reported as
                // cancellation.
                if (!p0.isSuccessful()) {
                    return if (null != p0.exception) {
                        Tasks.forException<Any?>((p0.exception)!!)
                    } else {
                        Tasks.forCanceled<Any?>()
                    }
                }
                // Throws if a successful task has a null result.
                return Tasks.forResult((p0.result)!!.a())
            }

        }

    }

    /**
     * The fetch response is only type-checked and then dropped; the result is always null.
     */
    override fun then(p0: Any?): Task<Nothing?> {
        p0 as ConfigFetchHandler.FetchResponse
        return Tasks.forResult<Nothing?>(null)

    }
}
