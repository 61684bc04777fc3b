/*
 * Stand-in for the TensorFlow Lite interpreter (its native library is Android-only). It has the
 * shapes that FaceEmbeddingManager expects of a face model, [2,32,32,3] -> [2,48] in FLOAT32, and
 * computes each embedding from the pixels it is given: the mean of each channel over a 4x4 grid of
 * blocks of the face's middle (the crop's margins show the background), less that channel's mean
 * over the middle. The model buffer is not read.
 */
package org.tensorflow.lite

import java.nio.ByteBuffer
import java.nio.ByteOrder

enum class DataType { FLOAT32 }

class Tensor internal constructor(private val forme: IntArray) {
    fun shape(): IntArray = forme.clone()
    fun dataType() = DataType.FLOAT32
    fun numBytes() = forme.fold(4) { total, dimension -> total * dimension }
}

class Interpreter(model: ByteBuffer, options: Options? = null) : AutoCloseable {

    class Options {
        fun setNumThreads(threads: Int) = this
    }

    private val entree = Tensor(intArrayOf(LOT, COTE, COTE, CANAUX))
    private val sortie = Tensor(intArrayOf(LOT, BLOCS * BLOCS * CANAUX))

    fun getInputTensor(index: Int) = entree
    fun getOutputTensor(index: Int) = sortie

    fun run(input: Any, output: Any) {
        val tampon = (input as ByteBuffer).duplicate().order(ByteOrder.nativeOrder())
        tampon.rewind()
        @Suppress("UNCHECKED_CAST")
        val resultats = output as Array<FloatArray>
        val milieu = COTE - 2 * MARGE
        val taille = milieu / BLOCS
        for (n in 0 until LOT) {
            val sommes = FloatArray(BLOCS * BLOCS * CANAUX)
            val moyennes = FloatArray(CANAUX)
            for (y in 0 until COTE) for (x in 0 until COTE) for (c in 0 until CANAUX) {
                val valeur = tampon.getFloat()
                if (y - MARGE !in 0 until milieu || x - MARGE !in 0 until milieu) continue
                sommes[(((y - MARGE) / taille) * BLOCS + (x - MARGE) / taille) * CANAUX + c] += valeur / (taille * taille)
                moyennes[c] += valeur / (milieu * milieu)
            }
            for (i in sommes.indices) resultats[n][i] = sommes[i] - moyennes[i % CANAUX]
        }
    }

    override fun close() {}

    private companion object {
        const val LOT = 2
        const val COTE = 32
        const val CANAUX = 3
        const val BLOCS = 4
        const val MARGE = 6
    }
}
