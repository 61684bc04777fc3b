package com.fenrolio.genieeleves

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {

    @Test
    fun sansServeurLeDialogueConnexionRequiseSAffiche() {
        Hote.preparer(RuntimeEnvironment.getApplication())
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        assertTrue(Hote.attendre { "Connexion requise" in Hote.textes(splash) })
    }
}
