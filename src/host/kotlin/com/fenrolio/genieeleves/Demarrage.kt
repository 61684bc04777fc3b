/*
 * Runs the app end to end on the JVM. A local server is started and its address put in the
 * genieeleves.serveur property, and the host is prepared. The launcher activity is built, then for
 * ten seconds of wall clock each activity started after it is built in turn, with the looper
 * advanced between checks. The last activity built is the one whose texts are printed and whose
 * window is captured.
 */
package com.fenrolio.genieeleves

import android.app.Activity
import com.fenrolio.genieeleves.serveur.ServeurGenieEleves
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the replacement server (stubs/server) and points the app at it, then starts the app in its
 * host, Robolectric, as a tablet would: the launcher activity, then each activity that it starts;
 * prints the texts on screen and writes target/ecran.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Demarrage {

    @Test
    fun demarrer() {
        val serveur = ServeurGenieEleves().demarrer()
        // Set before any activity is built, so adresseServeur sends every address the app names to
        // this server.
        System.setProperty("genieeleves.serveur", serveur.adresse)
        println("Serveur : ${serveur.adresse}")
        val app = RuntimeEnvironment.getApplication()
        Hote.preparer(app)
        var activite: Activity = Robolectric.buildActivity(SplashActivity::class.java).setup().windowFocusChanged(true).get()
        val secondes = 10
        val fin = System.currentTimeMillis() + secondes * 1000L
        while (System.currentTimeMillis() < fin) {
            Hote.attendre(1) { false }
            // nextStartedActivity takes one intent per call. When none was started, the loop keeps
            // waiting, so the run always lasts the full ten seconds.
            val suivante = shadowOf(app).nextStartedActivity ?: continue
            val classe = Class.forName(suivante.component!!.className).asSubclass(Activity::class.java)
            activite = Robolectric.buildActivity(classe, suivante).setup().windowFocusChanged(true).get()
        }
        println("Écran : ${activite.javaClass.simpleName}")
        Hote.textes(activite).forEach { println("  $it") }
        val png = File("target/ecran.png")
        Hote.capture(activite, png)
        println("Image : ${png.absolutePath}")
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val resultat = JUnitCore.runClasses(Demarrage::class.java)
            resultat.failures.forEach { println(it.trace) }
            // Exits with 1 when any test failed, so a calling script can tell the outcome.
            System.exit(if (resultat.wasSuccessful()) 0 else 1)
        }
    }
}
