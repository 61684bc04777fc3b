package com.fenrolio.genieeleves

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.mlkit.common.sdkinternal.MlKitContext
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.File
import java.io.FileOutputStream
import java.time.Duration

/**
 * The host's part of a start, done by Robolectric where a tablet would do it itself: ML Kit's
 * context (its init provider on a device), the manifest's permissions granted, a connected and
 * validated Wi-Fi network, a front camera, and a microphone that gives its samples at their pace.
 */
object Hote {

    /** The amplitude of the sound that the microphone hears (its RMS level). */
    @Volatile
    var niveauMicro = 0

    fun preparer(app: Application) {
        MlKitContext.initializeIfNeeded(app)
        shadowOf(app).grantPermissions(
            Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO
        )
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val capacites = ShadowNetworkCapabilities.newInstance()
        shadowOf(capacites).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(capacites).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(capacites).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, capacites)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, true)
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(donnees: ShortArray, debut: Int, taille: Int, bloquant: Boolean): Int {
                // 16 000 samples a second, as the app asks: a read takes the time it covers, and
                // the microphone hands its samples on every 20 ms at the most often.
                Thread.sleep(maxOf(20L, taille / 16L))
                for (i in debut until debut + taille) donnees[i] = (if (i % 2 == 0) niveauMicro else -niveauMicro).toShort()
                return taille
            }
        })
    }

    /**
     * Runs the main looper until the condition holds. Its clock follows the wall clock, which the
     * app also reads (System.currentTimeMillis), a little slower: as on a device, a delay posted
     * to the looper has lasted at least as long on the wall clock when it runs.
     */
    fun attendre(secondes: Int = 15, condition: () -> Boolean): Boolean {
        val fin = System.currentTimeMillis() + secondes * 1000L
        var avant = System.currentTimeMillis()
        while (System.currentTimeMillis() < fin) {
            Thread.sleep(20)
            val maintenant = System.currentTimeMillis()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((maintenant - avant) * 9 / 10))
            avant = maintenant
            if (condition()) return true
        }
        return condition()
    }

    /** The texts of the views shown, those of the latest dialog first when one is showing. */
    fun textes(activity: Activity): List<String> {
        val dialogue: Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
        val racines = listOfNotNull(dialogue?.window?.decorView, activity.window.decorView)
        return racines.flatMap { textesDe(it) }
    }

    fun textesDe(vue: View): List<String> = when {
        vue.visibility != View.VISIBLE -> emptyList()
        vue is TextView -> listOf(vue.text.toString()).filter { it.isNotBlank() }
        vue is ViewGroup -> (0 until vue.childCount).flatMap { textesDe(vue.getChildAt(it)) }
        else -> emptyList()
    }

    /** Writes a PNG of the activity's window, and of the dialog over it when one is showing. */
    fun capture(activity: Activity, fichier: File) {
        val racine = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView
            ?: activity.window.decorView
        val largeur = racine.width.coerceAtLeast(1)
        val hauteur = racine.height.coerceAtLeast(1)
        val image = Bitmap.createBitmap(largeur, hauteur, Bitmap.Config.ARGB_8888)
        racine.draw(Canvas(image))
        fichier.parentFile?.mkdirs()
        FileOutputStream(fichier).use { image.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
