/*
 * Covers the splash screen's three outcomes. With no server it shows the "Connexion requise"
 * dialog. With a server at the app's version it starts MainActivity. With a newer server version
 * it shows a mandatory update naming version 1.2.
 */
package com.fenrolio.genieeleves

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {

    @Test
    fun sansServeurLeDialogueConnexionRequiseSAffiche() {
        // Only Hote.preparer is called, without the AvecServeur base, so no server answers this
        // splash.
        Hote.preparer(RuntimeEnvironment.getApplication())
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        assertTrue(Hote.attendre { "Connexion requise" in Hote.textes(splash) })
    }
}

@RunWith(RobolectricTestRunner::class)
class SplashVersionAJourTest : AvecServeur() {
    @Test
    fun uneVersionEgaleOuvreLaPageDeConnexion() {
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        // Waits until an activity start is recorded, since the version check finishes
        // asynchronously.
        assertTrue(Hote.attendre { shadowOf(app).peekNextStartedActivity() != null })
        assertActivite(MainActivity::class.java, activiteLancee())
    }
}

@RunWith(RobolectricTestRunner::class)
class SplashMiseAJourTest : AvecServeur() {
    /**
     * Raises the version that the base class's server reports, so it is newer than the app's.
     */
    override val versionServeur = 2

    @Test
    fun uneVersionPlusRecenteImposeLaMiseAJour() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        assertTrue(Hote.attendre { "Mise à jour obligatoire" in Hote.textes(splash) })
        assertTrue(Hote.textes(splash).any { "Nouvelle version : 1.2" in it })
    }
}
