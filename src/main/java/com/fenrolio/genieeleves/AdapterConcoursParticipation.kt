/*
 * Binds contest participation entries to dashboard cards in a RecyclerView and decides, for each
 * card, whether the play button may be used. onBindViewHolder trims the raw subject, contest id,
 * time state and participation status, and upper-cases the last two. It then picks one display
 * branch that sets the status line and the button's label, enabled flag and alpha. The button's
 * click listener applies the same gate before calling the callback. updateData swaps the whole
 * list and redraws every row, while the private helpers turn times, durations and status codes
 * into display text.
 */
package com.fenrolio.genieeleves

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import java.util.Locale

class AdapterConcoursParticipation(
    private var liste: List<ConcoursParticipation>,
    private val itemClickListener: (ConcoursParticipation) -> Unit
) : RecyclerView.Adapter<AdapterConcoursParticipation.ViewHolder>() {

    /**
     * Looks up every child view once per inflated row, so rebinding a recycled row only sets text
     * and state.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val txtMatiere: TextView = itemView.findViewById(R.id.txtMatiere)
        val txtIdConcours: TextView = itemView.findViewById(R.id.txtIdConcours)
        val txtClasseConcours: TextView = itemView.findViewById(R.id.txtClasseConcours)
        val txtDateConcours: TextView = itemView.findViewById(R.id.txtDateConcours)
        val txtHeureDebut: TextView = itemView.findViewById(R.id.txtHeureDebut)
        val txtHeureFin: TextView = itemView.findViewById(R.id.txtHeureFin)
        val txtEtatConcours: TextView = itemView.findViewById(R.id.txtEtatConcours)
        val txtStatutParticipation: TextView = itemView.findViewById(R.id.txtStatutParticipation)
        val btnJouer: MaterialButton = itemView.findViewById(R.id.btnJouer)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_concours_dashboard, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int = liste.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = liste[position]

        // A null or blank subject falls back to the generic "Concours" title.
        val matiere = item.matiere?.trim().orEmpty()
        holder.txtMatiere.text = if (matiere.isNotEmpty()) "Génie $matiere" else "Concours"

        val contestId = item.contestId?.trim().orEmpty()
        holder.txtIdConcours.text = if (contestId.isNotEmpty()) {
            "Concours : $contestId"
        } else {
            "Concours"
        }

        /*
         * Le dashboard affiche directement :
         * matière - heure début - heure fin - état
         */
        holder.txtClasseConcours.visibility = View.GONE
        // These are hidden on every bind, and nothing shown here makes them visible again.
        holder.txtDateConcours.visibility = View.GONE

        holder.txtHeureDebut.text = formatHeure(item.heureDebut)
        holder.txtHeureFin.text = formatHeure(item.heureFin)

        // Upper-casing with Locale.ROOT keeps the comparisons below independent of the device
        // language, which matters for locales with special casing rules such as Turkish.
        val etatTemps = item.etatTemps?.trim()?.uppercase(Locale.ROOT).orEmpty()
        val statutParticipation = item.statut?.trim()?.uppercase(Locale.ROOT).orEmpty()

        // An unknown state keeps its code, with underscores shown as spaces, and an empty state
        // leaves the text empty.
        holder.txtEtatConcours.text = when (etatTemps) {
            "A_VENIR" -> "À VENIR"
            "EN_COURS" -> "EN COURS"
            "TERMINE" -> "TERMINÉ"
            else -> etatTemps.replace("_", " ")
        }

        when {
            // Branch order matters: a finished participation wins over any time state, so a
            // TERMINE status with time state EN_COURS still disables the button.
            statutParticipation == "TERMINE" -> {
                holder.txtStatutParticipation.text = "Participation terminée"
                holder.btnJouer.text = "Terminé"
                holder.btnJouer.isEnabled = false
                holder.btnJouer.alpha = 0.55f
            }

            etatTemps == "A_VENIR" -> {
                // A negative or zero countdown, for example when the start time has already passed
                // but the state is not yet refreshed, shows "En attente" instead of a duration.
                holder.txtStatutParticipation.text = if (item.secondesAvantDebut > 0) {
                    "Commence dans ${formatTemps(item.secondesAvantDebut)}"
                } else {
                    "En attente"
                }

                holder.btnJouer.text = "À venir"
                holder.btnJouer.isEnabled = false
                holder.btnJouer.alpha = 0.55f
            }

            etatTemps == "TERMINE" -> {
                holder.txtStatutParticipation.text = "Concours terminé"
                holder.btnJouer.text = "Terminé"
                holder.btnJouer.isEnabled = false
                holder.btnJouer.alpha = 0.55f
            }

            // Only this branch and the next one enable the button: time state EN_COURS combined
            // with status PREPARATION or EN_COURS.
            etatTemps == "EN_COURS" && statutParticipation == "PREPARATION" -> {
                holder.txtStatutParticipation.text = "Prêt à jouer"
                holder.btnJouer.text = "Jouer"
                holder.btnJouer.isEnabled = true
                holder.btnJouer.alpha = 1f
            }

            etatTemps == "EN_COURS" && statutParticipation == "EN_COURS" -> {
                holder.txtStatutParticipation.text = if (item.secondesRestantes > 0) {
                    "Temps restant : ${formatTemps(item.secondesRestantes)}"
                } else {
                    "Participation en cours"
                }

                holder.btnJouer.text = "Continuer"
                holder.btnJouer.isEnabled = true
                holder.btnJouer.alpha = 1f
            }

            else -> {
                // Reached for any other combination, such as EN_COURS with SUSPENDU, or an empty
                // time state.
                holder.txtStatutParticipation.text = formaterStatut(statutParticipation)
                holder.btnJouer.text = "Indisponible"
                holder.btnJouer.isEnabled = false
                holder.btnJouer.alpha = 0.55f
            }
        }

        // The listener is replaced on each bind, so a recycled holder never keeps the previous
        // item's callback. It checks the values captured at bind time again, together with the
        // button's current enabled flag.
        holder.btnJouer.setOnClickListener {
            if (holder.btnJouer.isEnabled && etatTemps == "EN_COURS" && statutParticipation != "TERMINE") {
                itemClickListener(item)
            }
        }
    }

    /**
     * notifyDataSetChanged rebinds every visible row without diffing, so even an unchanged list is
     * fully redrawn.
     */
    fun updateData(newList: List<ConcoursParticipation>) {
        liste = newList
        notifyDataSetChanged()
    }

    /**
     * Keeps the first five characters, for example "08:30:00" becomes "08:30". Shorter text such
     * as "8:5" is returned unchanged, and null or blank gives "--:--".
     */
    private fun formatHeure(valeur: String?): String {
        val texte = valeur?.trim().orEmpty()

        if (texte.isEmpty()) {
            return "--:--"
        }

        /*
         * Les heures au format HH:mm:ss sont ramenées à HH:mm.
         */
        return if (texte.length >= 5) {
            texte.substring(0, 5)
        } else {
            texte
        }
    }

    /**
     * Receives the already upper-cased status and is only used by the fallback branch.
     */
    private fun formaterStatut(statut: String): String {
        return when {
            statut.isBlank() -> "Indisponible"
            statut == "EN_COURS" -> "Participation en cours"
            statut == "TERMINE" -> "Participation terminée"
            statut == "PREPARATION" -> "En préparation"
            statut == "SUSPENDU" -> "Participation suspendue"
            statut == "ABANDONNE" -> "Participation abandonnée"
            else -> statut.replace("_", " ")
        }
    }

    /**
     * Example: 90061 seconds gives 1 day, 3661 % 86400 / 3600 = 1 hour and 61 / 60 = 1 minute, so
     * "1j 1h 1min". Leftover seconds are dropped, so 59 gives "0min", while zero or less gives "0
     * min".
     */
    private fun formatTemps(secondes: Int): String {
        if (secondes <= 0) return "0 min"

        val jours = secondes / 86400
        val heures = (secondes % 86400) / 3600
        val minutes = (secondes % 3600) / 60

        return when {
            jours > 0 -> "${jours}j ${heures}h ${minutes}min"
            heures > 0 -> "${heures}h ${minutes}min"
            else -> "${minutes}min"
        }
    }
}
