/*
 * Turns a bitmap into a fixed-length float embedding with a TensorFlow Lite interpreter.
 * imageProcessor resizes the image to the square size from ModelInfo and then standardizes it with
 * StandardizeOp. The resulting buffer is the model input, and the model writes into a one-row
 * array of embeddingSize floats. initSync must run before computeEmbedding, because interpreter
 * starts out null and computeEmbedding dereferences it with !!.
 */
package com.norvenia.photolab.utils.face.cluster

import android.content.Context
import android.graphics.Bitmap
import org.tensorflow.lite.DataType
import org.tensorflow.lite.Interpreter
import org.tensorflow.lite.support.common.TensorOperator
import org.tensorflow.lite.support.image.ImageProcessor
import org.tensorflow.lite.support.image.TensorImage
import org.tensorflow.lite.support.image.ops.ResizeOp
import org.tensorflow.lite.support.image.ops.TensorOperatorWrapper
import org.tensorflow.lite.support.tensorbuffer.TensorBuffer
import java.io.File
import java.nio.ByteBuffer
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sqrt

class FaceNetModel(
    val context: Context?,
    val modelInfo: ModelInfo
) {
    /**
     * Stays null until initSync, so computeEmbedding throws NullPointerException if it is called
     * first.
     */
    var interpreter: Interpreter? = null
    val embeddingSize = modelInfo.embeddingSize
    val imageProcessor: ImageProcessor =
        ImageProcessor.Builder()
            .add(
                ResizeOp(
                    modelInfo.inputSize,
                    modelInfo.inputSize,
                    ResizeOp.ResizeMethod.BILINEAR
                )
            ) // resize to the model's input size
            .add(TensorOperatorWrapper(StandardizeOp())) // normalize it
            .build()

    /**
     * Standardizes each image on its own: it subtracts the mean of all values and divides by the
     * standard deviation, with the deviation floored at 1/sqrt(n). For a 160×160 RGB input, n is
     * 76800, so the floor is about 0.0036.
     */
    class StandardizeOp : TensorOperator {
        override fun apply(buffer: TensorBuffer?): TensorBuffer {
            val pixels = buffer!!.floatArray

            // mean
            var sum = 0.0
            for (pixel in pixels) {
                sum += pixel
            }
            val mean: Float = (sum / pixels.size).toFloat()

            // std
            var sq_sum = 0f
            for (pixel in pixels) {
                sq_sum += ((pixel - mean).toDouble().pow(2.0)).toFloat()
            }
            val std = sqrt(sq_sum / pixels.size)
            // The floor keeps a uniform image, whose std is 0, from dividing by zero, so all of
            // its values become 0.
            val stdAdj = max(std, 1 / sqrt(pixels.size.toFloat()))

            // standardization
            for (i in pixels.indices) {
                pixels[i] = (pixels[i] - mean) / stdAdj
            }

            // to tensor
            val t_norm =
                TensorBuffer.createFixedSize(buffer.shape, DataType.FLOAT32)
            // The standardized values are loaded into a new FLOAT32 buffer with the input's shape.
            t_norm.loadArray(pixels, t_norm.shape)
            return t_norm
        }
    }

    /**
     * Opens the interpreter on the downloaded model file; blocks while TFLite loads it.
     */
    fun initSync(modelFile: File) {
        interpreter = Interpreter(modelFile)
    }

    fun computeEmbedding(bitmap: Bitmap?): FloatArray {
        val tensorImage = TensorImage()
        tensorImage.load(bitmap)

        // normalize
        val data = imageProcessor.process(tensorImage)
        // The raw bytes of the processed buffer go straight to the interpreter, so the model must
        // take FLOAT32 input at inputSize × inputSize.
        val byteBuffer: ByteBuffer = data.tensorBuffer.buffer

        System.currentTimeMillis()
        // The output is shaped [1][embeddingSize] to match a batch of one image, and the single
        // row is returned.
        val result = Array(1) { FloatArray(embeddingSize) }
        interpreter!!.run(byteBuffer, result)
        return result[0]
    }
}
