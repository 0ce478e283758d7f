package unnamed

import android.media.UnsupportedSchemeException
import android.opengl.Matrix
import android.os.Bundle
import androidx.camera.core.ImageCapture
import androidx.camera.core.impl.Config
import androidx.camera.core.impl.ImageOutputConfig
import androidx.camera.core.impl.ImageReaderProxy
import androidx.camera.core.impl.ReadableConfig
import androidx.fragment.app.Fragment
import androidx.media3.common.util.Clock
import androidx.media3.common.util.Log
import androidx.media3.effect.MatrixTransformation
import androidx.media3.exoplayer.analytics.DefaultAnalyticsCollector
import androidx.media3.exoplayer.drm.DummyExoMediaDrm
import androidx.media3.exoplayer.drm.ExoMediaDrm
import androidx.media3.exoplayer.drm.FrameworkMediaDrm
import androidx.media3.exoplayer.drm.UnsupportedDrmException
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import com.applovin.impl.sdk.y
import com.applovin.mediation.MaxAdListener
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.common.base.Function
import com.google.firebase.components.Component
import com.google.firebase.components.ComponentRegistrar
import com.google.firebase.components.ComponentRegistrarProcessor
import com.google.firebase.inject.Deferred
import com.google.firebase.inject.Provider
import com.google.firebase.perf.metrics.NetworkRequestMetricBuilder
import com.google.firebase.perf.network.NetworkRequestMetricBuilderUtil
import com.google.firebase.perf.util.Timer
import com.norvenia.photolab.domain.model.placement.PlacementContent
import com.norvenia.photolab.domain.model.placement.PlacementDisabledData
import com.norvenia.photolab.domain.model.placement.PlacementErrorData
import com.norvenia.photolab.domain.model.placement.PlacementThrowableData
import com.norvenia.photolab.domain.model.placement.PlacementWebPageData
import java.util.Collections
import java.util.Objects
import java.util.UUID
import kotlin.reflect.jvm.internal.impl.metadata.deserialization.Flags

/**
 * One object serving several single-method callback interfaces; each override stands alone and
 * shares no state with the others.
 */
class CommonHelpers : Function<Any?, Any?>, OnCompleteListener<Any?>, ExoMediaDrm.Provider,
    ImageReaderProxy.OnImageAvailableListener, MediaCodecSelector, Deferred.DeferredHandler<Any?>,
    ComponentRegistrarProcessor {

    override fun processRegistrar(registrar: ComponentRegistrar): List<Component<*>> =
        registrar.components

    /**
     * Any Exception thrown while building FrameworkMediaDrm for this UUID ends in the fallback
     * below instead of reaching the caller.
     */
    override fun acquireExoMediaDrm(uuid: UUID): ExoMediaDrm {
        try {
            return FrameworkMediaDrm(uuid)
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
     * The input must be a Clock; any other type fails here with a ClassCastException.
     */
    override fun apply(input: Any?): Any? = DefaultAnalyticsCollector(input as Clock)

    override fun onImageAvailable(proxy: ImageReaderProxy) {
        val defaults = ImageCapture.I
        try {
            // use closes the image once it is read, and it also accepts a null image. An
            // IllegalStateException from acquiring is logged and not rethrown.
            proxy.acquireLatestImage().use { image -> Objects.toString(image) }
        } catch (e: IllegalStateException) {
            android.util.Log.e("ImageCapture", "Failed to acquire latest image.", e)
        }
    }

    /**
     * A DecoderQueryException from the query passes straight to the caller.
     */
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

        /**
         * These builders append null arguments as the text "null" and never throw on them.
         */
        @JvmStatic
        fun logConcatInt(prefix: String, value: Int, tag: String?) {
            Log.h(tag, StringBuilder(prefix).append(value).toString())
        }

        @JvmStatic
        fun logConcat(prefix: String, part: String?, tag: String?) {
            Log.h(tag, StringBuilder(prefix).append(part).toString())
        }

        @JvmStatic
        fun logToSink(prefix: String, part: String?, suffix: String?, logger: y, tag: String?) {
            logger.b(tag, StringBuilder(prefix).append(part).append(suffix).toString())
        }

        @JvmStatic
        fun logError(prefix: String, part: String?, suffix: String?, tag: String?) {
            android.util.Log.e(tag, StringBuilder(prefix).append(part).append(suffix).toString())
        }

        @JvmStatic
        fun logAdListener(builder: StringBuilder, listener: MaxAdListener?, logger: y, tag: String?) {
            builder.append(listener)
            logger.b(tag, builder.toString())
        }

        /**
         * A null flag read becomes a NullPointerException naming message, so callers always get a
         * non-null Boolean.
         */
        @JvmStatic
        fun requireBooleanFlag(field: Flags.BooleanFlagField, index: Int, message: String): Boolean =
            field.get(index) ?: throw NullPointerException("$message must not be null")

        @JvmStatic
        fun containsOption(config: ReadableConfig, option: Config.Option<*>): Boolean =
            config.config.containsOption(option)

        @JvmStatic
        fun applyOptionCallback(config: ReadableConfig, callback: CallbackDispatcher3) {
            config.config.z(callback)
        }

        @JvmStatic
        fun getTargetRotation(config: ImageOutputConfig): Int =
            config.retrieveOption(ImageOutputConfig.g, -1).toInt()

        // Expands the 3x3 matrix into a 4x4 GL matrix and transposes it
        @JvmStatic
        fun getTransposedMatrix(transformation: MatrixTransformation, timestampUs: Long): FloatArray {
            // values comes back row-major, so index 2 (row 0, column 2) holds the x translation
            // and index 8 the perspective scale.
            val matrix = transformation.a()
            val values = FloatArray(9)
            matrix.getValues(values)
            val expanded = FloatArray(16)
            // Keeps z as identity; without it the third row and column would be all zero and z
            // would collapse.
            expanded[10] = 1f
            for (row in 0..2) {
                for (col in 0..2) {
                    // Row and column 2 of the 3x3 move to index 3. For example, values[2] lands at
                    // expanded[3], values[5] at expanded[7] and values[8] at expanded[15], leaving
                    // row and column 2 free for z.
                    val targetRow = if (row == 2) 3 else row
                    val targetCol = if (col == 2) 3 else col
                    expanded[targetRow * 4 + targetCol] = values[row * 3 + col]
                }
            }
            val transposed = FloatArray(16)
            // OpenGL reads matrices column-major, so transposing the row-major array moves the
            // translation to indices 12 and 13.
            Matrix.transposeM(transposed, 0, expanded, 0)
            return transposed
        }

        @JvmStatic
        fun getDefaultRotation(config: ImageOutputConfig): Int =
            config.retrieveOption(ImageOutputConfig.e).toInt()

        @JvmStatic
        fun getIntOrDefault(defaultValue: Int, config: ImageOutputConfig): Int =
            config.retrieveOption(ImageOutputConfig.f, defaultValue).toInt()

        @JvmStatic
        fun isWebPage(content: PlacementContent): Boolean = when (content) {
            is PlacementWebPageData -> true
            is PlacementDisabledData -> false
            is PlacementErrorData -> false
            is PlacementThrowableData -> false
        }

        @JvmStatic
        fun getOptionKeys(config: ReadableConfig): Set<Config.Option<*>> =
            config.config.listOptions()

        @JvmStatic
        fun getOptionValue(config: ReadableConfig, option: Config.Option<*>): Any? =
            config.config.retrieveOption(option)

        @JvmStatic
        fun <T> getOptionValueOrDefault(config: ReadableConfig, option: Config.Option<T>, defaultValue: T?): T? =
            config.config.retrieveOption(option, defaultValue)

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

        /**
         * Mutates the caller's builder and returns its whole content, not only the appended part.
         */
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
            // Only the first count arguments reach the format. A count above args.size pads with
            // nulls, and a negative count throws.
            val slice = args.copyOf(count)
            return String.format(format, *slice) ?: throw NullPointerException("$message must not be null")
        }

        @JvmStatic
        fun newStringBuilder(first: String?, second: String?): StringBuilder =
            StringBuilder().append(first).append(second)

        @JvmStatic
        fun createSyncMap(): MutableMap<Any, Any> =
            Collections.synchronizedMap(HashMap())

        @JvmStatic
        fun applyTimerMetrics(timer: Timer, builder: NetworkRequestMetricBuilder, secondBuilder: NetworkRequestMetricBuilder) {
            builder.m(timer.c())
            NetworkRequestMetricBuilderUtil.c(secondBuilder)
        }

        @JvmStatic
        fun appendClassName(type: Class<*>, builder: StringBuilder, suffix: String?) {
            builder.append(type.name)
            builder.append(suffix)
        }
    }
}
