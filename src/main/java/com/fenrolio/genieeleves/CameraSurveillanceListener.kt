/*
 * Passes FaceMonitor's face counts on to ConcoursActivity. Each face-count callback stores the
 * count on the activity and posts a status text and colour to the UI thread. It forwards the event
 * to identityContinuityMonitor only while surveillanceConcoursActive() returns true. Errors only
 * reach the screen.
 */
package com.fenrolio.genieeleves

import androidx.core.content.ContextCompat

class CameraSurveillanceListener(
    private val concoursActivity: ConcoursActivity
) : FaceMonitor.FaceMonitorListener {

    override fun onNoFace() {
        // The count is written on the calling thread, outside the UI block, so it is already set
        // before the label changes.
        concoursActivity.nombreVisagesConcours = 0

        // runOnUiThread runs the block at once on the main thread, or posts it there from any
        // other thread.
        concoursActivity.runOnUiThread {
            concoursActivity.txtVisageConcours.text =
                "Aucun visage détecté"

            concoursActivity.txtVisageConcours.setTextColor(
                ContextCompat.getColor(
                    concoursActivity,
                    android.R.color.holo_orange_dark
                )
            )
        }

        // While surveillance is inactive the label still updates, but the continuity monitor hears
        // nothing.
        if (concoursActivity.surveillanceConcoursActive()) {
            concoursActivity.identityContinuityMonitor.onNoFace()
        }
    }

    override fun onSingleFace() {
        concoursActivity.nombreVisagesConcours = 1

        concoursActivity.runOnUiThread {
            concoursActivity.txtVisageConcours.text =
                "1 visage détecté"

            concoursActivity.txtVisageConcours.setTextColor(
                ContextCompat.getColor(
                    concoursActivity,
                    android.R.color.holo_green_dark
                )
            )
        }

        if (concoursActivity.surveillanceConcoursActive()) {
            concoursActivity.identityContinuityMonitor.onSingleFace()
        }
    }

    /**
     * For example, nombre 3 shows "3 visages détectés" in red.
     */
    override fun onMultipleFaces(nombre: Int) {
        concoursActivity.nombreVisagesConcours = nombre

        concoursActivity.runOnUiThread {
            concoursActivity.txtVisageConcours.text =
                "$nombre visages détectés"

            concoursActivity.txtVisageConcours.setTextColor(
                ContextCompat.getColor(
                    concoursActivity,
                    android.R.color.holo_red_dark
                )
            )
        }

        if (concoursActivity.surveillanceConcoursActive()) {
            concoursActivity.identityContinuityMonitor.onMultipleFaces(nombre)
        }
    }

    /**
     * An error leaves nombreVisagesConcours as it was and is not passed to the continuity monitor.
     */
    override fun onError(message: String) {
        concoursActivity.runOnUiThread {
            concoursActivity.afficherErreurSurveillance(
                "Erreur caméra : $message"
            )
        }
    }
}
