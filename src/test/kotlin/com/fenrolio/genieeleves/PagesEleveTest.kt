/*
 * Logs in as the seeded pupil jpierre before each test and checks the menu pages reached through
 * the pager, once the server's answers have filled them. Page numbers are pager positions: 10 is
 * the menu, and 2 to 9 are the pages its tiles open. List rows are read through rangee, which
 * waits for the adapter and then the view holder. Dialogs are read through the texts of their
 * decor view. Some tests first change server data directly through RetrofitClient, so the page
 * must show the change.
 */
package com.fenrolio.genieeleves

import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** Jobs 4 to 12, each through its page, for the seeded pupil jpierre (7ème AF). */
@RunWith(RobolectricTestRunner::class)
class PagesEleveTest : AvecServeur() {

    private lateinit var activite: MainActivity

    @Before
    fun seConnecter() {
        activite = ouvrirApp()
        connecter(activite, "jpierre", "secret123")
    }

    private fun Fragment.textes() = Hote.textesDe(requireView())

    /**
     * Passes when any text on the page contains the string. The failure message lists every text
     * found.
     */
    private fun Fragment.attendreTexte(texte: String) =
        assertTrue("« $texte » attendu dans ${textes()}", Hote.attendre { textes().any { texte in it } })

    /** The row at that position, once the list, scrolled to it, shows it. */
    private fun Fragment.rangee(idListe: Int, position: Int): android.view.View {
        val liste = vue<RecyclerView>(idListe)
        // Waits until the adapter holds at least position + 1 items. After the scroll it waits
        // again, because the row's view holder exists only once the list lays it out.
        assertTrue(Hote.attendre { (liste.adapter?.itemCount ?: 0) > position })
        liste.scrollToPosition(position)
        assertTrue(Hote.attendre { liste.findViewHolderForAdapterPosition(position) != null })
        return liste.findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun texteDialogue() = Hote.textesDe(ShadowDialog.getLatestDialog().window!!.decorView)

    @Test
    fun chaqueTuileDuMenuOuvreSaPage() {
        // Maps each menu tile to the pager position it must open. After each click, page(activite,
        // position) fetches that page before the loop returns to the menu.
        val tuiles = mapOf(
            R.id.imagegagantconcours to 2, R.id.imagegecoupon to 3, R.id.imagehoraire to 5,
            R.id.imageliseteconcours to 6, R.id.imageenregistreconcours to 7, R.id.imageallerconcours to 8,
            R.id.imagecompte to 9
        )
        for ((tuile, position) in tuiles) {
            page(activite, 10).cliquer(tuile)
            assertEquals(position, pager(activite).currentItem)
            page(activite, position)
        }
        // The history tile starts ConcoursActivity instead of moving the pager.
        page(activite, 10).cliquer(R.id.imagehistoricite)
        assertActivite(ConcoursActivity::class.java, activiteLancee())
    }

    @Test
    fun lesGagnantsSontClassesDuMeilleurScore() {
        val page3 = page(activite, 2)
        page3.attendreTexte("Marie Joseph")
        val textes = page3.textes()
        // Order in the text list follows display order, so the higher score, Marie Joseph, must
        // come before Jean Pierre.
        assertTrue(textes.indexOf("Marie Joseph") < textes.indexOf("Jean Pierre"))
        assertTrue("Prime : 12 000 Gdes" in textes)
    }

    @Test
    fun unCouponVerifieSAjouteAuCompteUneSeuleFois() {
        val page4 = page(activite, 3)
        // The code and the print date must both match the coupon for it to be valid.
        page4.saisir(R.id.codecoupon, "CP1002")
        page4.saisir(R.id.datecoupon, "2026-11-02")
        page4.cliquer(R.id.btverifier)
        page4.attendreTexte("Coupon valide de 250 Gdes")
        assertTrue(page4.vue<Button>(R.id.btenregistrer).isEnabled)
        page4.cliquer(R.id.btenregistrer)
        attendreToast("Coupon ajouté à votre compte")

        // The same coupon checked again is refused as already linked, and saving stays disabled.
        page4.saisir(R.id.codecoupon, "CP1002")
        page4.saisir(R.id.datecoupon, "2026-11-02")
        page4.cliquer(R.id.btverifier)
        page4.attendreTexte("Ce coupon est déjà lié à un compte")
        assertFalse(page4.vue<Button>(R.id.btenregistrer).isEnabled)
    }

    @Test
    fun unCouponInconnuOuMalDateEstRefuse() {
        val page4 = page(activite, 3)
        // With an empty code, validation flags the field before any request.
        page4.cliquer(R.id.btverifier)
        assertEquals("Numéro du coupon obligatoire", page4.vue<EditText>(R.id.codecoupon).error)
        page4.saisir(R.id.codecoupon, "CP9999")
        page4.saisir(R.id.datecoupon, "2026-11-02")
        page4.cliquer(R.id.btverifier)
        page4.attendreTexte("Coupon introuvable")
        // The right code with the wrong print date is refused with its own message.
        page4.saisir(R.id.codecoupon, "CP1002")
        page4.saisir(R.id.datecoupon, "2026-01-01")
        page4.cliquer(R.id.btverifier)
        page4.attendreTexte("La date d'impression ne correspond pas à ce coupon")
        assertFalse(page4.vue<Button>(R.id.btenregistrer).isEnabled)
    }

    @Test
    fun lesConcoursProposesMontrentLeursPrimes() {
        val page5 = page(activite, 4)
        // Row 2 of the offered contests must include "Français". Clicking row 1 opens the prize
        // dialog for Mathématiques.
        assertTrue("Français" in Hote.textesDe(page5.rangee(R.id.concoursdisponible, 2)))
        assertTrue(page5.rangee(R.id.concoursdisponible, 1).performClick())
        assertTrue(texteDialogue().containsAll(listOf("🏆  PRIMES ET RÉCOMPENSES", "Mathématiques", "10 000 Gdes")))
    }

    @Test
    fun lHoraireDonneLEtatDeChaqueConcours() {
        val page6 = page(activite, 5)
        // Reads the first three schedule rows. The seeded data gives them a finished, an ongoing
        // and an upcoming contest, in that order.
        val etats = (0..2).map { Hote.textesDe(page6.rangee(R.id.listeHoraireConcours, it)) }
        assertTrue("TERMINÉ" in etats[0] && "EN COURS" in etats[1] && "À VENIR" in etats[2])
    }

    @Test
    fun laListeDesConcoursOuvreLesPrimes() {
        val page7 = page(activite, 6)
        assertTrue(page7.rangee(R.id.horaireconcours, 0).performClick())
        val dialogue = ShadowDialog.getLatestDialog()
        assertTrue(dialogue.findViewById<TextView>(R.id.txtPrime1).text.contains("12 000 Gdes"))
    }

    @Test
    fun lInscriptionAUnConcoursUtiliseLeCoupon() {
        val page8 = page(activite, 7)
        val coupons = page8.vue<Spinner>(R.id.spinnercoupon)
        // Both spinners must finish loading: 2 coupon entries and 4 contest entries.
        assertTrue(Hote.attendre { coupons.count == 2 && page8.vue<Spinner>(R.id.spinnerconcours).count == 4 })
        page8.cliquer(R.id.btenregistrer)
        // Saving with no contest chosen is refused with a toast.
        attendreToast("Veuillez choisir un concours")
        page8.choisir(R.id.spinnerconcours, 2)
        page8.choisir(R.id.spinnercoupon, 1)
        page8.cliquer(R.id.btenregistrer)
        attendreToast("Inscription au concours Mathématiques réussie")
        // A successful registration uses up the coupon, so the coupon spinner drops from 2 entries
        // to 1.
        assertTrue(Hote.attendre { coupons.count == 1 })

        // The participations page, reached through its menu tile, must count the new contest as
        // ongoing.
        page(activite, 10).cliquer(R.id.imageallerconcours)
        val page9 = page(activite, 8)
        assertTrue(Hote.attendre { page9.vue<TextView>(R.id.txtEnCours).text == "1" })
    }

    @Test
    fun unCouponTropPetitNeDonnePasAccesAuConcours() {
        // Coupon CP1003 is added for EL0001 through the API before the page opens, so the coupon
        // spinner shows 3 entries. Position 2 is expected to be a coupon worth less than the 250
        // Gdes the contest requires.
        runBlocking { RetrofitClient.create(app).ajouterCouponCompte(CouponAddRequest("CP1003", "2026-11-05", "EL0001")) }
        val page8 = page(activite, 7)
        assertTrue(Hote.attendre { page8.vue<Spinner>(R.id.spinnercoupon).count == 3 })
        page8.choisir(R.id.spinnerconcours, 2)
        page8.choisir(R.id.spinnercoupon, 2)
        page8.cliquer(R.id.btenregistrer)
        attendreToast("Montant du coupon insuffisant : 250 Gdes requis")
    }

    @Test
    fun mesParticipationsMenentALaVerificationDIdentite() {
        // Adds a C7-MATH participation through the API, after which the page counts 2 in total, 1
        // ongoing and 1 finished.
        runBlocking { RetrofitClient.create(app).addConcoursParticipation(AddParticipationRequest("C7-MATH", "EL0001", "CP1001")) }
        val page9 = page(activite, 8)
        // Jouer on the first row starts identity verification, not the contest itself, in DEMARRER
        // mode for C7-MATH.
        assertTrue(page9.rangee(R.id.recyclerConcours, 0).findViewById<Button>(R.id.btnJouer).performClick())
        assertEquals(listOf("2", "1", "1"), listOf(R.id.txtTotalConcours, R.id.txtEnCours, R.id.txtTerminer).map {
            page9.vue<TextView>(it).text.toString()
        })
        val intent = activiteLancee()
        assertActivite(IdentityVerificationActivity::class.java, intent)
        assertEquals("DEMARRER", intent.getStringExtra("MODE_CONCOURS"))
        assertEquals("C7-MATH", intent.getStringExtra("ID_CONCOURS"))
    }

    @Test
    fun leProfilPuisLaDeconnexion() {
        val page10 = page(activite, 9)
        assertEquals("Pierre Jean", page10.vue<TextView>(R.id.txtNomEleve).text)
        assertEquals("Septième AF", page10.vue<TextView>(R.id.txtClasseEleve).text)
        // Logout returns the pager to page 0 and clears the stored student id.
        page10.cliquer(R.id.btnLogout)
        assertEquals(0, pager(activite).currentItem)
        assertEquals(null, SessionManager(app).getStudentId())
    }
}
