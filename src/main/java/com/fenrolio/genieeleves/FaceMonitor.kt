/*
 * Counts faces in CameraX analysis frames with ML Kit and reports no face, one face, several faces
 * or an error to the listener. At most one frame is in detection at a time; frames arriving
 * meanwhile are closed at once and skipped. The flag is cleared and the frame closed only when
 * detection completes.
 */
package com.fenrolio.genieeleves

import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetectorOptions
import java.util.concurrent.atomic.AtomicBoolean

class FaceMonitor(
    private val listener: FaceMonitorListener
) : ImageAnalysis.Analyzer {

    interface FaceMonitorListener {
        fun onNoFace()
        fun onSingleFace()
        fun onMultipleFaces(nombre: Int)
        fun onError(message: String)
    }

    /**
     * True while a frame is being processed by the detector.
     */
    private val enAnalyse = AtomicBoolean(false)

    /**
     * Fast mode with tracking. Faces narrower than 15% of the image width are ignored.
     */
    private val options = FaceDetectorOptions.Builder()
        .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_FAST)
        .enableTracking()
        .setMinFaceSize(0.15f)
        .build()

    private val detector = FaceDetection.getClient(options)

    override fun analyze(imageProxy: ImageProxy) {
        // compareAndSet makes the busy check and the claim one atomic step, so two frames cannot
        // start detection together.
        if (!enAnalyse.compareAndSet(false, true)) {
            imageProxy.close()
            return
        }

        val mediaImage = imageProxy.image
        // The flag must be reset here too, or every later frame would be skipped.
        if (mediaImage == null) {
            enAnalyse.set(false)
            imageProxy.close()
            return
        }

        val image = InputImage.fromMediaImage(
            mediaImage,
            imageProxy.imageInfo.rotationDegrees
        )

        // Listener calls arrive on the Task's callback thread, which is the main thread unless
        // given an executor.
        detector.process(image)
            .addOnSuccessListener { faces ->
                when {
                    faces.isEmpty() -> listener.onNoFace()
                    faces.size == 1 -> listener.onSingleFace()
                    else -> listener.onMultipleFaces(faces.size)
                }
            }
            .addOnFailureListener { error ->
                listener.onError(error.message ?: "Erreur détection visage")
            }
            .addOnCompleteListener {
                // Runs after success or failure, so the next frame is accepted and this frame is
                // released back to CameraX.
                enAnalyse.set(false)
                imageProxy.close()
            }
    }

    fun close() {
        detector.close()
    }
}
