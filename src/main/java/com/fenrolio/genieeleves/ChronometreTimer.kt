/*
 * Runs a one-second countdown for a single question. Each tick copies the remaining time into the
 * activity and the chrono label, which turns red near the end. When the countdown ends, it acts
 * only if the same question is still shown and nothing else is in progress. It then adds the
 * running segment to the cumulative time, zeroes the chrono and hands over to gererTempsEcoule.
 */
package com.fenrolio.genieeleves

import android.os.CountDownTimer

import androidx.core.content.ContextCompat

class ChronometreTimer(
    dureeMs: Long,
    private val concoursActivity: ConcoursActivity,
    private val positionAttendue: Int,
    private val question: QuestionConcours
) : CountDownTimer(
    dureeMs,
    1000
) {

    override fun onTick(millisUntilFinished: Long) {

        concoursActivity.tempsRestantMs = millisUntilFinished

        val secondes =
            (millisUntilFinished / 1000).toInt()

        concoursActivity.txtChronometre.text =
            concoursActivity.formatTemps(
                secondes
            )

        // Integer division truncates the time: 5999 ms gives 5 and shows red, while 6000 ms gives
        // 6 and shows black.
        if (secondes <= 5) {

            concoursActivity.txtChronometre.setTextColor(
                ContextCompat.getColor(
                    concoursActivity,
                    android.R.color.holo_red_dark
                )
            )

        } else {

            concoursActivity.txtChronometre.setTextColor(
                ContextCompat.getColor(
                    concoursActivity,
                    android.R.color.black
                )
            )
        }
    }

    override fun onFinish() {

        // A timer left over from an earlier question ends with no effect once the position has
        // moved on.
        if (positionAttendue != concoursActivity.positionQuestion) return

        // This also covers a question list that was replaced or shortened.
        if (
            positionAttendue !in concoursActivity.questions.indices ||
            concoursActivity.questions[positionAttendue].idQuestion != question.idQuestion
        ) {
            return
        }

        // An answer or finalisation already under way takes precedence over the timeout.
        if (
            concoursActivity.reponseEnCours ||
            concoursActivity.finalisationEnCours
        ) {
            return
        }

        // A segment that began 12000 ms ago adds 12000. coerceAtLeast(0) stops a clock that
        // stepped backwards from reducing the total.
        if (concoursActivity.chronoActif) {

            concoursActivity.tempsUtiliseCumuleMs +=
                (System.currentTimeMillis() -
                        concoursActivity.debutSegmentChronoMs)
                    .coerceAtLeast(0)
        }

        // The chrono is cleared before gererTempsEcoule runs, so that call sees it stopped with no
        // time left.
        concoursActivity.chronoActif = false
        concoursActivity.tempsRestantMs = 0L

        concoursActivity.txtChronometre.text = "00:00"

        concoursActivity.gererTempsEcoule(question)
    }
}
