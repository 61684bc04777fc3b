/*
 * Runs a device check before a contest and lets the student continue to ConcoursActivity only when
 * six conditions all hold: the identity result passed in by intent, a validated network, a server
 * ping, a front camera, the camera permission and a real test photo. onCreate reads the extras and
 * wires the two buttons. lancerDiagnostic resets the flags, runs the synchronous checks, then
 * starts an asynchronous server ping and a CameraX capture. Each of those callbacks writes its
 * shared boolean flag and label, then calls verifierEtatGlobal and terminerDiagnosticSiPossible.
 * UI updates run on the main thread, through lifecycleScope's main dispatcher or the main
 * executor.
 */
package com.fenrolio.genieeleves

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale

class DiagnosticConcoursActivity : AppCompatActivity() {

    /**
     * One status label per check, plus txtEtatGlobal for the combined verdict.
     */
    private lateinit var txtInternet: TextView
    private lateinit var txtServeur: TextView
    private lateinit var txtCamera: TextView
    private lateinit var txtPermissionCamera: TextView
    private lateinit var txtCapture: TextView
    private lateinit var txtEtatGlobal: TextView

    private lateinit var btnTester: Button
    private lateinit var btnCommencer: Button

    /**
     * Result flags read by verifierEtatGlobal and by the start button. They all start false, so
     * nothing can be started before a diagnostic has passed.
     */
    private var internetOK = false
    private var serveurOK = false
    private var cameraOK = false
    private var permissionCameraOK = false
    private var captureOK = false
    /**
     * Re-entry guard. lancerDiagnostic sets it, and only terminerDiagnosticSiPossible clears it,
     * once both asynchronous tests have settled.
     */
    private var diagnosticEnCours = false

    /**
     * Taken from the intent and never recomputed here. identityScore is shown multiplied by 100,
     * so 0.9234 displays as "92.34 %".
     */
    private var identityOK = false
    private var identityScore = 0f

    private var idConcours = ""
    private var idParticipation = 0L
    private var modeConcours = "DEMARRER"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_diagnostic_concours)

        txtInternet = findViewById(R.id.txtInternet)
        txtServeur = findViewById(R.id.txtServeur)
        txtCamera = findViewById(R.id.txtCamera)
        txtPermissionCamera = findViewById(R.id.txtPermissionCamera)
        txtCapture = findViewById(R.id.txtCapture)
        txtEtatGlobal = findViewById(R.id.txtEtatGlobal)

        btnTester = findViewById(R.id.btnTesterDiagnostic)
        btnCommencer = findViewById(R.id.btnCommencerConcours)

        // A missing or whitespace-only ID becomes blank, which closes the screen below.
        idConcours = intent.getStringExtra("ID_CONCOURS")?.trim().orEmpty()
        identityOK = intent.getBooleanExtra("IDENTITY_OK", false)
        identityScore = intent.getFloatExtra("IDENTITY_SCORE", 0f)
        idParticipation = intent.getLongExtra("ID_PARTICIPATION", 0L)
        // Normalises the mode. Null, "" or "  " become "DEMARRER", and " reprendre " becomes
        // "REPRENDRE".
        modeConcours = intent.getStringExtra("MODE_CONCOURS")
            ?.trim()
            .orEmpty()
            .uppercase()
            .ifBlank { "DEMARRER" }

        if (idConcours.isBlank()) {
            Toast.makeText(
                this,
                "Identifiant du concours introuvable.",
                Toast.LENGTH_LONG
            ).show()

            finish()
            return
        }

        // Stays disabled until verifierEtatGlobal sees all six flags true.
        btnCommencer.isEnabled = false

        initialiserAffichage()

        btnTester.setOnClickListener {
            lancerDiagnostic()
        }

        btnCommencer.setOnClickListener {
            // Rechecks every flag at click time instead of relying only on the button's enabled
            // state.
            if (
                identityOK &&
                internetOK &&
                serveurOK &&
                cameraOK &&
                permissionCameraOK &&
                captureOK
            ) {
                val intent = Intent(
                    this,
                    ConcoursActivity::class.java
                )

                intent.putExtra(
                    "ID_CONCOURS",
                    idConcours
                )

                // Always true here, because identityOK is required to reach this branch.
                intent.putExtra(
                    "IDENTITY_VERIFIED",
                    true
                )

                intent.putExtra(
                    "IDENTITY_SCORE",
                    identityScore
                )

                intent.putExtra(
                    "ID_PARTICIPATION",
                    idParticipation
                )

                intent.putExtra(
                    "MODE_CONCOURS",
                    modeConcours
                )

                startActivity(intent)
                // Finishing removes this screen from the back stack, so Back from the contest does
                // not return to the diagnostic.
                finish()
            } else {
                Toast.makeText(
                    this,
                    "Le diagnostic n'est pas encore complètement validé.",
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    /**
     * Sets the initial screen. Camera presence and permission are evaluated at once, while the
     * network, server and capture stay pending until the user runs the test.
     */
    private fun initialiserAffichage() {
        if (identityOK) {
            txtEtatGlobal.text =
                String.format(
                    Locale.US,
                    "Identité vérifiée ✓ - %.2f %%",
                    identityScore * 100f
                )

            txtEtatGlobal.setTextColor(
                ContextCompat.getColor(
                    this,
                    android.R.color.holo_green_dark
                )
            )
        } else {
            txtEtatGlobal.text =
                "IDENTITÉ NON VÉRIFIÉE"

            txtEtatGlobal.setTextColor(
                ContextCompat.getColor(
                    this,
                    android.R.color.holo_red_dark
                )
            )
        }

        txtInternet.text =
            "Internet : EN ATTENTE"

        txtServeur.text =
            "Serveur Génie Élève : EN ATTENTE"

        verifierCameraDisponible()
        verifierPermissionCamera()

        captureOK = false
        txtCapture.text =
            "Capture test : EN ATTENTE"

        btnCommencer.isEnabled = false
    }

    /**
     * Starts one diagnostic run and returns before the server and capture results arrive. Those
     * results are applied later in their callbacks.
     */
    private fun lancerDiagnostic() {
        if (diagnosticEnCours) return

        diagnosticEnCours = true

        btnTester.isEnabled = false
        btnCommencer.isEnabled = false

        // Clears the previous run's results, so stale successes cannot enable the start button
        // while the new run is pending.
        internetOK = false
        serveurOK = false
        captureOK = false

        // Re-evaluated on each run, so a permission granted since the last run is picked up.
        verifierCameraDisponible()
        verifierPermissionCamera()

        txtInternet.text =
            "Internet : vérification..."

        txtServeur.text =
            "Serveur Génie Élève : en attente"

        txtCapture.text =
            "Capture test : en attente"

        txtEtatGlobal.text =
            "Diagnostic en cours..."

        // Synchronous; it only inspects the system's network state and sends no traffic.
        internetOK = testerInternet()

        if (internetOK) {
            txtInternet.text =
                "Internet : OK"

            // Launches a coroutine and returns immediately. The server label and flag are updated
            // later.
            testerServeur()
        } else {
            txtInternet.text =
                "Internet : ERREUR"

            txtServeur.text =
                "Serveur Génie Élève : NON TESTÉ"

            serveurOK = false
        }

        // The capture is attempted only when both camera conditions hold. Otherwise the label
        // explains which one failed.
        if (cameraOK && permissionCameraOK) {
            testerCaptureCamera()
        } else {
            captureOK = false

            txtCapture.text =
                if (!cameraOK) {
                    "Capture test : caméra indisponible"
                } else {
                    "Capture test : permission caméra refusée"
                }

            // Without internet, no asynchronous test is pending, so the run can finish now. With
            // internet, the server callback will finish it, so only the verdict is refreshed here.
            if (!internetOK) {
                terminerDiagnosticSiPossible()
            } else {
                verifierEtatGlobal()
            }
        }

        if (!internetOK && (!cameraOK || !permissionCameraOK)) {
            terminerDiagnosticSiPossible()
        }
    }

    /**
     * Returns true only if the active network both offers internet and has been validated by the
     * system as actually reaching it. No active network, or no capabilities for it, gives false.
     */
    private fun testerInternet(): Boolean {
        val connectivityManager =
            getSystemService(Context.CONNECTIVITY_SERVICE)
                    as ConnectivityManager

        val network =
            connectivityManager.activeNetwork
                ?: return false

        val capabilities =
            connectivityManager.getNetworkCapabilities(network)
                ?: return false

        return capabilities.hasCapability(
            NetworkCapabilities.NET_CAPABILITY_INTERNET
        ) &&
                capabilities.hasCapability(
                    NetworkCapabilities.NET_CAPABILITY_VALIDATED
                )
    }

    private fun testerServeur() {
        lifecycleScope.launch {
            // The blocking HTTP call runs on the IO dispatcher. The result is assigned back on the
            // main thread, where serveurOK is read.
            serveurOK = withContext(Dispatchers.IO) {
                var connection: HttpURLConnection? =
                    null

                try {
                    val url =
                        URL(
                            adresseServeur("http://serveur.example/genieeleveapi/utils/WD_ping.php")
                        )

                    connection =
                        (url.openConnection() as HttpURLConnection).apply {
                            // 5-second connect and read timeouts, so an unreachable server fails
                            // after roughly 10 seconds at most.
                            connectTimeout = 5000
                            readTimeout = 5000
                            requestMethod = "GET"
                            useCaches = false
                        }

                    val responseCode =
                        connection.responseCode

                    // Success needs HTTP 200 and a body of exactly "OK" after trimming. "OK\n"
                    // passes, while "ok" or "OK!" fail.
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        val response =
                            connection.inputStream
                                .bufferedReader()
                                .use { reader ->
                                    reader.readText()
                                }

                        response.trim() == "OK"
                    } else {
                        false
                    }
                } catch (e: Exception) {
                    // Any exception, such as a timeout, DNS failure or malformed URL, counts as a
                    // failed ping.
                    e.printStackTrace()
                    false
                } finally {
                    // Runs on success and on failure, so the connection is always released.
                    connection?.disconnect()
                }
            }

            if (serveurOK) {
                txtServeur.text =
                    "Serveur Génie Élève : OK"
            } else {
                txtServeur.text =
                    "Serveur Génie Élève : ERREUR"
            }

            // The verdict is refreshed first. terminerDiagnosticSiPossible then decides, from the
            // label just written, whether the run is over.
            verifierEtatGlobal()
            terminerDiagnosticSiPossible()
        }
    }

    /**
     * Checks only for a front camera, matching the DEFAULT_FRONT_CAMERA selector used by the
     * capture test.
     */
    private fun verifierCameraDisponible() {
        cameraOK =
            packageManager.hasSystemFeature(
                PackageManager.FEATURE_CAMERA_FRONT
            )

        if (cameraOK) {
            txtCamera.text =
                "Caméra avant : OK"
        } else {
            txtCamera.text =
                "Caméra avant : ERREUR"
        }
    }

    /**
     * Only checks the permission. Nothing here requests it, so a refused permission stays refused
     * until granted elsewhere.
     */
    private fun verifierPermissionCamera() {
        permissionCameraOK =
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.CAMERA
            ) == PackageManager.PERMISSION_GRANTED

        if (permissionCameraOK) {
            txtPermissionCamera.text =
                "Permission caméra : OK"
        } else {
            txtPermissionCamera.text =
                "Permission caméra : REFUSÉE"
        }
    }

    /**
     * Binds a CameraX ImageCapture to the front camera, takes one photo into the cache directory,
     * and judges success by the saved file.
     */
    private fun testerCaptureCamera() {
        captureOK = false

        txtCapture.text =
            "Capture test : vérification..."

        val cameraProviderFuture =
            ProcessCameraProvider.getInstance(this)

        // The listener runs on the main executor, so the UI writes inside it and in the capture
        // callbacks happen on the main thread.
        cameraProviderFuture.addListener(
            {
                try {
                    val cameraProvider =
                        cameraProviderFuture.get()

                    val imageCapture =
                        ImageCapture.Builder()
                            .setCaptureMode(
                                ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY
                            )
                            .build()

                    val cameraSelector =
                        CameraSelector.DEFAULT_FRONT_CAMERA

                    // Clears any use cases still bound, for example from an earlier run, before
                    // binding the new one.
                    cameraProvider.unbindAll()

                    // Bound to this activity's lifecycle, so CameraX also releases the camera when
                    // the activity is destroyed.
                    cameraProvider.bindToLifecycle(
                        this,
                        cameraSelector,
                        imageCapture
                    )

                    // The timestamp makes each run's file name distinct.
                    val fichierTemp =
                        File(
                            cacheDir,
                            "diagnostic_capture_${System.currentTimeMillis()}.jpg"
                        )

                    val outputOptions =
                        ImageCapture.OutputFileOptions.Builder(
                            fichierTemp
                        ).build()

                    imageCapture.takePicture(
                        outputOptions,
                        ContextCompat.getMainExecutor(this),
                        object :
                            ImageCapture.OnImageSavedCallback {
                            override fun onImageSaved(
                                outputFileResults:
                                ImageCapture.OutputFileResults
                            ) {
                                // Success requires a file that exists and is non-empty. A
                                // zero-byte file counts as an error.
                                captureOK =
                                    fichierTemp.exists() &&
                                            fichierTemp.length() > 0

                                if (captureOK) {
                                    txtCapture.text =
                                        "Capture test : OK"
                                } else {
                                    txtCapture.text =
                                        "Capture test : ERREUR"
                                }

                                // The photo only proves the camera works, so it is deleted
                                // straight away.
                                if (fichierTemp.exists()) {
                                    fichierTemp.delete()
                                }

                                // Releases the camera once the test is done, on success here and
                                // on error below.
                                cameraProvider.unbindAll()

                                verifierEtatGlobal()
                                terminerDiagnosticSiPossible()
                            }

                            override fun onError(
                                exception: ImageCaptureException
                            ) {
                                captureOK = false

                                txtCapture.text =
                                    "Capture test : ERREUR"

                                cameraProvider.unbindAll()

                                verifierEtatGlobal()
                                terminerDiagnosticSiPossible()
                            }
                        }
                    )
                } catch (e: Exception) {
                    // Covers failures before the capture starts, such as getting the provider or
                    // binding the camera. The result is treated like a capture error.
                    e.printStackTrace()

                    captureOK = false

                    txtCapture.text =
                        "Capture test : ERREUR"

                    verifierEtatGlobal()
                    terminerDiagnosticSiPossible()
                }
            },
            ContextCompat.getMainExecutor(this)
        )
    }

    // The diagnostic ends once the server and capture tests are either skipped, successful or failed.
    private fun terminerDiagnosticSiPossible() {
        // The server test counts as settled when it was skipped for lack of internet, succeeded,
        // or left a label containing "ERREUR". There is no separate done flag, so the label
        // wording is part of this rule, and "en attente" means still pending.
        val serveurTermine =
            !internetOK ||
                    serveurOK ||
                    txtServeur.text.toString()
                        .contains("ERREUR")

        // The capture test settles the same way. Its "caméra indisponible" and "permission caméra
        // refusée" labels contain no "ERREUR", but those cases are already covered by the two
        // camera flags.
        val captureTermine =
            !cameraOK ||
                    !permissionCameraOK ||
                    captureOK ||
                    txtCapture.text.toString()
                        .contains("ERREUR")

        // Only when both tests have settled does the run end: the guard is cleared and testing can
        // be repeated.
        if (serveurTermine && captureTermine) {
            diagnosticEnCours = false
            btnTester.isEnabled = true
            verifierEtatGlobal()
        }
    }

    /**
     * The only place that enables the start button. It runs after every partial result, so during
     * a run the items still pending are listed as missing.
     */
    private fun verifierEtatGlobal() {
        if (
            identityOK &&
            internetOK &&
            serveurOK &&
            cameraOK &&
            permissionCameraOK &&
            captureOK
        ) {
            txtEtatGlobal.text =
                "IDENTITÉ VÉRIFIÉE ✓\nAPPAREIL PRÊT POUR LE CONCOURS"

            txtEtatGlobal.setTextColor(
                ContextCompat.getColor(
                    this,
                    android.R.color.holo_green_dark
                )
            )

            btnCommencer.isEnabled = true
        } else {
            // Failures are listed in a fixed order. With internet down and everything else
            // passing, the text is "Diagnostic incomplet : Internet, serveur".
            val erreurs =
                mutableListOf<String>()

            if (!identityOK) {
                erreurs.add("identité")
            }

            if (!internetOK) {
                erreurs.add("Internet")
            }

            if (!serveurOK) {
                erreurs.add("serveur")
            }

            if (!cameraOK) {
                erreurs.add("caméra")
            }

            if (!permissionCameraOK) {
                erreurs.add("permission caméra")
            }

            if (!captureOK) {
                erreurs.add("capture")
            }

            txtEtatGlobal.text =
                "Diagnostic incomplet : " +
                        erreurs.joinToString(", ")

            txtEtatGlobal.setTextColor(
                ContextCompat.getColor(
                    this,
                    android.R.color.holo_red_dark
                )
            )

            btnCommencer.isEnabled = false
        }
    }
}
