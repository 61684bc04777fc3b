/*
 * Runs the pupil sign-up form on pager page 1, from filling the fields through the terms dialog
 * and the photo dialog to account creation and a first login. It also checks the form's error
 * messages. The helpers saisir, choisir, cliquer, vue, page and pager come from the AvecServeur
 * base and are used as Fragment extensions. The photo dialog is answered by handing its started
 * activity a result, with a Visages picture of Anne as the gallery choice.
 */
package com.fenrolio.genieeleves

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class InscriptionTest : AvecServeur() {

    /**
     * Fills every field with valid values, with spinners set by position. Only the user name
     * varies: "jpierre" is already taken on the server, while "annelouis" is free.
     */
    private fun remplir(page2: androidx.fragment.app.Fragment, utilisateur: String) {
        page2.saisir(R.id.editnom, "Louis")
        page2.saisir(R.id.editprenom, "Anne")
        page2.choisir(R.id.spinnerSexe, 2)
        page2.saisir(R.id.editdatenaissance, "2013-05-01")
        page2.saisir(R.id.editlieunaissance, "Jacmel")
        page2.choisir(R.id.spinnerdepartement, 1)
        page2.saisir(R.id.editadresse, "4 rue Pétion")
        page2.saisir(R.id.editetablissement, "Collège Saint-Jean")
        page2.saisir(R.id.editphoneetablissement, "22221111")
        // Typed as the bare digits 50934563456. The field reformats them, and the first test
        // expects "(509)3456-3456".
        page2.saisir(R.id.edittelephone, "50934563456")
        page2.saisir(R.id.editadresseetablissement, "5 rue du Quai")
        page2.saisir(R.id.editparent, "Rose Louis")
        page2.choisir(R.id.spinnersalle, 1)
        page2.saisir(R.id.editnomutilisateur, utilisateur)
        page2.saisir(R.id.editpassword, "soleil2026")
        page2.saisir(R.id.editpasswordconfirm, "soleil2026")
    }

    private fun accepterTermes(page2: androidx.fragment.app.Fragment) {
        page2.cliquer(R.id.bttermes)
        val dialogue = ShadowDialog.getLatestDialog()
        val case = dialogue.findViewById<CheckBox>(R.id.checkAccept)
        // The accept box is waited for because it may start disabled. The dialog text must open
        // with the terms title.
        assertTrue(Hote.attendre { case.isEnabled })
        assertTrue(dialogue.findViewById<TextView>(R.id.txtTerms).text.startsWith("Termes et conditions de Génie-Élève"))
        case.isChecked = true
        assertTrue(dialogue.findViewById<Button>(R.id.btnAccept).performClick())
    }

    /** Taps that button of the photo dialog, answers the gallery or camera with that result, and closes the dialog. */
    private fun repondrePhoto(activite: Activity, page2: androidx.fragment.app.Fragment, bouton: Int, resultat: Int, donnees: Intent?): Intent {
        page2.cliquer(R.id.ptotoeleve)
        val dialogue = ShadowDialog.getLatestDialog()
        dialogue.findViewById<View>(bouton).performClick()
        // The gallery or camera button must have started an activity for result. receiveResult
        // hands the given result code and data back to the app as if that activity had returned.
        val demande = shadowOf(activite).nextStartedActivityForResult
        shadowOf(activite).receiveResult(demande.intent, resultat, donnees)
        // Closes the photo dialog so the next getLatestDialog call does not pick up this one.
        dialogue.findViewById<View>(R.id.btnClose).performClick()
        return demande.intent
    }

    private fun choisirPhoto(activite: Activity, page2: androidx.fragment.app.Fragment) {
        // Visages.fichier draws Anne and saves her as a PNG. Its file Uri stands as the picture
        // chosen in the gallery.
        val photo = Uri.fromFile(Visages.fichier("inscription", Visages.Personne.ANNE))
        val demande = repondrePhoto(activite, page2, R.id.btnGallery, Activity.RESULT_OK, Intent().setData(photo))
        assertEquals(Intent.ACTION_GET_CONTENT, demande.action)
    }

    @Test
    fun unNouvelEleveSInscritPuisSeConnecte() {
        val activite = ouvrirApp()
        val page2 = page(activite, 1)
        remplir(page2, "annelouis")
        assertEquals("(509)3456-3456", page2.vue<EditText>(R.id.edittelephone).text.toString())
        // The create button stays disabled after the form is filled, until the terms are accepted.
        assertFalse(page2.vue<Button>(R.id.btcreercompte).isEnabled)
        accepterTermes(page2)
        assertTrue(page2.vue<Button>(R.id.btcreercompte).isEnabled)
        choisirPhoto(activite, page2)
        page2.cliquer(R.id.btcreercompte)
        attendreToast("Inscription réussie")
        // After a successful sign-up the pager returns to page 0, where the login is done.
        assertTrue(Hote.attendre { pager(activite).currentItem == 0 })

        connecter(activite, "annelouis", "soleil2026")
        val session = SessionManager(app)
        assertEquals("Anne", session.getPrenom())
        // The stored photo path is built from the student id received at login.
        assertEquals("photos/${session.getStudentId()}.jpg", session.getPhoto())
    }

    @Test
    fun leFormulaireSignaleLeChampFautifEtLeNomDejaPris() {
        val activite = ouvrirApp()
        val page2 = page(activite, 1)
        // The `also` block force-enables the button before the click so the empty form reaches
        // validation, which flags nom as a required field.
        page2.cliquer(R.id.btcreercompte.also { page2.vue<Button>(it).isEnabled = true })
        assertEquals("Champ obligatoire", page2.vue<EditText>(R.id.editnom).error)

        remplir(page2, "jpierre")
        val nom = page2.vue<EditText>(R.id.editnomutilisateur)
        // The taken-name check runs on focus loss, so the listener is called directly with
        // hasFocus false.
        nom.onFocusChangeListener.onFocusChange(nom, false)
        assertTrue(Hote.attendre { nom.error == "Nom déjà utilisé" })

        page2.saisir(R.id.editpasswordconfirm, "autre2026")
        page2.cliquer(R.id.btcreercompte)
        // Mismatched passwords are caught on creation and flagged on the confirmation field.
        assertEquals("Les mots de passe ne correspondent pas", page2.vue<EditText>(R.id.editpasswordconfirm).error)

        page2.saisir(R.id.editpasswordconfirm, "soleil2026")
        // Switching to a free name leaves the missing photo as the only thing blocking creation.
        page2.saisir(R.id.editnomutilisateur, "annelouis")
        // A shot cancelled in the camera leaves no photo.
        val prise = repondrePhoto(activite, page2, R.id.btnCamera, Activity.RESULT_CANCELED, null)
        // The camera button must start an image capture, and its cancelled result must not set a
        // photo.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, prise.action)
        page2.cliquer(R.id.btcreercompte)
        attendreToast("La photo est obligatoire")
    }
}
