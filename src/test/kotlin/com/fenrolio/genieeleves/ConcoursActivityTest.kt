/*
 * Runs ConcoursActivity against the test server for a pupil signed up before each test, with the
 * camera property pointing at a file made for that pupil. Some tests switch the file to two people
 * or to none. Each test opens the activity with the contest and participation extras, then waits
 * on its labels through attendreTexte, which polls while the looper runs with the wall clock.
 * Answers are given by clicking the views tagged with a choice id, or by typing and clicking the
 * zone's single button. After each test the controller is paused, stopped and destroyed.
 */
package com.fenrolio.genieeleves

import android.Manifest
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.fenrolio.genieeleves.Visages.Personne
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ConcoursActivityTest : AvecServeur() {

    /**
     * Set by eleveInscrit from Concurrent.inscrit, then passed both to the activity and to the
     * direct API calls.
     */
    private var idParticipation = 0L
    private lateinit var controleur: ActivityController<ConcoursActivity>
    /**
     * Read through the controller on each use, so it stays the same activity across pause and
     * resume.
     */
    private val activite get() = controleur.get()

    @Before
    fun eleveInscrit() {
        idParticipation = Concurrent.inscrit(app, Personne.ANNE)
        camera(Personne.ANNE)
    }

    @After
    fun fermer() {
        if (::controleur.isInitialized) controleur.pause().stop().destroy()
    }

    /**
     * The property holds the path of the file that Visages.fichier makes for the people given.
     * With none, the file name is just "camera-".
     */
    private fun camera(vararg devant: Personne) =
        System.setProperty("genieeleves.camera", Visages.fichier("camera-${devant.joinToString("-")}", *devant).absolutePath)

    /**
     * The mode is sent as MODE_CONCOURS. laRepriseSauteLesQuestionsDejaRepondues passes CONTINUER.
     */
    private fun ouvrir(mode: String = "DEMARRER") {
        val intent = Intent(app, ConcoursActivity::class.java)
            .putExtra("ID_CONCOURS", "C7-MATH")
            .putExtra("IDENTITY_VERIFIED", true)
            .putExtra("IDENTITY_SCORE", 0.9f)
            .putExtra("ID_PARTICIPATION", idParticipation)
            .putExtra("MODE_CONCOURS", mode)
        // The window gets focus back once the system's pinning prompt is answered.
        controleur = Robolectric.buildActivity(ConcoursActivity::class.java, intent).setup().windowFocusChanged(true)
    }

    private fun texte(id: Int) = activite.findViewById<TextView>(id).text.toString()

    /**
     * Passes when the expected text is contained in the label, not only when it is equal. A
     * failure reports the last text seen.
     */
    private fun attendreTexte(id: Int, attendu: String, secondes: Int = 15) =
        assertTrue("« $attendu » attendu, vu « ${texte(id)} »", Hote.attendre(secondes) { attendu in texte(id) })

    private fun zone() = activite.findViewById<android.widget.LinearLayout>(R.id.zoneReponseDynamique)

    /**
     * Choices are found by their tag holding the choice id as a Long. If no view has that tag,
     * findViewWithTag returns null and the click throws.
     */
    private fun choisir(idChoix: Long) = assertTrue(zone().findViewWithTag<TextView>(idChoix).performClick())

    /**
     * single() fails when the zone holds no button or more than one.
     */
    private fun valider() = (0 until zone().childCount).map { zone().getChildAt(it) }.filterIsInstance<Button>().single().performClick()

    private fun ecrire(texte: String) = (0 until zone().childCount).map { zone().getChildAt(it) }.filterIsInstance<EditText>().single().setText(texte)

    @Test
    fun leConcoursSeDerouleJusquAuScore() {
        ouvrir()
        attendreTexte(R.id.txtNumeroQuestion, "Question 1 / 4")
        val gestionnaire = app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // By the first question the task is already pinned.
        assertTrue(gestionnaire.lockTaskModeState != ActivityManager.LOCK_TASK_MODE_NONE)
        choisir(12L)
        attendreTexte(R.id.txtNumeroQuestion, "Question 2 / 4")
        choisir(21L)
        choisir(23L)
        valider()
        attendreTexte(R.id.txtNumeroQuestion, "Question 3 / 4")
        ecrire("Trois")
        valider()
        attendreTexte(R.id.txtNumeroQuestion, "Question 4 / 4")
        // Three of the four questions are past at this point: 75 %.
        assertEquals("Progression : 75 %", texte(R.id.txtProgression))
        ecrire("20 cm")
        // Not validated: the timer runs out and the answer typed is saved as timed out.
        attendreTexte(R.id.txtNumeroQuestion, "Concours terminé", secondes = 40)
        // The text is also the assertion message, so a failure shows the whole line.
        assertTrue(texte(R.id.txtQuestion), texte(R.id.txtQuestion).contains("Score : 10.00 / 10.00"))
        // Lock task mode is left once the contest ends.
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, gestionnaire.lockTaskModeState)
    }

    @Test
    fun sansAutorisationLeMicroPuisLaCameraSontDemandes() {
        // Both permissions are denied, so the activity must request them. accorderDemandes expects
        // the microphone first, then the camera, each requested alone.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        ouvrir()
        accorderDemandes(activite, Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        attendreTexte(R.id.txtNumeroQuestion, "Question 1 / 4")
    }

    @Test
    fun lesChoixMultiplesSelectionnesPartentQuandLeTempsEstEcoule() {
        ouvrir()
        attendreTexte(R.id.txtNumeroQuestion, "Question 1 / 4")
        choisir(12L)
        attendreTexte(R.id.txtNumeroQuestion, "Question 2 / 4")
        choisir(21L)
        choisir(23L)
        // Not validated: the timer runs out with both choices selected.
        attendreTexte(R.id.txtNumeroQuestion, "Question 3 / 4", secondes = 60)
        // Ends the participation through the API to read the number of correct answers the server
        // recorded.
        val fin = kotlinx.coroutines.runBlocking { RetrofitClient.create(app).terminerParticipation(idParticipation) }
        assertEquals(2, fin.nombreCorrectes)
    }

    @Test
    fun uneSuspensionPendantLEnregistrementMeneALaQuestionSuivanteAuRetour() {
        ouvrir()
        attendreTexte(R.id.txtNumeroQuestion, "Question 1 / 4")
        choisir(12L)
        // The pupil leaves while the answer is being saved: the move to the next question falls
        // in the suspension.
        controleur.userLeaving()
        // One second of looper time lets the save started by the choice run during the leave.
        Hote.attendre(1) { false }
        controleur.pause().resume()
        attendreTexte(R.id.txtEtatSurveillance, "Surveillance active")
        // Equality here: after the resume the next question is shown, not the first.
        assertEquals("Question 2 / 4", texte(R.id.txtNumeroQuestion))
    }

    @Test
    fun deuxVisagesSuspendentPuisLaRevalidationReprendAvecLeTempsRestant() {
        ouvrir()
        attendreTexte(R.id.txtNumeroQuestion, "Question 1 / 4")
        // The camera property is changed while the activity is running.
        camera(Personne.ANNE, Personne.BRUNO)
        attendreTexte(R.id.txtEtatSurveillance, "Plusieurs personnes sont visibles devant la caméra.")
        camera(Personne.ANNE)
        attendreTexte(R.id.txtIdentiteConcours, "Identité conforme")
        attendreTexte(R.id.txtEtatSurveillance, "Surveillance active")
        // Revalidation leaves the question where it was.
        assertEquals("Question 1 / 4", texte(R.id.txtNumeroQuestion))
    }

    @Test
    fun sortirDeLAppliSuspendEtDemandeUneRevalidationAuRetour() {
        ouvrir()
        attendreTexte(R.id.txtNumeroQuestion, "Question 1 / 4")
        controleur.userLeaving()
        attendreTexte(R.id.txtEtatSurveillance, "Sortie de l'application détectée")
        controleur.pause().resume()
        attendreTexte(R.id.txtIdentiteConcours, "Identité conforme")
        attendreTexte(R.id.txtEtatSurveillance, "Surveillance active")
    }

    @Test
    fun unVisageAbsentQuinzeSecondesSuspend() {
        ouvrir()
        attendreTexte(R.id.txtNumeroQuestion, "Question 1 / 4")
        // The pupil is seen during the question, then leaves the camera.
        Hote.attendre(1) { false }
        // From here no one is before the camera. The absence label is awaited for up to 25
        // seconds.
        camera()
        attendreTexte(R.id.txtEtatSurveillance, "Visage absent trop longtemps.", secondes = 25)
    }

    @Test
    fun laRepriseSauteLesQuestionsDejaRepondues() {
        // The participation is started and an answer to M1 is saved through the API before the
        // activity opens, so CONTINUER must resume after that question.
        kotlinx.coroutines.runBlocking {
            val api = RetrofitClient.create(app)
            // The !! holds because eleveInscrit saved the student in the session.
            api.demarrerParticipation("C7-MATH", SessionManager(app).getStudentId()!!, 1, 90f)
            api.enregistrerReponseConcours(idParticipation, "M1", "", 1000, 0, "12")
        }
        ouvrir("CONTINUER")
        attendreTexte(R.id.txtNumeroQuestion, "Question 2 / 4")
    }

    @Test
    fun leMicroAtteintLEtiquetteAudio() {
        ouvrir()
        attendreTexte(R.id.txtAudioConcours, "Audio : silence")
        // Hote's microphone source reads this value, filling its samples with +2000 and -2000 in
        // turn.
        Hote.niveauMicro = 2000
        try {
            attendreTexte(R.id.txtAudioConcours, "Audio : activité")
        } finally {
            // Reset in finally because Hote is a single object shared by every test in the JVM.
            Hote.niveauMicro = 0
        }
    }
}
