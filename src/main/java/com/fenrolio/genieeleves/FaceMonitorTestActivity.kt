/*
 * Shows a front-camera preview and two status lines, one for faces and one for sound. Camera
 * frames go to a FaceMonitor analyzer on a single background thread, and sound is handled by an
 * AudioMonitor. Both monitors report back through listener callbacks, and these update the views
 * via runOnUiThread, so the callbacks can arrive on any thread. The camera permission is asked for
 * first, and the microphone permission only after the camera has been granted or answered.
 * onDestroy releases the face monitor, the executor and the audio monitor.
 */
package com.fenrolio.genieeleves

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class FaceMonitorTestActivity : AppCompatActivity() {

    private lateinit var previewView: PreviewView
    /**
     * Written by the face listener callbacks and by the catch block in demarrerCamera.
     */
    internal lateinit var txtFaceStatus: TextView
    private lateinit var txtAudioStatus: TextView

    /**
     * A single thread runs frame analysis off the main thread, so frames are analysed one at a
     * time; it is shut down in onDestroy.
     */
    private lateinit var cameraExecutor: ExecutorService
    /**
     * Stays null until the camera is bound; each demarrerCamera call replaces it with a new
     * instance.
     */
    private var faceMonitor: FaceMonitor? = null
    /**
     * Built in onCreate before any permission answer can arrive, so the start() calls in the
     * permission paths find it non-null.
     */
    private var audioMonitor: AudioMonitor? = null

    /**
     * The two request codes must differ so onRequestPermissionsResult can tell the camera answer
     * from the microphone answer.
     */
    private val CAMERA_PERMISSION_REQUEST = 1001
    private val AUDIO_PERMISSION_REQUEST = 2001

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_face_monitor_test)

        previewView = findViewById(R.id.previewView)
        txtFaceStatus = findViewById(R.id.txtFaceStatus)
        txtAudioStatus = findViewById(R.id.txtaudio)

        // Must exist before verifierPermissionCamera, because demarrerCamera hands it to
        // setAnalyzer.
        cameraExecutor = Executors.newSingleThreadExecutor()

        // If the camera is already granted, binding starts right away, although asynchronously;
        // otherwise the answer arrives in onRequestPermissionsResult.
        verifierPermissionCamera()
        // Only built here; recording starts in verifierPermissionMicro or after the microphone is
        // granted.
        audioMonitor = AudioMonitor(this, object : AudioMonitor.AudioMonitorListener {

            override fun onSoundDetected(level: Int) {
                runOnUiThread {
                    txtAudioStatus.text = "Son détecté - Niveau : $level"
                }
            }

            override fun onTalkingDetected(level: Int) {
                runOnUiThread {
                    txtAudioStatus.text = "Parole probable - Niveau : $level"
                }
            }

            override fun onSilence(level: Int) {
                runOnUiThread {
                    txtAudioStatus.text = "Silence - Niveau : $level"
                }
            }

            override fun onError(message: String) {
                runOnUiThread {
                    txtAudioStatus.text = "Erreur audio : $message"
                }
            }
        })
        // Android answers a request made while another is open with empty results, so while the
        // camera is being asked for, the microphone is asked for once that answer comes.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            verifierPermissionMicro()
        }
    }

    /** The AUDIO_PERMISSION_REQUEST branch calls start() once the microphone is granted. */
    private fun verifierPermissionMicro() {
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.RECORD_AUDIO
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            // With the permission already held, no request is made and monitoring starts at once.
            audioMonitor?.start()
        } else {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.RECORD_AUDIO),
                AUDIO_PERMISSION_REQUEST
            )
        }
    }

    private fun verifierPermissionCamera() {
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.CAMERA
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            demarrerCamera()
        } else {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.CAMERA),
                CAMERA_PERMISSION_REQUEST
            )
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // An empty grantResults array means the request was interrupted, and both branches below
        // treat it as a refusal.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        when (requestCode) {
            CAMERA_PERMISSION_REQUEST -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    demarrerCamera()
                } else {
                    Toast.makeText(this, "Permission caméra refusée", Toast.LENGTH_LONG).show()
                }
                // Runs whether or not the camera was granted, so the microphone is requested only
                // after the camera request has closed.
                verifierPermissionMicro()
            }
            AUDIO_PERMISSION_REQUEST -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    audioMonitor?.start()
                } else {
                    Toast.makeText(this, "Permission microphone refusée", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    private fun demarrerCamera() {
        // The provider arrives as a future, and its listener runs on the main executor, so the
        // views can be touched directly inside it.
        val cameraProviderFuture = ProcessCameraProvider.getInstance(this)

        cameraProviderFuture.addListener({
            try {
                val cameraProvider = cameraProviderFuture.get()

                val preview = Preview.Builder().build().also {
                    it.setSurfaceProvider(previewView.surfaceProvider)
                }

                // KEEP_ONLY_LATEST drops frames that arrive while the analyzer is busy, so the
                // status follows the newest frame instead of a growing queue.
                val imageAnalysis = ImageAnalysis.Builder()
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    .build()

                val listener = object : FaceMonitor.FaceMonitorListener {

                    override fun onNoFace() {
                        runOnUiThread {
                            txtFaceStatus.text = "Aucun visage détecté"
                            txtFaceStatus.setTextColor(
                                ContextCompat.getColor(this@FaceMonitorTestActivity, android.R.color.holo_red_dark)
                            )
                        }
                    }

                    override fun onSingleFace() {
                        runOnUiThread {
                            txtFaceStatus.text = "Candidat présent"
                            txtFaceStatus.setTextColor(
                                ContextCompat.getColor(this@FaceMonitorTestActivity, android.R.color.holo_green_dark)
                            )
                        }
                    }

                    override fun onMultipleFaces(nombre: Int) {
                        runOnUiThread {
                            txtFaceStatus.text = "$nombre visages détectés"
                            txtFaceStatus.setTextColor(
                                ContextCompat.getColor(this@FaceMonitorTestActivity, android.R.color.holo_red_dark)
                            )
                        }
                    }

                    override fun onError(message: String) {
                        runOnUiThread {
                            txtFaceStatus.text = "Erreur : $message"
                        }
                    }
                }

                faceMonitor = FaceMonitor(listener)
                // faceMonitor was assigned on the line above, so it is not null at this point.
                imageAnalysis.setAnalyzer(cameraExecutor, faceMonitor!!)

                val cameraSelector = CameraSelector.DEFAULT_FRONT_CAMERA

                // Clears any earlier bindings, so a repeat call does not stack use cases onto the
                // camera.
                cameraProvider.unbindAll()
                // Binding to the activity lifecycle makes the camera open and close with the
                // activity's start and stop.
                cameraProvider.bindToLifecycle(
                    this,
                    cameraSelector,
                    preview,
                    imageAnalysis
                )

            } catch (e: Exception) {
                // Already on the main thread here because of the main executor passed below, so no
                // runOnUiThread is needed.
                txtFaceStatus.text = "Erreur caméra : ${e.message}"
            }

        }, ContextCompat.getMainExecutor(this))
    }

    override fun onDestroy() {
        super.onDestroy()
        // shutdown() refuses new analysis tasks but lets a running one finish, and audio stops
        // last.
        faceMonitor?.close()
        cameraExecutor.shutdown()
        audioMonitor?.stop()
    }
}
