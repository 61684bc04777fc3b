/*
 * Handles a failed face detection by logging it and resuming the waiting coroutine with null, so a
 * failure ends the wait like finding no face.
 */
package com.fenrolio.genieeleves

import android.graphics.Bitmap
import android.util.Log

import com.google.android.gms.tasks.OnFailureListener

import kotlinx.coroutines.CancellableContinuation

import kotlin.coroutines.resume

class FaceCropFailureListener(
    private val continuation: CancellableContinuation<Bitmap?>,
    private val detector: com.google.mlkit.vision.face.FaceDetector
) : OnFailureListener {

    override fun onFailure(e: Exception) {
        Log.e("GENIE_CONCOURS", "Erreur extraction visage concours", e)

        // Skips resuming a continuation that was already cancelled or resumed.
        if (continuation.isActive) {
            continuation.resume(null)
        }

        detector.close()
    }
}
