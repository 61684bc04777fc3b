/*
 * Shows the contest rules screen between identity verification and the contest itself. It checks
 * the extras it was started with and keeps the continue button disabled until the rules checkbox
 * is ticked. It then forwards the same contest, participation, score and mode extras to
 * ConcoursActivity and finishes. Back presses only show a reminder toast.
 */
package com.fenrolio.genieeleves

import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import java.util.Locale

class ReglementConcoursActivity : AppCompatActivity() {

    private lateinit var chk: CheckBox
    private lateinit var btn: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_reglement_concours)

        val idConcours = intent.getStringExtra("ID_CONCOURS")?.trim().orEmpty()
        val idParticipation = intent.getLongExtra("ID_PARTICIPATION", 0L)
        // Null or blank becomes DEMARRER; other values are trimmed and uppercased with the root
        // locale, so " continuer " becomes CONTINUER and matches the check below.
        val modeConcours = intent.getStringExtra("MODE_CONCOURS")
            ?.trim()
            ?.uppercase(Locale.ROOT)
            .orEmpty()
            .ifBlank { "DEMARRER" }

        val identityScore = intent.getFloatExtra("IDENTITY_SCORE", 0f)
        val identityVerified = intent.getBooleanExtra("IDENTITY_VERIFIED", false)

        // Kotlin gives && priority over ||, so a participation id is required only in CONTINUER
        // mode, and DEMARRER with id 0 passes. A failure toasts and finishes before any view is
        // bound, so the lateinit fields stay unset.
        if (idConcours.isBlank() || !identityVerified || modeConcours == "CONTINUER" && idParticipation <= 0L) {
            Toast.makeText(
                this,
                "Données du concours invalides.",
                Toast.LENGTH_LONG
            ).show()

            finish()
            return
        }

        chk = findViewById(R.id.chkAccepterReglement)
        btn = findViewById(R.id.btnContinuerConcours)

        // Starts disabled and dimmed; the listener below keeps the enabled state and alpha in step
        // with the checkbox.
        btn.isEnabled = false
        btn.alpha = 0.55f

        chk.setOnCheckedChangeListener { _, checked ->
            btn.isEnabled = checked
            btn.alpha = if (checked) 1f else 0.55f
        }

        btn.setOnClickListener {
            if (!chk.isChecked) return@setOnClickListener

            val intentConcours = Intent(this, ConcoursActivity::class.java)

            intentConcours.putExtra("ID_CONCOURS", idConcours)
            // The check above already required verification, so true is forwarded as a constant.
            intentConcours.putExtra("IDENTITY_VERIFIED", true)
            intentConcours.putExtra("IDENTITY_SCORE", identityScore)
            intentConcours.putExtra("ID_PARTICIPATION", idParticipation)
            intentConcours.putExtra("MODE_CONCOURS", modeConcours)

            startActivity(intentConcours)
            // Finishing takes the rules screen off the back stack, so leaving the contest does not
            // come back here.
            finish()
        }

        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {

                // Consumes every back press, so once set up the screen is left only through the
                // continue button.
                override fun handleOnBackPressed() {
                    Toast.makeText(
                        this@ReglementConcoursActivity,
                        "Veuillez lire le règlement et continuer.",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        )
    }
}
