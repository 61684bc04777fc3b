/*
 * Checks a student's identity with the front camera before opening the contest rules screen.
 * onCreate reads the contest extras, loads FaceEmbeddingManager, fetches the registration photo
 * for the session's student and crops it to one face with ML Kit; that crop becomes the reference.
 * At the same time, the FaceMonitor listener tracks how many faces the camera sees. That count,
 * the reference and verificationEnCours together decide whether the verify button is enabled. A
 * click saves a JPEG to the cache, crops its face and scores it against the reference. A score of
 * at least 0.80 forwards the extras to ReglementConcoursActivity and finishes this screen; lower
 * scores keep the user here to retry.
 */
package com.fenrolio.genieeleves

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetectorOptions
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

class IdentityVerificationActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "GENIE_FACE"
    }

    /**
     * Thresholds applied to the score from compareFaces: at least 0.80 confirms and opens the
     * contest, 0.72 up to just below 0.80 is doubtful and allows a retry, and below 0.72 is
     * rejected. For example, 0.75 is doubtful and is shown as 75.00 %.
     */
    private val SEUIL_CONFIRME = 0.80f
    private val SEUIL_DOUTEUX = 0.72f

    /**
     * Request code that onRequestPermissionsResult matches to recognise the reply to the camera
     * permission request.
     */
    private val CAMERA_PERMISSION_REQUEST = 3001

    private lateinit var previewView: PreviewView
    private lateinit var txtFaceIdentity: TextView
    private lateinit var txtIdentityResult: TextView
    private lateinit var btnVerifierIdentite: Button
    private lateinit var imgPhotoReference: ImageView

    private lateinit var faceEmbeddingManager: FaceEmbeddingManager

    private var faceMonitor: FaceMonitor? = null
    private var imageCapture: ImageCapture? = null

    private lateinit var cameraExecutor: ExecutorService

    /**
     * idConcours must be non-blank, modeConcours defaults to DEMARRER, and idParticipation must be
     * positive when the mode is CONTINUER, which ouvrirConcours checks.
     */
    private var idConcours: String = ""
    private var modeConcours: String = "DEMARRER"
    private var idParticipation: Long = 0L

    /**
     * Face count last reported through the FaceMonitor listener. The click handler and
     * capturerPhotoIdentite require it to be exactly 1.
     */
    private var nombreVisages = 0

    /**
     * Busy flag for a capture and comparison in progress. It blocks a second capture and stops
     * onSingleFace from re-enabling the button mid-check. It is cleared on capture error, in
     * comparerIdentiteLocale's finally and by afficherErreur.
     */
    private var verificationEnCours = false

    /**
     * Face cropped from the registration photo. It stays null until chargerIdentiteReference fully
     * succeeds, and while it is null verification cannot start.
     */
    private var visageReferenceBitmap: Bitmap? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_identity_verification)

        // Extras are trimmed, and the mode is uppercased so that "continuer" matches "CONTINUER".
        // A missing or blank mode becomes DEMARRER.
        idConcours = intent.getStringExtra("ID_CONCOURS")?.trim().orEmpty()
        idParticipation = intent.getLongExtra("ID_PARTICIPATION", 0L)
        modeConcours = intent.getStringExtra("MODE_CONCOURS")
            ?.trim()
            ?.uppercase()
            .orEmpty()
            .ifBlank { "DEMARRER" }

        // Without a contest id the activity finishes before any view, executor or model is set up,
        // which is why onDestroy checks isInitialized.
        if (idConcours.isBlank()) {
            Toast.makeText(this, "Identifiant du concours introuvable.", Toast.LENGTH_LONG).show()
            finish()
            return
        }

        previewView = findViewById(R.id.previewIdentity)
        txtFaceIdentity = findViewById(R.id.txtFaceIdentity)
        txtIdentityResult = findViewById(R.id.txtIdentityResult)
        btnVerifierIdentite = findViewById(R.id.btnVerifierIdentite)
        imgPhotoReference = findViewById(R.id.imgPhotoReference)

        cameraExecutor = Executors.newSingleThreadExecutor()

        // The button starts disabled and is enabled only once the reference is ready and exactly
        // one face is visible.
        btnVerifierIdentite.isEnabled = false

        // If the model fails to load, the method returns before the reference is loaded and the
        // camera is started, so the button stays disabled. afficherErreur can still be used
        // because the text views are already bound.
        try {
            faceEmbeddingManager = FaceEmbeddingManager(this)
            Log.d(TAG, "MODELE = ${faceEmbeddingManager.getInputDescription()}")
        } catch (e: Exception) {
            afficherErreur("Erreur chargement modèle : ${e.message ?: "Erreur inconnue"}")
            return
        }

        chargerIdentiteReference()

        verifierPermissionCamera()

        // The click handler re-checks the fields themselves because the button state is changed
        // later through runOnUiThread, while nombreVisages changes at once.
        btnVerifierIdentite.setOnClickListener {
            if (verificationEnCours) return@setOnClickListener

            if (visageReferenceBitmap == null) {
                Toast.makeText(
                    this,
                    "Référence faciale non disponible",
                    Toast.LENGTH_LONG
                ).show()
                return@setOnClickListener
            }

            if (nombreVisages != 1) {
                Toast.makeText(
                    this,
                    "Un seul visage doit être visible",
                    Toast.LENGTH_LONG
                ).show()
                return@setOnClickListener
            }

            capturerPhotoIdentite()
        }
    }

    /**
     * Looks up the student id in SessionManager, asks the server for the face record on IO,
     * downloads the photo and crops its single face. Every failure goes through afficherErreur,
     * which leaves the button disabled because the reference is still null.
     */
    private fun chargerIdentiteReference() {
        val sessionManager = SessionManager(this)
        val studentId = sessionManager.getStudentId()

        if (studentId.isNullOrBlank()) {
            afficherErreur("Compte élève introuvable")
            return
        }

        // The old reference is cleared first so that a stale face cannot be used while a new one
        // loads.
        visageReferenceBitmap = null
        txtIdentityResult.text = "Chargement de la photo d'inscription..."
        btnVerifierIdentite.isEnabled = false

        // The coroutine runs in lifecycleScope, which is tied to this activity and runs on the
        // main thread, so the text and image updates inside it need no thread switch.
        lifecycleScope.launch {
            try {
                val service = RetrofitClient.create(this@IdentityVerificationActivity)

                val response = withContext(Dispatchers.IO) {
                    service.getStudentFace(studentId)
                }

                // When the server answers with ok false, its own message is shown if present,
                // otherwise a default one.
                if (!response.ok) {
                    afficherErreur(response.message ?: "Photo d'inscription introuvable")
                    return@launch
                }

                val photoUrl = response.photoUrl.orEmpty()

                if (photoUrl.isBlank()) {
                    afficherErreur("URL photo d'inscription absente")
                    return@launch
                }

                Log.d(TAG, "PHOTO URL = $photoUrl")

                txtIdentityResult.text = "Téléchargement de la photo d'inscription..."

                val bitmapPhoto = telechargerBitmap(photoUrl)

                if (bitmapPhoto == null) {
                    afficherErreur("Impossible de télécharger la photo d'inscription")
                    return@launch
                }

                // The full photo is shown first, then replaced by the cropped face once extraction
                // succeeds.
                imgPhotoReference.setImageBitmap(bitmapPhoto)

                Log.d(TAG, "PHOTO REFERENCE = ${bitmapPhoto.width}x${bitmapPhoto.height}")

                txtIdentityResult.text = "Analyse du visage d'inscription..."

                val visage = extraireVisage(bitmapPhoto)

                if (visage == null) {
                    afficherErreur("Aucun visage détecté dans la photo d'inscription")
                    return@launch
                }

                visageReferenceBitmap = visage

                imgPhotoReference.setImageBitmap(visage)

                Log.d(TAG, "VISAGE REFERENCE = ${visage.width}x${visage.height}")

                txtIdentityResult.text = "Référence faciale prête"
                txtIdentityResult.setTextColor(
                    ContextCompat.getColor(
                        this@IdentityVerificationActivity,
                        android.R.color.holo_green_dark
                    )
                )

                // The button is enabled now only if one face is already visible; otherwise a later
                // onSingleFace call enables it.
                btnVerifierIdentite.isEnabled = nombreVisages == 1

            } catch (e: Exception) {
                e.printStackTrace()

                // Any exception leaves no reference behind, so verification stays blocked.
                visageReferenceBitmap = null

                afficherErreur(
                    "Erreur chargement identité : ${e.message ?: "Erreur inconnue"}"
                )
            }
        }
    }

    /**
     * Downloads the image with a plain GET on IO, using 10-second connect and read timeouts. It
     * returns null on a non-200 status, on any exception, or when the bytes are not a decodable
     * image. The connection is disconnected in finally on every path.
     */
    private suspend fun telechargerBitmap(url: String): Bitmap? {
        return withContext(Dispatchers.IO) {
            var connection: HttpURLConnection? = null

            try {
                val urlObj = URL(url)
                connection = urlObj.openConnection() as HttpURLConnection
                connection.connectTimeout = 10000
                connection.readTimeout = 10000
                connection.requestMethod = "GET"
                connection.instanceFollowRedirects = true
                connection.connect()

                val responseCode = connection.responseCode

                Log.d(TAG, "HTTP PHOTO = $responseCode")

                // Only 200 is accepted; a 204 or 304, for example, yields null.
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    Log.e(TAG, "Erreur HTTP photo = $responseCode")
                    return@withContext null
                }

                // BitmapFactory.decodeStream returns null for data that is not an image, and the
                // caller reports that as a download failure.
                connection.inputStream.use { inputStream ->
                    BitmapFactory.decodeStream(inputStream)
                }

            } catch (e: Exception) {
                Log.e(TAG, "Erreur téléchargement photo", e)
                null
            } finally {
                connection?.disconnect()
            }
        }
    }

    /**
     * Runs ML Kit face detection in accurate mode and suspends until a listener resumes. It
     * returns the single face cropped with a 15 % margin, or null when there is no face, several
     * faces, no usable area or a detection failure.
     */
    private suspend fun extraireVisage(bitmap: Bitmap): Bitmap? {
        return suspendCancellableCoroutine { continuation ->

            val options = FaceDetectorOptions.Builder()
                .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_ACCURATE)
                .setMinFaceSize(0.10f)
                .build()

            // A new detector is created for each call and closed on every exit path of both
            // listeners.
            val detector = FaceDetection.getClient(options)
            // Rotation 0 makes ML Kit analyse the bitmap exactly as stored.
            val image = InputImage.fromBitmap(bitmap, 0)

            detector.process(image)
                .addOnSuccessListener { faces ->

                    if (!continuation.isActive) {
                        // If the caller was cancelled meanwhile, only the detector is released and
                        // nothing is resumed.
                        detector.close()
                        return@addOnSuccessListener
                    }

                    // Zero faces or several faces both give null, so a registration photo showing
                    // two people is rejected.
                    if (faces.size != 1) {
                        Log.d(TAG, "Nombre de visages extraction = ${faces.size}")
                        detector.close()
                        continuation.resume(null)
                        return@addOnSuccessListener
                    }

                    val box = faces[0].boundingBox

                    // Marge ajoutée autour du visage détecté
                    val marge = 0.15f

                    // Example: a box with left 50, top 30 and size 200x240 gives margins 30 and
                    // 36. That crops from left 20, top 0 (30-36 clamped), right 280 and bottom
                    // 306, clamped to the bitmap size.
                    val margeX = (box.width() * marge).toInt()
                    val margeY = (box.height() * marge).toInt()

                    val left = (box.left - margeX).coerceAtLeast(0)
                    val top = (box.top - margeY).coerceAtLeast(0)
                    val right = (box.right + margeX).coerceAtMost(bitmap.width)
                    val bottom = (box.bottom + margeY).coerceAtMost(bitmap.height)

                    val width = right - left
                    val height = bottom - top

                    // After clamping, a box lying outside the bitmap can have no area, and
                    // Bitmap.createBitmap throws on zero or negative width or height, so such a
                    // box gives null.
                    if (width <= 0 || height <= 0) {
                        detector.close()
                        continuation.resume(null)
                        return@addOnSuccessListener
                    }

                    val visage = Bitmap.createBitmap(
                        bitmap,
                        left,
                        top,
                        width,
                        height
                    )

                    detector.close()
                    continuation.resume(visage)
                }
                .addOnFailureListener { e ->
                    Log.e(TAG, "Erreur ML Kit", e)

                    // The continuation is resumed only while active, so a cancelled caller is
                    // never resumed.
                    if (continuation.isActive) {
                        continuation.resume(null)
                    }

                    detector.close()
                }
        }
    }

    /**
     * Starts the camera directly if permission is already granted; otherwise it asks, and
     * onRequestPermissionsResult continues.
     */
    private fun verifierPermissionCamera() {
        val permissionAccordee = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.CAMERA
        ) == PackageManager.PERMISSION_GRANTED

        if (permissionAccordee) {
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
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Only CAMERA was requested, so only the first result is read. An empty result array, from
        // an interrupted request, counts as a refusal.
        if (
            requestCode == CAMERA_PERMISSION_REQUEST &&
            grantResults.isNotEmpty() &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED
        ) {
            demarrerCamera()
        } else {
            afficherErreur("Permission caméra refusée")
        }
    }

    /**
     * Gets the ProcessCameraProvider asynchronously. On the main executor it builds the preview,
     * capture and analysis use cases and binds them to this activity on the front camera.
     */
    private fun demarrerCamera() {
        val cameraProviderFuture = ProcessCameraProvider.getInstance(this)

        cameraProviderFuture.addListener({
            try {
                val cameraProvider = cameraProviderFuture.get()

                val preview = Preview.Builder().build()
                preview.setSurfaceProvider(previewView.surfaceProvider)

                imageCapture = ImageCapture.Builder()
                    .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                    .build()

                // KEEP_ONLY_LATEST drops frames while FaceMonitor is busy, so the reported face
                // count follows the newest frame.
                val imageAnalysis = ImageAnalysis.Builder()
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    .build()

                // Each callback writes nombreVisages immediately and posts the label and button
                // changes to the UI thread.
                faceMonitor = FaceMonitor(object : FaceMonitor.FaceMonitorListener {
                    override fun onNoFace() {
                        nombreVisages = 0

                        runOnUiThread {
                            txtFaceIdentity.text = "Aucun visage détecté"
                            txtFaceIdentity.setTextColor(
                                ContextCompat.getColor(
                                    this@IdentityVerificationActivity,
                                    android.R.color.holo_red_dark
                                )
                            )

                            btnVerifierIdentite.isEnabled = false
                        }
                    }

                    override fun onSingleFace() {
                        nombreVisages = 1

                        runOnUiThread {
                            txtFaceIdentity.text = "Visage détecté"
                            txtFaceIdentity.setTextColor(
                                ContextCompat.getColor(
                                    this@IdentityVerificationActivity,
                                    android.R.color.holo_green_dark
                                )
                            )

                            // A visible face does not re-enable the button during a check or
                            // before the reference is ready.
                            if (!verificationEnCours && visageReferenceBitmap != null) {
                                btnVerifierIdentite.isEnabled = true
                            }
                        }
                    }

                    // The count is stored as reported, so every "!= 1" guard rejects the capture.
                    override fun onMultipleFaces(nombre: Int) {
                        nombreVisages = nombre

                        runOnUiThread {
                            txtFaceIdentity.text = "$nombre visages détectés"
                            txtFaceIdentity.setTextColor(
                                ContextCompat.getColor(
                                    this@IdentityVerificationActivity,
                                    android.R.color.holo_red_dark
                                )
                            )

                            btnVerifierIdentite.isEnabled = false
                        }
                    }

                    // An error leaves nombreVisages unchanged and only disables the button.
                    override fun onError(message: String) {
                        runOnUiThread {
                            txtFaceIdentity.text = "Erreur : $message"
                            txtFaceIdentity.setTextColor(
                                ContextCompat.getColor(
                                    this@IdentityVerificationActivity,
                                    android.R.color.holo_red_dark
                                )
                            )

                            btnVerifierIdentite.isEnabled = false
                        }
                    }
                })

                // The analyzer runs on the single-thread cameraExecutor, which onDestroy shuts
                // down.
                imageAnalysis.setAnalyzer(cameraExecutor, faceMonitor!!)

                val cameraSelector = CameraSelector.DEFAULT_FRONT_CAMERA

                // Clearing earlier bindings first means a repeated call binds the three use cases
                // fresh instead of adding to old ones.
                cameraProvider.unbindAll()

                // Binding to this activity's lifecycle lets CameraX stop the camera when the
                // activity is destroyed.
                cameraProvider.bindToLifecycle(
                    this,
                    cameraSelector,
                    preview,
                    imageCapture,
                    imageAnalysis
                )

            } catch (e: Exception) {
                Log.e(TAG, "Erreur démarrage caméra", e)
                afficherErreur("Erreur caméra : ${e.message ?: "Erreur inconnue"}")
            }

        }, ContextCompat.getMainExecutor(this))
    }

    /**
     * Repeats the click guards and then starts a capture. It returns silently while imageCapture
     * is still null, before the camera has been bound.
     */
    private fun capturerPhotoIdentite() {
        if (verificationEnCours) return

        val captureUseCase = imageCapture

        if (captureUseCase == null) {
            return
        }

        if (nombreVisages != 1) {
            Toast.makeText(
                this,
                "Un seul visage doit être visible",
                Toast.LENGTH_LONG
            ).show()
            return
        }

        if (visageReferenceBitmap == null) {
            Toast.makeText(
                this,
                "Référence faciale non disponible",
                Toast.LENGTH_LONG
            ).show()
            return
        }

        // The flag is set before takePicture so that a second tap is refused. It is cleared by
        // onError here or by comparerIdentiteLocale.
        verificationEnCours = true
        btnVerifierIdentite.isEnabled = false

        txtIdentityResult.text = "Capture en cours..."

        // The timestamp keeps each capture in its own cache file, which comparerIdentiteLocale
        // deletes when it finishes.
        val file = File(
            cacheDir,
            "identity_${System.currentTimeMillis()}.jpg"
        )

        val outputOptions = ImageCapture.OutputFileOptions.Builder(file).build()

        captureUseCase.takePicture(
            outputOptions,
            ContextCompat.getMainExecutor(this),
            object : ImageCapture.OnImageSavedCallback {
                override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) {
                    // The callback runs on the main executor, so comparerIdentiteLocale can update
                    // views directly.
                    comparerIdentiteLocale(file)
                }

                override fun onError(exception: ImageCaptureException) {
                    verificationEnCours = false

                    afficherErreur(
                        "Erreur capture : ${exception.message ?: "Erreur inconnue"}"
                    )
                }
            }
        )
    }

    /**
     * Decodes the captured file on IO, crops its face, computes the score on Default and maps it
     * to one of three outcomes. The finally block clears the busy flag and deletes the file on
     * every path, including the early returns.
     */
    private fun comparerIdentiteLocale(file: File) {
        txtIdentityResult.text = "Comparaison du visage..."

        lifecycleScope.launch {
            try {
                val reference = visageReferenceBitmap

                if (reference == null) {
                    afficherErreur("Référence faciale indisponible")
                    return@launch
                }

                val photoActuelle = withContext(Dispatchers.IO) {
                    decodeBitmapFromFile(file)
                }

                if (photoActuelle == null) {
                    afficherErreur("Impossible de lire la photo actuelle")
                    return@launch
                }

                val visageActuel = extraireVisage(photoActuelle)

                if (visageActuel == null) {
                    afficherErreur("Visage actuel non exploitable")
                    return@launch
                }

                // The comparison runs on the Default dispatcher to keep it off the main thread.
                val score = withContext(Dispatchers.Default) {
                    faceEmbeddingManager.compareFaces(
                        reference,
                        visageActuel
                    )
                }

                // NaN fails both threshold comparisons and would otherwise be reported as a plain
                // rejection, so non-finite scores are treated as errors.
                if (!score.isFinite()) {
                    afficherErreur("Score de comparaison invalide")
                    return@launch
                }

                // Example: a score of 0.8342 gives 83.42, shown as "83.42 %". Locale.US keeps the
                // decimal point a dot whatever the device language.
                val pourcentage = score * 100f

                Log.d(TAG, "FACE SCORE = $score")
                Log.d(TAG, "FACE POURCENTAGE = $pourcentage")

                when {
                    // On confirmation the button stays disabled, because ouvrirConcours finishes
                    // the activity.
                    score >= SEUIL_CONFIRME -> {
                        txtIdentityResult.text = String.format(
                            Locale.US,
                            "IDENTITÉ CONFIRMÉE\nSimilarité : %.2f %%\nScore : %.4f",
                            pourcentage,
                            score
                        )

                        txtIdentityResult.setTextColor(
                            ContextCompat.getColor(
                                this@IdentityVerificationActivity,
                                android.R.color.holo_green_dark
                            )
                        )

                        btnVerifierIdentite.isEnabled = false

                        Log.d(TAG, "IDENTITE CONFIRMEE - SCORE = $score")

                        ouvrirConcours(identityScore = score)
                    }

                    // A doubtful result allows a retry only if exactly one face is visible now.
                    score >= SEUIL_DOUTEUX -> {
                        txtIdentityResult.text = String.format(
                            Locale.US,
                            "IDENTITÉ DOUTEUSE\nSimilarité : %.2f %%\nScore : %.4f\n\nRegardez directement la caméra et refaites la vérification.",
                            pourcentage,
                            score
                        )

                        txtIdentityResult.setTextColor(
                            ContextCompat.getColor(
                                this@IdentityVerificationActivity,
                                android.R.color.holo_orange_dark
                            )
                        )

                        btnVerifierIdentite.isEnabled = nombreVisages == 1

                        Log.d(TAG, "IDENTITE DOUTEUSE - SCORE = $score")
                    }

                    else -> {
                        txtIdentityResult.text = String.format(
                            Locale.US,
                            "IDENTITÉ NON CONFIRMÉE\nSimilarité : %.2f %%\nScore : %.4f",
                            pourcentage,
                            score
                        )

                        txtIdentityResult.setTextColor(
                            ContextCompat.getColor(
                                this@IdentityVerificationActivity,
                                android.R.color.holo_red_dark
                            )
                        )

                        btnVerifierIdentite.isEnabled = nombreVisages == 1

                        Log.d(TAG, "IDENTITE NON CONFIRMEE - SCORE = $score")
                    }
                }

            } catch (e: Exception) {
                e.printStackTrace()

                Log.e(TAG, "Erreur comparaison identité", e)

                afficherErreur(
                    "Erreur comparaison : ${e.message ?: "Erreur inconnue"}"
                )

            } finally {
                // This also runs after ouvrirConcours has started the next screen.
                verificationEnCours = false

                if (file.exists()) {
                    file.delete()
                }
            }
        }
    }

    /**
     * Re-checks the ids, passes the contest extras with the verified flag and the score to
     * ReglementConcoursActivity, then finishes this activity.
     */
    private fun ouvrirConcours(identityScore: Float) {
        if (idConcours.isBlank()) {
            afficherErreur("Identifiant du concours introuvable")
            return
        }

        // CONTINUER needs an existing participation. DEMARRER passes idParticipation as received,
        // which is 0 when the extra was absent.
        if (modeConcours == "CONTINUER" && idParticipation <= 0L) {
            afficherErreur("Identifiant de participation introuvable")
            return
        }

        val intent = Intent(
            this,
            ReglementConcoursActivity::class.java
        )

        intent.putExtra("ID_CONCOURS", idConcours)
        intent.putExtra("IDENTITY_VERIFIED", true)
        intent.putExtra("IDENTITY_SCORE", identityScore)
        intent.putExtra("ID_PARTICIPATION", idParticipation)
        intent.putExtra("MODE_CONCOURS", modeConcours)

        startActivity(intent)
        finish()
    }

    /**
     * Clears the busy flag and shows the message in red. The button is re-enabled only when one
     * face is visible and the reference is ready, so errors during reference loading leave it
     * disabled.
     */
    private fun afficherErreur(message: String) {
        verificationEnCours = false

        txtIdentityResult.text = message

        txtIdentityResult.setTextColor(
            ContextCompat.getColor(
                this,
                android.R.color.holo_red_dark
            )
        )

        btnVerifierIdentite.isEnabled = nombreVisages == 1 && visageReferenceBitmap != null
    }

    /**
     * Releases the monitor, the model and the executor. The isInitialized checks cover an onCreate
     * that returned early, and faceMonitor is null if the camera never started.
     */
    override fun onDestroy() {
        faceMonitor?.close()

        visageReferenceBitmap = null

        if (::faceEmbeddingManager.isInitialized) {
            faceEmbeddingManager.close()
        }

        if (::cameraExecutor.isInitialized) {
            cameraExecutor.shutdown()
        }

        super.onDestroy()
    }
}
