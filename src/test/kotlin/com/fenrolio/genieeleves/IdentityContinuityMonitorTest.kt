/*
 * Feeds IdentityContinuityMonitor sequences of face counts and records each listener callback as a
 * short string in evenements, so tests can compare the exact order. Time is advanced by sleeping
 * and by idling the main looper for the same span. The thresholds are probed only through these
 * waits: an absence of 1 s asks for nothing, an absence of 5.2 s asks for a re-check when the face
 * returns, and 15.2 s reports a long absence with no further frame.
 */
package com.fenrolio.genieeleves

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The rules the contest's surveillance rests on: absences, several faces, re-checks. */
@RunWith(RobolectricTestRunner::class)
class IdentityContinuityMonitorTest {

    /**
     * JUnit builds a new test instance for each test method, so every test starts with an empty
     * list and a fresh monitor.
     */
    private val evenements = mutableListOf<String>()

    /**
     * Each callback appends one entry. The face count is kept in "plusieurs N" so the number
     * passed can be checked.
     */
    private val moniteur = IdentityContinuityMonitor(object : IdentityContinuityMonitor.IdentityContinuityListener {
        override fun onIdentityRecheckRequired(reason: String) { evenements += "revalidation" }
        override fun onMultipleFacesIncident(count: Int) { evenements += "plusieurs $count" }
        override fun onFaceMissingTooLong(durationMs: Long) { evenements += "absent" }
    })

    /** Waits as long on the wall clock and on the looper's. */
    private fun patienter(ms: Long) {
        Thread.sleep(ms)
        // Idling runs every main-looper task due within ms. This is how the 15 s absence report
        // fires without another frame arriving.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    }

    @Test
    fun uneCourteAbsenceNeDemandeRienUneLongueDemandeUneRevalidation() {
        moniteur.onSingleFace()
        moniteur.onNoFace()
        patienter(1_000)
        // Back after 1 s: too short to record anything.
        moniteur.onSingleFace()
        assertEquals(emptyList<String>(), evenements)
        moniteur.onNoFace()
        // The face is then missing for 5.2 s, and the re-check is asked only when the single face
        // returns.
        patienter(5_200)
        moniteur.onSingleFace()
        assertEquals(listOf("revalidation"), evenements)
    }

    @Test
    fun uneAbsenceDeQuinzeSecondesEstSignalee() {
        moniteur.onSingleFace()
        moniteur.onNoFace()
        // At 14 s nothing has been reported yet. 1.2 s more makes 15.2 s since the first empty
        // frame, and the absence report fires on its own.
        patienter(14_000)
        // Further empty frames keep the first start of the absence.
        moniteur.onNoFace()
        assertEquals(emptyList<String>(), evenements)
        patienter(1_200)
        assertEquals(listOf("absent"), evenements)
    }

    @Test
    fun plusieursVisagesPuisUnEchecRedemandentLaRevalidation() {
        moniteur.onMultipleFaces(2)
        // The multiple-faces incident is reported at once with its count. The next single face
        // asks for a re-check.
        moniteur.onSingleFace()
        assertEquals(listOf("plusieurs 2", "revalidation"), evenements)
        // A second single face asks for nothing more while the re-check is still open.
        moniteur.onSingleFace()
        assertEquals(2, evenements.size)
        // A failed verification leaves the demand open, so the next single face asks again. After
        // a passed verification no further request follows.
        moniteur.identityVerificationFinished(false)
        moniteur.onSingleFace()
        assertEquals(listOf("plusieurs 2", "revalidation", "revalidation"), evenements)
        moniteur.identityVerificationFinished(true)
        moniteur.onSingleFace()
        assertEquals(3, evenements.size)
    }
}
