/*
 * Crops a bitmap to the single face an ML Kit face detector found in it and hands the crop, or
 * null, to a suspended coroutine. Every branch closes the detector, and the continuation is
 * resumed at most once, never when the coroutine is no longer active.
 */
package com.fenrolio.genieeleves

import android.graphics.Bitmap

import kotlinx.coroutines.CancellableContinuation

import kotlin.coroutines.resume

class FaceCropCallback(
    private val continuation: CancellableContinuation<Bitmap?>,
    private val detector: com.google.mlkit.vision.face.FaceDetector,
    private val bitmap: Bitmap
) : (List<com.google.mlkit.vision.face.Face>) -> Unit {

    override fun invoke(faces: List<com.google.mlkit.vision.face.Face>) {
        if (!continuation.isActive) {
            detector.close()
            return
        }

        // Zero faces or several faces both yield null rather than picking one.
        if (faces.size != 1) {
            detector.close()
            continuation.resume(null)
            return
        }

        val face = faces.first()
        val bounds = face.boundingBox
        // Widen the face box by 15% on each side, clamped to the bitmap
        val marginX = (bounds.width() * 0.15f).toInt()
        val marginY = (bounds.height() * 0.15f).toInt()

        val left = (bounds.left - marginX).coerceAtLeast(0)
        val top = (bounds.top - marginY).coerceAtLeast(0)
        // For a 100x80 box the margins are 15 and 12, so a box whose left edge is 10 starts its
        // crop at 0.
        val right = (bounds.right + marginX).coerceAtMost(bitmap.width)
        val bottom = (bounds.bottom + marginY).coerceAtMost(bitmap.height)

        val width = right - left
        val height = bottom - top

        // Guards against an empty crop, which createBitmap would reject by throwing.
        if (width <= 0 || height <= 0) {
            detector.close()
            continuation.resume(null)
            return
        }

        val cropped = Bitmap.createBitmap(bitmap, left, top, width, height)

        detector.close()
        continuation.resume(cropped)
    }
}
