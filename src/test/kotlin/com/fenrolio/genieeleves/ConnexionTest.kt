/*
 * Tests logging in through Page1 against the server's seed. A known pupil reaches the menu with
 * the session filled in. Empty fields and a missing class are flagged one at a time. A wrong
 * password or class is refused. No login is attempted when no network is active. Each test starts
 * from AvecServeur's fresh server and prepared host.
 */
package com.fenrolio.genieeleves

import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import android.content.Context
import android.net.ConnectivityManager

@RunWith(RobolectricTestRunner::class)
class ConnexionTest : AvecServeur() {

    @Test
    fun unEleveInscritSeConnecteEtArriveAuMenu() {
        val activite = ouvrirApp()
        connecter(activite, "jpierre", "secret123")
        attendreToast("Connexion réussie")
        val session = SessionManager(app)
        // These values belong to the seeded pupil jpierre.
        assertEquals("EL0001", session.getStudentId())
        assertEquals("CL007", session.getClasse())
        assertNotNull(session.getToken())
    }

    @Test
    fun lesChampsVidesEtLaClasseManquanteSontSignales() {
        val page1 = page(ouvrirApp(), 0)
        page1.cliquer(R.id.btlogin)
        assertEquals("Nom d'utilisateur obligatoire", page1.vue<EditText>(R.id.user).error)
        page1.saisir(R.id.user, "jpierre")
        page1.cliquer(R.id.btlogin)
        assertEquals("Mot de passe obligatoire", page1.vue<EditText>(R.id.password).error)
        page1.saisir(R.id.password, "secret123")
        page1.cliquer(R.id.btlogin)
        // Read at once, without waiting, because this toast comes before any network call.
        assertEquals("Veuillez sélectionner votre salle de classe", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun unMauvaisMotDePasseOuUneAutreClasseSontRefuses() {
        val activite = ouvrirApp()
        val page1 = page(activite, 0)
        page1.saisir(R.id.user, "jpierre")
        page1.saisir(R.id.password, "mauvais")
        // Position 1 is the class that the other tests log jpierre in with. Position 2 is refused
        // below.
        page1.choisir(R.id.spinnerclasse, 1)
        page1.cliquer(R.id.btlogin)
        attendreToast("Nom d'utilisateur ou mot de passe incorrect")
        page1.saisir(R.id.password, "secret123")
        page1.choisir(R.id.spinnerclasse, 2)
        page1.cliquer(R.id.btlogin)
        attendreToast("Cette salle de classe n'est pas la vôtre")
        // The pager stays on the login page after both refusals.
        assertEquals(0, pager(activite).currentItem)
    }

    @Test
    fun horsLigneLaConnexionNEstPasTentee() {
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Clearing both the default-network flag and the active network info undoes the connected
        // Wi-Fi that Hote.preparer set.
        shadowOf(cm).setDefaultNetworkActive(false)
        shadowOf(cm).setActiveNetworkInfo(null)
        val page1 = page(ouvrirApp(), 0)
        page1.saisir(R.id.user, "jpierre")
        page1.saisir(R.id.password, "secret123")
        page1.choisir(R.id.spinnerclasse, 1)
        page1.cliquer(R.id.btlogin)
        assertEquals("Aucune connexion Internet détectée", ShadowToast.getTextOfLatestToast())
    }
}
