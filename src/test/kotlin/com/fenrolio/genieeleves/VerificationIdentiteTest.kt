/*
 * Opens IdentityVerificationActivity with a camera picture of chosen people and checks the
 * verdicts against Anne. Before each test Concurrent.inscrit registers Anne and returns the
 * participation id that the intent carries. A matching face, upright or saved on its side with an
 * EXIF turn, leads to the rules screen with a score of at least 0.80. A winking Anne or Bruno gets
 * a verdict that allows another try. No face or two faces keep the verify button disabled.
 */
package com.fenrolio.genieeleves

import android.content.Intent
import android.widget.Button
import android.widget.TextView
import com.fenrolio.genieeleves.Visages.Personne
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class VerificationIdentiteTest : AvecServeur() {

    private var idParticipation = 0L

    @Before
    fun eleveInscrit() {
        idParticipation = Concurrent.inscrit(app, Personne.ANNE)
    }

    /**
     * By default the camera is a fresh "camera" picture of the given people. With nobody passed,
     * Visages draws only the blue wall.
     */
    private fun ouvrir(vararg devant: Personne, camera: File = Visages.fichier("camera", *devant)): IdentityVerificationActivity {
        System.setProperty("genieeleves.camera", camera.absolutePath)
        val intent = Intent(app, IdentityVerificationActivity::class.java)
            .putExtra("ID_CONCOURS", "C7-MATH")
            .putExtra("ID_PARTICIPATION", idParticipation)
            .putExtra("MODE_CONCOURS", "DEMARRER")
        return Robolectric.buildActivity(IdentityVerificationActivity::class.java, intent).setup().get()
    }

    private fun IdentityVerificationActivity.texte(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun leBonVisageOuvreLeReglementAvecSonScore() {
        // Upright, then taken in portrait: on its side, as its EXIF tag says.
        for (camera in listOf(Visages.fichier("camera", Personne.ANNE), Visages.fichierEnPortrait("camera-portrait", Personne.ANNE))) {
            val activite = ouvrir(camera = camera)
            val bouton = activite.findViewById<Button>(R.id.btnVerifierIdentite)
            // The button becomes enabled once a face is seen. A timeout reports the result text.
            assertTrue(activite.texte(R.id.txtIdentityResult), Hote.attendre { bouton.isEnabled })
            bouton.performClick()
            assertTrue(activite.texte(R.id.txtIdentityResult), Hote.attendre { activite.isFinishing })
            val suite = activiteLancee()
            assertActivite(ReglementConcoursActivity::class.java, suite)
            // Only a lower bound is checked, so the exact score may vary between the two pictures.
            assertTrue(suite.getFloatExtra("IDENTITY_SCORE", 0f) >= 0.80f)
            assertEquals(idParticipation, suite.getLongExtra("ID_PARTICIPATION", 0L))
        }
    }

    @Test
    fun unVisageDouteuxOuUnAutreVisageLaisseLeBoutonPourRecommencer() {
        // Maps each face to the prefix its verdict must start with.
        val bandes = mapOf(Personne.ANNE_CLIN_D_OEIL to "IDENTITÉ DOUTEUSE", Personne.BRUNO to "IDENTITÉ NON CONFIRMÉE")
        for ((personne, verdict) in bandes) {
            val activite = ouvrir(personne)
            val bouton = activite.findViewById<Button>(R.id.btnVerifierIdentite)
            assertTrue(Hote.attendre { bouton.isEnabled })
            bouton.performClick()
            assertTrue(activite.texte(R.id.txtIdentityResult), Hote.attendre { activite.texte(R.id.txtIdentityResult).startsWith(verdict) })
            // After a failed verdict the button is enabled again and the screen stays open for a
            // new attempt.
            assertTrue(bouton.isEnabled && !activite.isFinishing)
        }
    }

    @Test
    fun sansVisageOuAvecDeuxVisagesLeBoutonResteInactif() {
        // No people are passed, so the picture has no face and the status must say so.
        val seul = ouvrir()
        assertTrue(Hote.attendre { seul.texte(R.id.txtFaceIdentity) == "Aucun visage détecté" })
        assertFalse(seul.findViewById<Button>(R.id.btnVerifierIdentite).isEnabled)
        val deux = ouvrir(Personne.ANNE, Personne.BRUNO)
        assertTrue(Hote.attendre { deux.texte(R.id.txtFaceIdentity).startsWith("2 visages") })
        assertFalse(deux.findViewById<Button>(R.id.btnVerifierIdentite).isEnabled)
    }
}
