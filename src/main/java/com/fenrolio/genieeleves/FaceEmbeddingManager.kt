/*
 * Compares two face bitmaps with a TensorFlow Lite embedding model and returns a similarity score
 * from 0 to 1. The constructor maps the model from the app assets and reads its tensor shapes into
 * the size fields, failing if the model does not take two RGB float images and return two float
 * embeddings. compareFaces depends on those fields: it resizes both bitmaps and packs them into
 * one input buffer. It then runs the model once, L2-normalises both embeddings, and turns their
 * squared distance into a stepped score. close releases the interpreter, and no comparison can run
 * after it.
 */
package com.fenrolio.genieeleves

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.MappedByteBuffer
import java.nio.channels.FileChannel
import java.util.Arrays
import kotlin.math.sqrt
import org.tensorflow.lite.DataType
import org.tensorflow.lite.Interpreter

class FaceEmbeddingManager(
    private val context: Context
) {
    companion object {
        private const val TAG = "GENIE_FACE_MODEL"
        private const val MODEL_NAME = "mobile_face_net.tflite"
    }

    /**
     * Created once in init and used by every comparison; the model file must be a two-image batch
     * model.
     */
    private val interpreter: Interpreter
    /**
     * These dimensions stay 0 until analyserModele copies them from the model's tensor shapes.
     */
    private var inputBatch = 0
    private var inputHeight = 0
    private var inputWidth = 0
    private var inputChannels = 0
    private var outputBatch = 0
    var embeddingSize = 0
        private set

    /**
     * The interpreter is assigned before analyserModele runs, because that method reads its
     * tensors. Any shape or type mismatch throws here, so no instance is ever built around an
     * unsuitable model.
     */
    init {
        val options = Interpreter.Options().apply {
            setNumThreads(4)
        }
        interpreter = Interpreter(chargerModele(), options)
        analyserModele()
    }

    /**
     * Maps only the asset's byte range read-only into memory. openFd works only on assets stored
     * uncompressed. The mapping stays valid after the stream is closed by use.
     */
    private fun chargerModele(): MappedByteBuffer {
        val fileDescriptor = context.assets.openFd(MODEL_NAME)
        FileInputStream(fileDescriptor.fileDescriptor).use { stream ->
            val channel = stream.channel
            return channel.map(
                FileChannel.MapMode.READ_ONLY,
                fileDescriptor.startOffset,
                fileDescriptor.declaredLength
            )
        }
    }

    /**
     * Enforces input [2,H,W,3] FLOAT32 and output [2,E] FLOAT32; H, W and E are accepted as
     * whatever the model declares.
     */
    private fun analyserModele() {
        val inputTensor = interpreter.getInputTensor(0)
        val outputTensor = interpreter.getOutputTensor(0)
        val inputShape = inputTensor.shape()
        val outputShape = outputTensor.shape()
        Log.d(TAG, "INPUT SHAPE = ${Arrays.toString(inputShape)}")
        Log.d(TAG, "INPUT TYPE = ${inputTensor.dataType()}")
        Log.d(TAG, "INPUT BYTES = ${inputTensor.numBytes()}")
        Log.d(TAG, "OUTPUT SHAPE = ${Arrays.toString(outputShape)}")
        Log.d(TAG, "OUTPUT TYPE = ${outputTensor.dataType()}")
        Log.d(TAG, "OUTPUT BYTES = ${outputTensor.numBytes()}")
        if (inputShape.size != 4) {
            throw IllegalStateException("Entrée modèle invalide : ${Arrays.toString(inputShape)}")
        }
        if (outputShape.size != 2) {
            throw IllegalStateException("Sortie modèle invalide : ${Arrays.toString(outputShape)}")
        }
        inputBatch = inputShape[0]
        inputHeight = inputShape[1]
        inputWidth = inputShape[2]
        inputChannels = inputShape[3]
        outputBatch = outputShape[0]
        embeddingSize = outputShape[1]
        if (inputBatch != 2) {
            throw IllegalStateException("Le modèle doit accepter 2 images. Batch détecté : $inputBatch")
        }
        if (outputBatch != 2) {
            throw IllegalStateException("Le modèle doit retourner 2 embeddings. Batch détecté : $outputBatch")
        }
        if (inputChannels != 3) {
            throw IllegalStateException("Le modèle doit utiliser RGB")
        }
        if (inputTensor.dataType() != DataType.FLOAT32) {
            throw IllegalStateException("Entrée TFLite non FLOAT32 : ${inputTensor.dataType()}")
        }
        if (outputTensor.dataType() != DataType.FLOAT32) {
            throw IllegalStateException("Sortie TFLite non FLOAT32 : ${outputTensor.dataType()}")
        }
        Log.d(
            TAG,
            "MODELE OK : [$inputBatch,$inputHeight,$inputWidth,$inputChannels] → [$outputBatch,$embeddingSize]"
        )
    }

    /**
     * Slot 0 of the batch is the reference face and slot 1 is the current face. Both are scaled to
     * the model size, so any input size works.
     */
    fun compareFaces(
        visageReference: Bitmap,
        visageActuel: Bitmap
    ): Float {
        val reference = Bitmap.createScaledBitmap(visageReference, inputWidth, inputHeight, true)
        val actuel = Bitmap.createScaledBitmap(visageActuel, inputWidth, inputHeight, true)
        // Sized from the tensor itself, which is 2·H·W·3·4 bytes for float RGB. The position check
        // below proves both images filled it exactly.
        val inputBuffer = ByteBuffer.allocateDirect(interpreter.getInputTensor(0).numBytes())
        inputBuffer.order(ByteOrder.nativeOrder())
        ajouterBitmapAuBuffer(reference, inputBuffer)
        ajouterBitmapAuBuffer(actuel, inputBuffer)
        Log.d(TAG, "INPUT POSITION = ${inputBuffer.position()}")
        Log.d(TAG, "INPUT CAPACITY = ${inputBuffer.capacity()}")
        if (inputBuffer.position() != inputBuffer.capacity()) {
            throw IllegalStateException(
                "Buffer modèle incomplet : ${inputBuffer.position()} / ${inputBuffer.capacity()}"
            )
        }
        // Without the rewind, the interpreter would read from the end of the buffer.
        inputBuffer.rewind()
        val output = Array(outputBatch) {
            FloatArray(embeddingSize)
        }
        interpreter.run(inputBuffer, output)
        diagnostiquerEmbedding("REFERENCE BRUT", output[0])
        diagnostiquerEmbedding("ACTUEL BRUT", output[1])
        normaliserL2(output[0])
        normaliserL2(output[1])
        diagnostiquerEmbedding("REFERENCE NORMALISE", output[0])
        diagnostiquerEmbedding("ACTUEL NORMALISE", output[1])
        // This value is the sum of squared differences between two unit vectors, so it lies
        // between 0 and 4.
        val distance = calculerDistanceL2(output[0], output[1])
        val score = convertirDistanceEnScore(distance)
        Log.d(TAG, "DISTANCE L2 = $distance")
        Log.d(TAG, "SCORE FINAL = $score")
        return score
    }

    /**
     * Appends one image in row-major order with interleaved R, G, B floats. Alpha is dropped. Each
     * channel maps 0→about -0.996 and 255→about 0.996.
     */
    private fun ajouterBitmapAuBuffer(bitmap: Bitmap, buffer: ByteBuffer) {
        val pixels = IntArray(inputWidth * inputHeight)
        bitmap.getPixels(pixels, 0, inputWidth, 0, 0, inputWidth, inputHeight)
        for (pixel in pixels) {
            val r = (pixel shr 16) and 0xFF
            val g = (pixel shr 8) and 0xFF
            val b = pixel and 0xFF
            val rn = (r - 127.5f) / 128f
            val gn = (g - 127.5f) / 128f
            val bn = (b - 127.5f) / 128f
            buffer.putFloat(rn)
            buffer.putFloat(gn)
            buffer.putFloat(bn)
        }
    }

    /**
     * Normalises in place. A NaN or infinite value throws IllegalStateException. The 1e-10 floor
     * keeps an all-zero vector at zero instead of dividing by zero.
     */
    private fun normaliserL2(embedding: FloatArray) {
        var somme = 0.0
        for (valeur in embedding) {
            check(valeur.isFinite()) { "Embedding contient NaN/Infinity" }
            somme += valeur.toDouble() * valeur.toDouble()
        }
        val norme = sqrt(somme.coerceAtLeast(1e-10))
        for (i in embedding.indices) {
            embedding[i] = (embedding[i] / norme).toFloat()
        }
    }

    /**
     * No square root is taken; the summed squares are returned as they are.
     */
    private fun calculerDistanceL2(
        embedding1: FloatArray,
        embedding2: FloatArray
    ): Float {
        require(embedding1.size == embedding2.size) { "Embeddings incompatibles" }
        var somme = 0.0
        for (i in embedding1.indices) {
            val diff = embedding1[i].toDouble() - embedding2[i]
            somme += diff * diff
        }
        return somme.toFloat()
    }

    /**
     * Adds 0.0025 for each of the 400 thresholds 0.01…4.00 that exceed the distance. For example,
     * distance 1.005 clears thresholds 1.01…4.00, which is 300 steps, giving 0.75. Distance 0
     * gives about 1, and 4 or more gives 0.
     */
    private fun convertirDistanceEnScore(distance: Float): Float {
        var score = 0f
        for (threshold in 1..400) {
            val distanceThreshold = 0.01f * threshold
            if (distance < distanceThreshold) {
                score += 0.0025f
            }
        }
        return score.coerceIn(0f, 1f)
    }

    /**
     * Only logs; the embedding is not changed. NaN and infinite values are counted but left out of
     * min, max and norm. If no finite value exists, MIN and MAX log as infinities.
     */
    private fun diagnostiquerEmbedding(nom: String, embedding: FloatArray) {
        var zeros = 0
        var nanCount = 0
        var infCount = 0
        var min = Float.POSITIVE_INFINITY
        var max = Float.NEGATIVE_INFINITY
        var norme = 0.0
        for (valeur in embedding) {
            if (valeur.isNaN()) {
                nanCount++
                continue
            }
            if (valeur.isInfinite()) {
                infCount++
                continue
            }
            if (valeur == 0f) {
                zeros++
            }
            if (valeur < min) {
                min = valeur
            }
            if (valeur > max) {
                max = valeur
            }
            norme += valeur.toDouble() * valeur.toDouble()
        }
        norme = if (norme > 0 && norme.isFinite()) sqrt(norme) else 0.0
        Log.d(
            TAG,
            "$nom SIZE=${embedding.size} ZERO=$zeros NAN=$nanCount INF=$infCount MIN=$min MAX=$max NORME=$norme"
        )
    }

    fun getInputDescription(): String {
        return "[$inputBatch,$inputHeight,$inputWidth,$inputChannels]"
    }

    /**
     * Later compareFaces calls would use a closed interpreter.
     */
    fun close() {
        interpreter.close()
    }
}
