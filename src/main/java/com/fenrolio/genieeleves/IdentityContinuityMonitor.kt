/*
 * Turns per-frame face-detection results into identity events for a listener. onNoFace records
 * when the face left and schedules a main-looper check that reports an absence of 15 s or more.
 * onSingleFace cancels that check and requests one recheck after an absence of at least 5 s or
 * after multiple faces were seen. verificationEnCours blocks further requests until
 * identityVerificationFinished is called, and close cancels pending callbacks and resets all
 * state.
 */
package com.fenrolio.genieeleves

import android.os.Handler
import android.os.Looper
import android.util.Log

class IdentityContinuityMonitor(
    private val listener: IdentityContinuityListener
) {

    interface IdentityContinuityListener {
        fun onIdentityRecheckRequired(reason: String)
        fun onMultipleFacesIncident(count: Int)
        fun onFaceMissingTooLong(durationMs: Long)
    }

    companion object {
        private const val TAG = "GENIE_IDENTITY_MONITOR"

        private const val ABSENCE_RECHECK_MS = 5_000L
        private const val ABSENCE_CRITIQUE_MS = 15_000L
    }

    private val handler = Handler(Looper.getMainLooper())

    private var visagePresent = false
    private var absenceStartTime: Long? = null

    private var revalidationNecessaire = false
    private var verificationEnCours = false

    /**
     * The check re-reads state when it fires because onMultipleFaces sets visagePresent without
     * cancelling it.
     */
    private val absenceCritiqueRunnable = Runnable {
        val start = absenceStartTime ?: return@Runnable
        val duree = System.currentTimeMillis() - start

        if (!visagePresent && duree >= ABSENCE_CRITIQUE_MS) {
            Log.w(TAG, "ABSENCE CRITIQUE = $duree ms")
            listener.onFaceMissingTooLong(duree)
        }
    }

    fun onNoFace() {
        // Only a present-to-absent transition starts timing, so repeated empty frames keep the
        // first start time. A call before any face was seen does nothing.
        if (!visagePresent) return

        visagePresent = false
        absenceStartTime = System.currentTimeMillis()

        Log.d(TAG, "VISAGE DISPARU")

        // Removing before posting keeps at most one pending check.
        handler.removeCallbacks(absenceCritiqueRunnable)
        handler.postDelayed(
            absenceCritiqueRunnable,
            ABSENCE_CRITIQUE_MS
        )
    }

    fun onSingleFace() {
        val now = System.currentTimeMillis()

        // For example, a face lost at 0 ms that returns at 6000 ms gives 6000 ≥ 5000, so a recheck
        // is flagged. A return at 3000 ms flags nothing.
        if (!visagePresent && absenceStartTime != null) {
            val duree = now - absenceStartTime!!

            Log.d(TAG, "VISAGE REVENU APRES $duree ms")

            if (duree >= ABSENCE_RECHECK_MS) {
                revalidationNecessaire = true
            }
        }

        visagePresent = true
        absenceStartTime = null

        handler.removeCallbacks(absenceCritiqueRunnable)

        // While a verification is running, the flag stays set, so a later single-face frame after
        // it finishes makes the request.
        if (revalidationNecessaire && !verificationEnCours) {
            verificationEnCours = true
            revalidationNecessaire = false

            Log.w(TAG, "REVALIDATION IDENTITE DEMANDEE")

            listener.onIdentityRecheckRequired(
                "Le visage a disparu puis est réapparu."
            )
        }
    }

    /**
     * The listener is told on every call, and the flagged recheck fires on the next single-face
     * frame.
     */
    fun onMultipleFaces(count: Int) {
        visagePresent = true

        Log.w(TAG, "PLUSIEURS VISAGES = $count")

        listener.onMultipleFacesIncident(count)
        revalidationNecessaire = true
    }

    /**
     * A failure re-arms the flag, so the next single-face frame asks again.
     */
    fun identityVerificationFinished(success: Boolean) {
        verificationEnCours = false

        if (success) {
            Log.d(TAG, "IDENTITE REVALIDEE")
            revalidationNecessaire = false
        } else {
            Log.w(TAG, "ECHEC REVALIDATION IDENTITE")
            revalidationNecessaire = true
        }
    }

    /**
     * This ignores the absence flag and is dropped while a verification is pending.
     */
    fun requireRecheck(reason: String) {
        if (verificationEnCours) return

        verificationEnCours = true

        listener.onIdentityRecheckRequired(reason)
    }

    fun close() {
        handler.removeCallbacksAndMessages(null)

        absenceStartTime = null
        revalidationNecessaire = false
        verificationEnCours = false
        visagePresent = false
    }
}
