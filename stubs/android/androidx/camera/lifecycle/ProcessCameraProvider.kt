/*
 * Stand-in for CameraX's ProcessCameraProvider (the camera is a device, not had here). The front
 * camera's "lens" is the picture file named by the JVM system property genieeleves.camera, read
 * afresh at each frame and capture; with none set (or no such file) there is no camera and binding
 * fails. While an ImageAnalysis is bound, a frame of that picture reaches its analyzer every
 * 200 ms of the main looper's clock; an ImageCapture writes that picture to the requested file.
 */
package androidx.camera.lifecycle

import android.content.Context
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageJpeg
import androidx.camera.core.ImageProxy
import androidx.camera.core.UseCase
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import java.io.File
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean

class ProcessCameraProvider private constructor() {

    private val handler = Handler(Looper.getMainLooper())
    private val liees = mutableListOf<UseCase>()

    fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, vararg useCases: UseCase?) {
        if (objectif() == null) {
            throw IllegalArgumentException("No available camera can be found")
        }
        owner.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) useCases.filterNotNull().forEach { delier(it) }
        })
        for (useCase in useCases.filterNotNull()) {
            liees += useCase
            when (useCase) {
                is ImageCapture -> useCase.objectif = ::objectif
                is ImageAnalysis -> envoyerImages(useCase)
            }
        }
    }

    fun unbindAll() {
        liees.toList().forEach { delier(it) }
    }

    private fun delier(useCase: UseCase) {
        liees.remove(useCase)
        if (useCase is ImageCapture) useCase.objectif = null
    }

    private fun envoyerImages(analyse: ImageAnalysis) {
        val enCours = AtomicBoolean(false)
        val image = object : Runnable {
            override fun run() {
                if (analyse !in liees) return
                val fichier = objectif()
                val analyzer = analyse.analyzer
                val executor = analyse.executor
                // Keeps only the latest frame: none is sent while the analyzer holds one.
                if (fichier != null && analyzer != null && executor != null && enCours.compareAndSet(false, true)) {
                    val octets = fichier.readBytes()
                    val bornes = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                    BitmapFactory.decodeByteArray(octets, 0, octets.size, bornes)
                    val proxy = object : ImageProxy {
                        override val image = ImageJpeg(octets, bornes.outWidth, bornes.outHeight)
                        override val imageInfo = object : ImageInfo {
                            override val rotationDegrees = 0
                        }
                        override fun close() = enCours.set(false)
                    }
                    try {
                        executor.execute { analyzer.analyze(proxy) }
                    } catch (e: Exception) {
                        enCours.set(false)
                    }
                }
                handler.postDelayed(this, INTERVALLE_MS)
            }
        }
        handler.post(image)
    }

    /** Completed at once: the listener runs on its executor. */
    class Future internal constructor(private val fournisseur: ProcessCameraProvider) {
        fun addListener(listener: Runnable, executor: Executor) = executor.execute(listener)
        fun get() = fournisseur
    }

    companion object {
        const val PROPRIETE_OBJECTIF = "genieeleves.camera"
        private const val INTERVALLE_MS = 200L
        @JvmStatic
        fun getInstance(context: Context) = Future(ProcessCameraProvider())

        internal fun objectif(): File? =
            System.getProperty(PROPRIETE_OBJECTIF)?.let { File(it) }?.takeIf { it.isFile }
    }
}
