package unnamed

import androidx.media3.common.util.Log
import android.opengl.Matrix
import androidx.camera.core.ImageCapture
import androidx.camera.core.impl.Config
import androidx.camera.core.impl.ImageOutputConfig
import androidx.camera.core.impl.ImageReaderProxy
import androidx.camera.core.impl.ReadableConfig
import androidx.media3.effect.MatrixTransformation
import com.applovin.impl.sdk.y
import com.applovin.mediation.MaxAdListener
import com.google.firebase.perf.metrics.NetworkRequestMetricBuilder
import com.google.firebase.perf.network.NetworkRequestMetricBuilderUtil
import com.google.firebase.perf.util.Timer
import java.util.Objects
import kotlin.reflect.jvm.internal.impl.metadata.deserialization.Flags

/**
 * Branches of CommonHelpers that are lambdas of CameraX, media3 (Log, effect), AppLovin, kotlin-reflect and
 * Firebase perf internals; left out of the build (see README): the served libraries hold the originals and no
 * built code dispatches these ops.
 */
class CommonHelpersLibraryBranches : ImageReaderProxy.OnImageAvailableListener {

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
        fun getOptionKeys(config: ReadableConfig): Set<Config.Option<*>> =
            config.config.listOptions()

        @JvmStatic
        fun getOptionValue(config: ReadableConfig, option: Config.Option<*>): Any? =
            config.config.retrieveOption(option)

        @JvmStatic
        fun <T> getOptionValueOrDefault(config: ReadableConfig, option: Config.Option<T>, defaultValue: T?): T? =
            config.config.retrieveOption(option, defaultValue)

        @JvmStatic
        fun applyTimerMetrics(timer: Timer, builder: NetworkRequestMetricBuilder, secondBuilder: NetworkRequestMetricBuilder) {
            builder.m(timer.c())
            NetworkRequestMetricBuilderUtil.c(secondBuilder)
        }
    }
}
