/*
 * Stand-in for the CameraX use cases that the app calls (the camera is a device, not had here).
 * Its "lens" is a picture file: see ProcessCameraProvider. Only the members the app calls are here.
 */
package androidx.camera.core

import android.media.Image
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.Executor

class CameraSelector private constructor(val lensFacing: Int) {
    companion object {
        const val LENS_FACING_FRONT = 0
        @JvmField val DEFAULT_FRONT_CAMERA = CameraSelector(LENS_FACING_FRONT)
    }
}

/** A use case that ProcessCameraProvider binds to the lens. */
abstract class UseCase

class Preview private constructor() : UseCase() {
    fun interface SurfaceProvider {
        fun onSurfaceRequested()
    }

    private var surfaceProvider: SurfaceProvider? = null

    fun setSurfaceProvider(provider: SurfaceProvider?) {
        surfaceProvider = provider
    }

    class Builder {
        fun build() = Preview()
    }
}

interface ImageInfo {
    val rotationDegrees: Int
}

interface ImageProxy : AutoCloseable {
    val image: Image?
    val imageInfo: ImageInfo
    override fun close()
}

class ImageAnalysis private constructor() : UseCase() {
    fun interface Analyzer {
        fun analyze(image: ImageProxy)
    }

    internal var executor: Executor? = null
    internal var analyzer: Analyzer? = null

    fun setAnalyzer(executor: Executor, analyzer: Analyzer) {
        this.executor = executor
        this.analyzer = analyzer
    }

    class Builder {
        fun setBackpressureStrategy(strategy: Int) = this
        fun build() = ImageAnalysis()
    }

    companion object {
        const val STRATEGY_KEEP_ONLY_LATEST = 0
    }
}

class ImageCaptureException(message: String, cause: Throwable? = null) : Exception(message, cause)

class ImageCapture private constructor() : UseCase() {
    /** Set while bound: the picture file that the lens sees. */
    internal var objectif: (() -> File?)? = null

    class OutputFileOptions private constructor(internal val file: File) {
        class Builder(private val file: File) {
            fun build() = OutputFileOptions(file)
        }
    }

    class OutputFileResults internal constructor(val savedUri: android.net.Uri?)

    interface OnImageSavedCallback {
        fun onImageSaved(outputFileResults: OutputFileResults)
        fun onError(exception: ImageCaptureException)
    }

    /** Writes what the lens sees to the requested file, then calls back on the executor. */
    fun takePicture(options: OutputFileOptions, executor: Executor, callback: OnImageSavedCallback) {
        val source = objectif?.invoke()
        try {
            if (source == null) throw ImageCaptureException("Not bound to a valid Camera")
            source.copyTo(options.file, overwrite = true)
            val results = OutputFileResults(android.net.Uri.fromFile(options.file))
            executor.execute { callback.onImageSaved(results) }
        } catch (e: Exception) {
            val erreur = e as? ImageCaptureException ?: ImageCaptureException(e.message ?: "Capture", e)
            executor.execute { callback.onError(erreur) }
        }
    }

    class Builder {
        fun setCaptureMode(mode: Int) = this
        fun build() = ImageCapture()
    }

    companion object {
        const val CAPTURE_MODE_MINIMIZE_LATENCY = 1
    }
}

/** A frame of the lens's picture, as the JPEG image that ML Kit's InputImage reads. */
internal class ImageJpeg(private val octets: ByteArray, private val largeur: Int, private val hauteur: Int) : Image() {
    private val plan = object : Plane() {
        override fun getRowStride() = 0
        override fun getPixelStride() = 0
        override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(octets)
    }

    override fun getFormat() = android.graphics.ImageFormat.JPEG
    override fun getWidth() = largeur
    override fun getHeight() = hauteur
    override fun getTimestamp() = System.nanoTime()
    override fun getTransform() = 0
    override fun getScalingMode() = 0
    override fun getPlanes(): Array<Plane> = arrayOf(plan)
    override fun close() {}
}
