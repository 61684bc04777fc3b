/*
 * Shows a full-screen splash, then after two seconds checks on a background thread whether the
 * installed version is current. The server's JSON versionCode is compared with the installed
 * package's. An older install gets a non-cancelable update dialog that opens apkUrl; otherwise
 * MainActivity starts and the splash finishes. Network, HTTP or parsing failures show a retry
 * dialog. verificationTerminee keeps the check from running twice.
 */
package com.fenrolio.genieeleves

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.WindowInsetsController
import androidx.appcompat.app.AppCompatActivity
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

class SplashActivity : AppCompatActivity() {

    private val handler = Handler(Looper.getMainLooper())

    private val versionUrl =
        "https://server.example/api/app/version_tablette.php"

    /**
     * Set on the UI thread once a valid reply is handled; verifierVersionApplication returns early
     * while it is true.
     */
    private var verificationTerminee = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_splash)

        // Posted so the decor view is attached before hideSystemBars runs; on R and later the
        // inset call is skipped while detached.
        window.decorView.post {
            hideSystemBars()
        }

        handler.postDelayed(
            {
                verifierVersionApplication()
            },
            2000L
        )
    }

    override fun onResume() {
        super.onResume()

        window.decorView.post {
            hideSystemBars()
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)

        // Regaining focus, for example after a dialog closes, reapplies the hidden bars.
        if (hasFocus) {
            window.decorView.post {
                hideSystemBars()
            }
        }
    }

    private fun verifierVersionApplication() {
        if (verificationTerminee) {
            return
        }

        // Network I/O may not run on the main thread, so it runs on a plain thread and posts UI
        // work back with runOnUiThread.
        Thread {

            var connexion: HttpURLConnection? = null

            try {

                val url = URL(adresseServeur(versionUrl))

                connexion = (
                    url.openConnection() as HttpURLConnection
                    ).apply {

                    requestMethod = "GET"
                    connectTimeout = 10000
                    readTimeout = 10000
                    useCaches = false
                }

                val codeReponse = connexion.responseCode

                // Any code other than 200 is thrown so it ends in the retry dialog.
                if (codeReponse != HttpURLConnection.HTTP_OK) {

                    throw Exception("Erreur serveur HTTP $codeReponse")
                }

                val contenu = BufferedReader(
                    InputStreamReader(
                        connexion.inputStream,
                        Charsets.UTF_8
                    )
                ).use {

                    it.readText()
                }

                val reponse = JSONObject(contenu)

                // A missing or false ok counts as failure. versionCode and apkUrl are required
                // too, since getInt and getString throw when the key is absent; versionName and
                // message fall back to defaults.
                if (!reponse.optBoolean("ok", false)) {

                    throw Exception(
                        "Réponse serveur invalide"
                    )
                }

                val versionCodeServeur =
                    reponse.getInt("versionCode")

                val versionNameServeur =
                    reponse.optString("versionName", "")

                val apkUrl =
                    reponse.getString("apkUrl")

                val message =
                    reponse.optString(
                        "message",
                        "Une mise à jour de Génie-Élève est obligatoire."
                    )

                // Compared as Long: server 12 against installed 11 forces the update, while an
                // equal or higher code opens the app.
                val versionCodeInstallee =
                    obtenirVersionCodeInstallee()

                runOnUiThread {

                    verificationTerminee = true

                    if (
                        versionCodeInstallee <
                        versionCodeServeur
                    ) {

                        afficherMiseAJourObligatoire(
                            nouvelleVersion = versionNameServeur,
                            message = message,
                            apkUrl = apkUrl
                        )

                    } else {

                        ouvrirApplication()
                    }
                }

            } catch (erreur: Exception) {

                // Every exception above ends here; verificationTerminee stays false, so RÉESSAYER
                // can run the check again.
                runOnUiThread {

                    afficherErreurVerification()
                }

            } finally {

                connexion?.disconnect()
            }

        }.start()
    }

    private fun obtenirVersionCodeInstallee(): Long {

        // longVersionCode exists only from API 28; older releases read the int versionCode and
        // widen it.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {

            packageManager
                .getPackageInfo(
                    packageName,
                    0
                )
                .longVersionCode

        } else {

            @Suppress("DEPRECATION")
            packageManager
                .getPackageInfo(
                    packageName,
                    0
                )
                .versionCode
                .toLong()
        }
    }

    private fun afficherMiseAJourObligatoire(
        nouvelleVersion: String,
        message: String,
        apkUrl: String
    ) {

        // The reply may arrive after the activity started closing, so no dialog is shown then.
        if (
            isFinishing ||
            isDestroyed
        ) {

            return
        }

        var texteMessage = message

        // A blank versionName leaves the server message as is; otherwise the name is appended
        // after an empty line.
        if (nouvelleVersion.isNotBlank()) {

            texteMessage += "\n\n"
            texteMessage += "Nouvelle version : "
            texteMessage += nouvelleVersion
        }

        // Not cancelable, so back and outside taps cannot dismiss it; the update button is the
        // only way on.
        AlertDialog.Builder(this)
            .setTitle("Mise à jour obligatoire")
            .setMessage(texteMessage)
            .setCancelable(false)
            .setPositiveButton(
                "METTRE À JOUR"
            ) { _, _ ->

                ouvrirPageMiseAJour(apkUrl)
            }
            .show()
    }

    private fun ouvrirPageMiseAJour(
        apkUrl: String
    ) {

        // startActivity throws when no app can handle the URL; that error leads to the error
        // dialog.
        try {

            val intent =
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(apkUrl)
                )

            startActivity(intent)

        } catch (erreur: Exception) {

            afficherErreurOuvertureMiseAJour()
        }
    }

    private fun afficherErreurVerification() {

        if (
            isFinishing ||
            isDestroyed
        ) {

            return
        }

        AlertDialog.Builder(this)
            .setTitle("Connexion requise")
            .setMessage(
                "Génie-Élève doit vérifier " +
                    "la version de l'application " +
                    "avant de continuer.\n\n" +
                    "Vérifie ta connexion Internet " +
                    "puis réessaie."
            )
            .setCancelable(false)
            .setPositiveButton("RÉESSAYER") { _, _ ->
                verifierVersionApplication()
            }
            .show()
    }

    /**
     * Its retry clears verificationTerminee, which is true on this path, so the check runs again
     * instead of returning early.
     */
    private fun afficherErreurOuvertureMiseAJour() {

        if (
            isFinishing ||
            isDestroyed
        ) {

            return
        }

        AlertDialog.Builder(this)
            .setTitle("Mise à jour")
            .setMessage(
                "Impossible d'ouvrir le " +
                    "téléchargement de la mise à jour."
            )
            .setCancelable(false)
            .setPositiveButton("RÉESSAYER") { _, _ ->

                verificationTerminee = false

                verifierVersionApplication()
            }
            .show()
    }

    private fun ouvrirApplication() {

        if (
            isFinishing ||
            isDestroyed
        ) {

            return
        }

        startActivity(
            Intent(
                this,
                MainActivity::class.java
            )
        )

        // Finishing removes the splash, so back from MainActivity does not return to it.
        finish()
    }

    override fun onDestroy() {

        // Null removes every pending callback, including the delayed version check if it has not
        // fired yet.
        handler.removeCallbacksAndMessages(
            null
        )

        super.onDestroy()
    }

    @Suppress("DEPRECATION")
    private fun hideSystemBars() {

        // R and later use WindowInsetsController; older versions fall back to deprecated
        // systemUiVisibility flags, hence the suppression.
        if (
            Build.VERSION.SDK_INT >=
            Build.VERSION_CODES.R
        ) {

            val decorView = window.decorView

            if (
                decorView.isAttachedToWindow
            ) {

                decorView
                    .windowInsetsController
                    ?.apply {

                        hide(
                            android.view.WindowInsets.Type
                                .statusBars() or

                                android.view.WindowInsets.Type
                                    .navigationBars()
                        )

                        // A swipe from the edge shows the hidden bars briefly, and they then hide
                        // again.
                        systemBarsBehavior =
                            WindowInsetsController
                                .BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                    }
            }

        } else {

            // IMMERSIVE_STICKY keeps the bars hidden after a swipe, and the LAYOUT flags place
            // content as if the bars were absent, so it does not shift.
            window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        }
    }
}
