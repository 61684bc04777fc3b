/*
 * Stand-in for ML Kit face detection (com.google.mlkit:face-detection is not served here; its
 * vision-common, with InputImage, is). The detector finds the faces in the picture itself: the
 * separate skin-tone regions at least minFaceSize of the picture's width, each with its bounding box.
 */
package com.google.mlkit.vision.face

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage

class Face internal constructor(val boundingBox: Rect)

class FaceDetectorOptions private constructor(internal val minFaceSize: Float) {
    class Builder {
        private var minFaceSize = 0.1f
        /**
         * The mode is ignored in this stub, so fast and accurate settings find the same faces,
         * unlike ML Kit, where the mode trades speed for accuracy; enableTracking is likewise
         * ignored, and no face gets a tracking id.
         */
        fun setPerformanceMode(mode: Int) = this
        fun enableTracking() = this
        fun setMinFaceSize(taille: Float) = apply { minFaceSize = taille }
        fun build() = FaceDetectorOptions(minFaceSize)
    }

    companion object {
        const val PERFORMANCE_MODE_FAST = 1
        const val PERFORMANCE_MODE_ACCURATE = 2
    }
}

interface FaceDetector : AutoCloseable {
    fun process(image: InputImage): Task<List<Face>>
    override fun close()
}

object FaceDetection {
    /** Side of the grid the picture is reduced to before the regions are looked for. */
    private const val GRILLE = 64

    @JvmStatic
    fun getClient(options: FaceDetectorOptions): FaceDetector = object : FaceDetector {
        override fun process(image: InputImage): Task<List<Face>> = try {
            Tasks.forResult(trouverVisages(bitmapDe(image), options.minFaceSize))
        } catch (e: Exception) {
            Tasks.forException(e)
        }

        // Closing does nothing in this stub, whereas ML Kit's close releases the detector's
        // resources.
        override fun close() {}
    }

    private fun bitmapDe(image: InputImage): Bitmap {
        image.bitmapInternal?.let { return it }
        val tampon = image.mediaImage?.planes?.firstOrNull()?.buffer?.duplicate()
            ?: throw IllegalArgumentException("Image sans pixels")
        val octets = ByteArray(tampon.remaining()).also { tampon.get(it) }
        return BitmapFactory.decodeByteArray(octets, 0, octets.size)
            ?: throw IllegalArgumentException("Image illisible")
    }

    private fun estPeau(pixel: Int): Boolean {
        val r = (pixel shr 16) and 0xFF
        val g = (pixel shr 8) and 0xFF
        val b = pixel and 0xFF
        return r > 95 && g > 40 && b > 20 && r > g && r > b &&
            r - minOf(g, b) > 15 && r - g > 15
    }

    internal fun trouverVisages(bitmap: Bitmap, minFaceSize: Float): List<Face> {
        val l = GRILLE
        val h = maxOf(1, GRILLE * bitmap.height / bitmap.width)
        val reduit = Bitmap.createScaledBitmap(bitmap, l, h, false)
        val pixels = IntArray(l * h)
        reduit.getPixels(pixels, 0, l, 0, 0, l, h)
        val vu = BooleanArray(l * h)
        val visages = mutableListOf<Face>()
        for (depart in pixels.indices) {
            if (vu[depart] || !estPeau(pixels[depart])) continue
            // One region: the skin-tone cells joined to this one, side by side.
            var (x0, y0, x1, y1) = listOf(l, h, -1, -1)
            val pile = ArrayDeque(listOf(depart))
            vu[depart] = true
            while (pile.isNotEmpty()) {
                val i = pile.removeLast()
                val x = i % l
                val y = i / l
                x0 = minOf(x0, x); y0 = minOf(y0, y); x1 = maxOf(x1, x); y1 = maxOf(y1, y)
                for (j in listOf(i - l, i + l, if (x > 0) i - 1 else -1, if (x < l - 1) i + 1 else -1)) {
                    if (j in pixels.indices && !vu[j] && estPeau(pixels[j])) {
                        vu[j] = true
                        pile.addLast(j)
                    }
                }
            }
            if (x1 - x0 + 1 >= minFaceSize * l) {
                visages += Face(
                    Rect(
                        x0 * bitmap.width / l, y0 * bitmap.height / h,
                        (x1 + 1) * bitmap.width / l, (y1 + 1) * bitmap.height / h
                    )
                )
            }
        }
        return visages
    }
}
