/*
 * Gives the Robolectric tests a shared base. Before each test, a server built with versionServeur
 * is started, its address put in the property that adresseServeur reads, and the host prepared.
 * After each test, both properties are cleared and the server is stopped. Helpers then drive the
 * app as a pupil would: move the pager and wait for the page, type, pick, click, wait for toasts,
 * log in, and answer permission prompts. Every wait goes through Hote.attendre, so the main looper
 * advances with the wall clock while it polls.
 */
package com.fenrolio.genieeleves

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import androidx.fragment.app.Fragment
import androidx.viewpager2.widget.ViewPager2
import com.fenrolio.genieeleves.serveur.ServeurGenieEleves
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/**
 * Each test gets a fresh server from the seed, the app pointed at it, and the host prepared, on a
 * tablet's screen.
 */
@Config(qualifiers = "w1280dp-h800dp")
abstract class AvecServeur {

    protected lateinit var serveur: ServeurGenieEleves
    protected lateinit var app: Application

    /**
     * Subclasses override this to run against a server with another version code.
     */
    protected open val versionServeur = 1

    @Before
    fun demarrerServeur() {
        serveur = ServeurGenieEleves(versionCode = versionServeur).demarrer()
        System.setProperty("genieeleves.serveur", serveur.adresse)
        app = RuntimeEnvironment.getApplication()
        Hote.preparer(app)
    }

    @After
    fun arreterServeur() {
        // Cleared so that one test's server address or camera file does not carry over to the next
        // test.
        System.clearProperty("genieeleves.serveur")
        System.clearProperty("genieeleves.camera")
        serveur.arreter()
    }

    protected fun ouvrirApp(): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java).setup().get()

    protected fun pager(activite: Activity): ViewPager2 = activite.findViewById(R.id.viewPager)

    /**
     * Kept in the same order as the activity's adapter, so pages[position] is the class shown at
     * that position.
     */
    private val pages = listOf(
        Page1::class, Page2::class, Page3::class, Page4::class, Page5::class, Page6::class,
        Page7::class, Page8::class, Page9::class, Page10::class, PageMenus::class
    )

    /** Moves the pager as the app does, and returns the page shown once its view is there. */
    protected fun page(activite: MainActivity, position: Int): Fragment {
        pager(activite).currentItem = position
        // The pager builds the page shown anew: let the old one go first.
        Hote.attendre(1) { false }
        var fragment: Fragment? = null
        // The adapter gives a page a new item id each time it is selected again, so several
        // instances of one class can sit in the fragment manager. The last resumed one that has a
        // view is the page shown.
        assertTrue("page $position attendue : ${activite.supportFragmentManager.fragments}", Hote.attendre {
            fragment = activite.supportFragmentManager.fragments.lastOrNull { pages[position].isInstance(it) && it.isResumed }
            fragment?.view != null
        })
        // Never null here, because the assertion above fails first.
        return fragment!!
    }

    protected fun <T : View> Fragment.vue(id: Int): T = requireView().findViewById(id)

    protected fun Fragment.saisir(id: Int, texte: String) = vue<EditText>(id).setText(texte)

    protected fun Fragment.choisir(id: Int, position: Int) {
        vue<Spinner>(id).setSelection(position)
        // Lets the spinner's selection listener run on the main looper before the next step.
        Hote.attendre(1) { false }
    }

    protected fun Fragment.cliquer(id: Int) {
        // performClick returns false when the view has no click listener, so clicking such a view
        // fails the test.
        assertTrue(vue<View>(id).performClick())
    }

    protected fun attendreToast(texte: String) =
        assertTrue("toast « $texte » attendu, vu « ${ShadowToast.getTextOfLatestToast()} »",
            Hote.attendre { ShadowToast.getTextOfLatestToast()?.contains(texte) == true })

    /** Logs in through Page1 as a pupil would, and waits for the menu. */
    protected fun connecter(activite: MainActivity, utilisateur: String, motDePasse: String, classe: Int = 1) {
        val page1 = page(activite, 0)
        page1.saisir(R.id.user, utilisateur)
        page1.saisir(R.id.password, motDePasse)
        page1.choisir(R.id.spinnerclasse, classe)
        page1.cliquer(R.id.btlogin)
        // A successful login ends by moving the pager to position 10, the menu.
        assertTrue(Hote.attendre { pager(activite).currentItem == 10 })
    }

    protected fun activiteLancee(): Intent = shadowOf(app).nextStartedActivity

    /** Answers the activity's permission requests one after the other, as the system's dialog does: each granted. */
    protected fun accorderDemandes(activite: Activity, vararg permissions: String) {
        for (permission in permissions) {
            // Each request appears only after the previous one is answered, so they are awaited
            // one by one. The assertion checks that each request asks for exactly the one
            // permission expected, in the order given.
            Hote.attendre { shadowOf(activite).peekNextStartedActivityForResult() != null }
            val demande = shadowOf(activite).nextStartedActivityForResult
            assertEquals(listOf(permission), demande?.intent?.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)?.toList())
            // Granted in the package before the result is delivered, so any check the activity
            // makes on receiving the result sees the permission as granted.
            shadowOf(app).grantPermissions(permission)
            shadowOf(activite).receiveResult(demande.intent, Activity.RESULT_OK, Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, arrayOf(permission))
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, intArrayOf(PackageManager.PERMISSION_GRANTED)))
        }
    }

    protected fun assertActivite(classe: Class<*>, intent: Intent?) =
        assertEquals(classe.name, intent?.component?.className)
}
