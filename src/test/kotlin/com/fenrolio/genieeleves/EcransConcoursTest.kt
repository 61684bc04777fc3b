/*
 * Drives the contest screens under Robolectric against the server that the AvecServeur base
 * provides: the rules screen, the device diagnostic, the face and microphone monitor, and the
 * AudioMonitor on its own. Each test builds the activity with the extras it reads and clicks its
 * views. It then polls with Hote.attendre until the asynchronous work shows in the text views.
 * Before a screen opens, tests point the "genieeleves.camera" system property at a Visages picture
 * file and expect face results that match the people drawn in it. The monitor's controller is kept
 * in a field so the @After step can end it.
 */
package com.fenrolio.genieeleves

import android.Manifest
import android.content.Intent
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import com.fenrolio.genieeleves.Visages.Personne
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode

/** Jobs 14, 16 and 17: the rules, the device check and the face and microphone monitor. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EcransConcoursTest : AvecServeur() {

    /**
     * Returns a view's current text as a plain String, so tests can compare it with == or search
     * it with `in` and startsWith.
     */
    private fun android.app.Activity.texte(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Only the two monitor tests assign this field. Because it is lateinit, fermer checks
     * isInitialized and does nothing for the other tests.
     */
    private lateinit var moniteur: ActivityController<FaceMonitorTestActivity>

    // Ended like a screen left by the pupil: its onDestroy stops the microphone and the camera.
    @After
    fun fermer() {
        // The controller is driven through pause, stop and destroy in that order, the same path as
        // a real screen being left, rather than jumping straight to destroy.
        if (::moniteur.isInitialized) moniteur.pause().stop().destroy()
    }

    @Test
    fun leReglementAccepteOuvreLeConcoursAvecLesMemesDonnees() {
        // The mode goes in lower case as "continuer", and the launched screen must get
        // "CONTINUER". So the rules screen upper-cases the mode, while the participation id 7 and
        // the score 0.93 must pass through unchanged.
        val intent = Intent(app, ReglementConcoursActivity::class.java)
            .putExtra("ID_CONCOURS", "C7-MATH").putExtra("IDENTITY_VERIFIED", true)
            .putExtra("IDENTITY_SCORE", 0.93f).putExtra("ID_PARTICIPATION", 7L).putExtra("MODE_CONCOURS", "continuer")
        val reglement = Robolectric.buildActivity(ReglementConcoursActivity::class.java, intent).setup().get()
        val bouton = reglement.findViewById<Button>(R.id.btnContinuerConcours)
        // The continue button starts disabled, and only ticking the rules checkbox enables it.
        // performClick returns true only when a click listener ran.
        assertFalse(bouton.isEnabled)
        reglement.findViewById<CheckBox>(R.id.chkAccepterReglement).isChecked = true
        assertTrue(bouton.performClick())
        // This is the activity the rules screen started, as recorded by the base class helper.
        val suite = activiteLancee()
        assertActivite(ConcoursActivity::class.java, suite)
        assertEquals("CONTINUER", suite.getStringExtra("MODE_CONCOURS"))
        assertEquals(7L, suite.getLongExtra("ID_PARTICIPATION", 0L))
        // The float is compared exactly, so the score must be forwarded without any rounding.
        assertEquals(0.93f, suite.getFloatExtra("IDENTITY_SCORE", 0f))
    }

    @Test
    fun unReglementSansIdentiteVerifieeSeFerme() {
        // No IDENTITY_VERIFIED extra is given, so the screen must finish itself during setup,
        // before any view is touched.
        val intent = Intent(app, ReglementConcoursActivity::class.java).putExtra("ID_CONCOURS", "C7-MATH")
        assertTrue(Robolectric.buildActivity(ReglementConcoursActivity::class.java, intent).setup().get().isFinishing)
    }

    /**
     * Builds a diagnostic screen that is already set up, with identity marked OK and a score of
     * 0.9. Both diagnostic tests start from this state.
     */
    private fun diagnostic() = Robolectric.buildActivity(
        DiagnosticConcoursActivity::class.java,
        Intent(app, DiagnosticConcoursActivity::class.java)
            .putExtra("ID_CONCOURS", "C7-MATH").putExtra("IDENTITY_OK", true).putExtra("IDENTITY_SCORE", 0.9f)
    ).setup().get()

    @Test
    fun unAppareilPretOuvreLeConcours() {
        // Anne alone on the camera picture, so the capture part of the diagnostic has one face to
        // find.
        System.setProperty("genieeleves.camera", Visages.fichier("camera-ANNE", Personne.ANNE).absolutePath)
        val ecran = diagnostic()
        ecran.findViewById<Button>(R.id.btnTesterDiagnostic).performClick()
        // The current status text is the failure message, so a timeout reports what the screen
        // actually said.
        assertTrue(ecran.texte(R.id.txtEtatGlobal), Hote.attendre { "APPAREIL PRÊT POUR LE CONCOURS" in ecran.texte(R.id.txtEtatGlobal) })
        assertTrue(ecran.findViewById<Button>(R.id.btnCommencerConcours).performClick())
        assertActivite(ConcoursActivity::class.java, activiteLancee())
    }

    @Test
    fun chaquePartieEnEchecEstNommee() {
        // With the server stopped, the expected summary lists every failed part after "Diagnostic
        // incomplet : ", separated by commas. Here that is the server and the capture.
        serveur.arreter()
        val ecran = diagnostic()
        ecran.findViewById<Button>(R.id.btnTesterDiagnostic).performClick()
        // The test button becoming enabled again marks the end of the diagnostic run. Only then is
        // the global status final and safe to compare exactly.
        assertTrue(Hote.attendre { ecran.findViewById<Button>(R.id.btnTesterDiagnostic).isEnabled })
        assertEquals("Diagnostic incomplet : serveur, capture", ecran.texte(R.id.txtEtatGlobal))
        // The start button must stay disabled after a failed diagnostic.
        assertFalse(ecran.findViewById<Button>(R.id.btnCommencerConcours).isEnabled)
    }

    @Test
    fun leMoniteurSuitLesVisagesEtLeSon() {
        val camera = Visages.fichier("camera-ANNE", Personne.ANNE)
        System.setProperty("genieeleves.camera", camera.absolutePath)
        // The monitor keeps running through the property change below, so it must look at the
        // camera picture again for later frames.
        moniteur = Robolectric.buildActivity(FaceMonitorTestActivity::class.java).setup()
        val ecran = moniteur.get()
        assertTrue(Hote.attendre { ecran.texte(R.id.txtFaceStatus) == "Candidat présent" })
        // The picture is switched to Anne and Bruno side by side without restarting the screen.
        // The status must then count two faces.
        System.setProperty("genieeleves.camera", Visages.fichier("camera-ANNE-BRUNO", Personne.ANNE, Personne.BRUNO).absolutePath)
        assertTrue(Hote.attendre { ecran.texte(R.id.txtFaceStatus) == "2 visages détectés" })
        // With the microphone level at 0, the audio line must begin with "Silence".
        assertTrue(Hote.attendre { ecran.texte(R.id.txtaudio).startsWith("Silence") })
        // Raising Hote.niveauMicro to 1500 must show up as that level in the audio line. The
        // finally block puts it back to 0 so later tests start silent.
        Hote.niveauMicro = 1500
        try {
            // Either wording passes: a level of 1500 may be shown as plain sound or as likely
            // speech.
            assertTrue(Hote.attendre { ecran.texte(R.id.txtaudio) == "Son détecté - Niveau : 1500" || "Parole probable" in ecran.texte(R.id.txtaudio) })
        } finally {
            Hote.niveauMicro = 0
        }
    }

    @Test
    fun leMoniteurDemandeLaCameraPuisLeMicro() {
        // Both permissions are denied up front, so the monitor has to ask for them.
        // accorderDemandes then grants the requests in the listed order, camera first, then
        // microphone.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        System.setProperty("genieeleves.camera", Visages.fichier("camera-ANNE", Personne.ANNE).absolutePath)
        moniteur = Robolectric.buildActivity(FaceMonitorTestActivity::class.java).setup()
        val ecran = moniteur.get()
        accorderDemandes(ecran, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        assertTrue(Hote.attendre { ecran.texte(R.id.txtFaceStatus) == "Candidat présent" })
        assertTrue(ecran.texte(R.id.txtaudio), Hote.attendre { ecran.texte(R.id.txtaudio).startsWith("Silence") })
    }

    @Test
    fun leMicroArreteEtAussitotRelanceResteALEcoute() {
        // Collects every onError message. The test expects this list to stay empty.
        val erreurs = mutableListOf<String>()
        val micro = AudioMonitor(app, object : AudioMonitor.AudioMonitorListener {
            override fun onSoundDetected(level: Int) {}
            override fun onSilence(level: Int) {}
            override fun onTalkingDetected(level: Int) {}
            override fun onError(message: String) {
                erreurs += message
            }
        })
        micro.start()
        // A condition that is never true makes Hote.attendre wait out its whole timeout. This
        // gives the listening thread time to block in its read.
        Hote.attendre(1) { false }
        // Started again while the first listening thread is still in its read.
        micro.stop()
        micro.start()
        try {
            Hote.attendre(1) { false }
            assertEquals(emptyList<String>(), erreurs)
            // After stop then start, the monitor must still report itself as monitoring. The first
            // thread ending late must not clear the second run or raise an error.
            assertTrue(micro.isMonitoring())
        } finally {
            // Stopped in finally so the listening thread does not outlive the test, even when an
            // assertion fails.
            micro.stop()
        }
    }
}
