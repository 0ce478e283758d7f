/*
 * Gives one stateless object several small library callbacks, and keeps a set of static string and
 * placement helpers in its companion. Media3 gets a DRM provider that falls back to
 * DummyExoMediaDrm, a codec selector that passes through to MediaCodecUtil, and a Guava Function
 * that wraps a Clock in a DefaultAnalyticsCollector. Firebase gets a registrar processor that
 * returns each registrar's components unchanged. The class holds no fields, so all its methods can
 * be called in any order and from any thread. The companion helpers build strings with
 * StringBuilder, so null parts show up as the text "null".
 */
package unnamed

import android.media.UnsupportedSchemeException
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.media3.common.util.Clock
import androidx.media3.common.util.Log
import androidx.media3.exoplayer.analytics.DefaultAnalyticsCollector
import androidx.media3.exoplayer.drm.DummyExoMediaDrm
import androidx.media3.exoplayer.drm.ExoMediaDrm
import androidx.media3.exoplayer.drm.FrameworkMediaDrm
import androidx.media3.exoplayer.drm.UnsupportedDrmException
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.common.base.Function
import com.google.firebase.components.Component
import com.google.firebase.components.ComponentRegistrar
import com.google.firebase.components.ComponentRegistrarProcessor
import com.google.firebase.inject.Deferred
import com.google.firebase.inject.Provider
import com.norvenia.photolab.domain.model.placement.PlacementContent
import com.norvenia.photolab.domain.model.placement.PlacementDisabledData
import com.norvenia.photolab.domain.model.placement.PlacementErrorData
import com.norvenia.photolab.domain.model.placement.PlacementThrowableData
import com.norvenia.photolab.domain.model.placement.PlacementWebPageData
import java.util.Collections
import java.util.UUID

class CommonHelpers : Function<Any?, Any?>, OnCompleteListener<Any?>, ExoMediaDrm.Provider,
    MediaCodecSelector, Deferred.DeferredHandler<Any?>,
    ComponentRegistrarProcessor {

    /**
     * Components are returned exactly as the registrar lists them, with no filtering or ordering
     * applied.
     */
    override fun processRegistrar(registrar: ComponentRegistrar): List<Component<*>> =
        registrar.components

    override fun acquireExoMediaDrm(uuid: UUID): ExoMediaDrm {
        // Only a successful framework creation returns from inside the try. Both catch paths, for
        // unsupported schemes and for any other exception, continue to the fallback below.
        try {
            return FrameworkMediaDrm.newInstance(uuid)
        } catch (e: UnsupportedSchemeException) {
            UnsupportedDrmException(1, e)
        } catch (e: Exception) {
            UnsupportedDrmException(2, e)
        }
        // Falls back to a no-op DRM when the framework one cannot be created
        Log.d("FrameworkMediaDrm", "Failed to instantiate a FrameworkMediaDrm for uuid: $uuid.")
        return DummyExoMediaDrm()
    }

    /**
     * The input must be a Clock or the cast throws, and each call builds a new collector.
     */
    override fun apply(input: Any?): Any? = DefaultAnalyticsCollector(input as Clock)

    @Throws(MediaCodecUtil.DecoderQueryException::class)
    override fun getDecoderInfos(
        mimeType: String,
        requiresSecureDecoder: Boolean,
        requiresTunnelingDecoder: Boolean
    ): List<MediaCodecInfo> =
        MediaCodecUtil.getDecoderInfos(mimeType, requiresSecureDecoder, requiresTunnelingDecoder)

    override fun handle(provider: Provider<Any?>) {}

    override fun onComplete(task: Task<Any?>) {
        task.isSuccessful
    }

    companion object {

        @JvmStatic
        fun logError(prefix: String, part: String?, suffix: String?, tag: String?) {
            // StringBuilder writes a null part or suffix as "null". For example, ("open ", null,
            // "!") logs "open null!".
            android.util.Log.e(tag, StringBuilder(prefix).append(part).append(suffix).toString())
        }

        @JvmStatic
        fun isWebPage(content: PlacementContent): Boolean = when (content) {
            is PlacementWebPageData -> true
            is PlacementDisabledData -> false
            is PlacementErrorData -> false
            is PlacementThrowableData -> false
            else -> false
        }

        @JvmStatic
        fun isForcePageSelected(bundle: Bundle?): Boolean =
            bundle != null && bundle.getBoolean("extra_force_page_selected")

        @JvmStatic
        fun appendChar(prefix: String, c: Char): String =
            StringBuilder(prefix).append(c).toString()

        @JvmStatic
        fun appendInt(prefix: String, value: Int): String =
            StringBuilder(prefix).append(value).toString()

        @JvmStatic
        fun appendIntAndString(prefix: String, value: Int, suffix: String?): String =
            StringBuilder(prefix).append(value).append(suffix).toString()

        @JvmStatic
        fun appendLong(prefix: String, value: Long): String =
            StringBuilder(prefix).append(value).toString()

        @JvmStatic
        fun appendFragment(prefix: String, fragment: Fragment?, suffix: String?): String =
            StringBuilder(prefix).append(fragment).append(suffix).toString()

        @JvmStatic
        fun concatFour(first: String, second: String?, third: String?, fourth: String?): String =
            StringBuilder(first).append(second).append(third).append(fourth).toString()

        @JvmStatic
        fun appendIntChar(builder: StringBuilder, value: Int, c: Char): String {
            builder.append(value)
            builder.append(c)
            return builder.toString()
        }

        @JvmStatic
        fun appendLongString(builder: StringBuilder, value: Long, suffix: String?): String {
            builder.append(value)
            builder.append(suffix)
            return builder.toString()
        }

        @JvmStatic
        fun formatArgs(args: Array<Any?>, count: Int, format: String, message: String): String {
            // copyOf keeps the first count arguments, or pads with nulls when count is larger than
            // the array. For example, [a, b, c] with count 2 formats with a and b only, and a
            // negative count throws. String.format uses the default locale.
            val slice = args.copyOf(count)
            return String.format(format, *slice)
        }

        @JvmStatic
        fun newStringBuilder(first: String?, second: String?): StringBuilder =
            StringBuilder().append(first).append(second)

        @JvmStatic
        fun createSyncMap(): MutableMap<Any, Any> =
            Collections.synchronizedMap(HashMap())

        @JvmStatic
        fun appendClassName(type: Class<*>, builder: StringBuilder, suffix: String?) {
            // Class.name gives the binary name, for example "java.lang.String", or "Outer$Inner"
            // for a nested class. The builder is changed in place and nothing is returned.
            builder.append(type.name)
            builder.append(suffix)
        }
    }
}
