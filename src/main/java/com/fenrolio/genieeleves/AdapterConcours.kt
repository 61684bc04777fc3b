/*
 * Shows a list of Concours records as itemhoraire rows in a RecyclerView. onCreateViewHolder
 * inflates a row and ViewHolder caches its text views. onBindViewHolder fills them from one
 * record, trimming each field, replacing blanks with fixed French fallbacks, and hiding the start,
 * end and duration views when there is nothing to show. The private format helpers turn the raw
 * date, time and state strings into display text. updateData swaps in a new list and redraws, and
 * a row click passes its record to the optional callback.
 */
package com.fenrolio.genieeleves

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.text.SimpleDateFormat
import java.util.Locale

class AdapterConcours(
    private var concoursList: List<Concours>,
    private val onConcoursClick: ((Concours) -> Unit)? = null
) : RecyclerView.Adapter<AdapterConcours.ViewHolder>() {

    /**
     * Looks up every child view once per inflated row, so rebinding a recycled row does no further
     * view searches.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val txtMatiere: TextView = itemView.findViewById(R.id.txtMatiere)
        val txtDescription: TextView = itemView.findViewById(R.id.txtDescription)
        val txtIdConcours: TextView = itemView.findViewById(R.id.txtIdConcours)
        val txtDateConcours: TextView = itemView.findViewById(R.id.txtDateConcours)
        val txtHeureDebut: TextView = itemView.findViewById(R.id.txtHeureDebut)
        val txtHeureFin: TextView = itemView.findViewById(R.id.txtHeureFin)
        val txtDuree: TextView = itemView.findViewById(R.id.txtDuree)
        val txtPrixCoupon: TextView = itemView.findViewById(R.id.txtPrixCoupon)
        val txtEtatConcours: TextView = itemView.findViewById(R.id.txtEtatConcours)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.itemhoraire, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val concours = concoursList[position]

        holder.txtMatiere.text = concours.matiere?.trim()
            ?.takeIf { it.isNotBlank() }
            ?: "Concours"

        holder.txtDescription.text = concours.description?.trim()
            ?.takeIf { it.isNotBlank() }
            ?: "Aucune description disponible"

        val reference = concours.idconcours?.trim()
            ?.takeIf { it.isNotBlank() }
            ?: "--"

        holder.txtIdConcours.text = "Référence : $reference"

        holder.txtDateConcours.text = formaterDate(concours.dateheure)

        // Visibility is set in both branches because a recycled holder keeps the state of the row
        // it showed before; without the VISIBLE reset, a row would stay hidden after showing a
        // record with no start time.
        if (!concours.heureDebut.isNullOrBlank()) {
            holder.txtHeureDebut.visibility = View.VISIBLE
            holder.txtHeureDebut.text = formaterHeure(concours.heureDebut)
        } else {
            holder.txtHeureDebut.visibility = View.GONE
        }

        if (!concours.heureFin.isNullOrBlank()) {
            holder.txtHeureFin.visibility = View.VISIBLE
            holder.txtHeureFin.text = formaterHeure(concours.heureFin)
        } else {
            holder.txtHeureFin.visibility = View.GONE
        }

        val duree = concours.duree?.trim()?.takeIf { it.isNotBlank() }

        if (duree != null) {
            holder.txtDuree.visibility = View.VISIBLE
            holder.txtDuree.text = "Durée : $duree"
        } else {
            holder.txtDuree.visibility = View.GONE
        }

        val prix = concours.prixcoupon
            ?.trim()
            ?.takeIf { it.isNotBlank() }

        // The currency is appended only when the text does not already name it: "250" becomes "250
        // HTG", "250 Gourdes" stays as it is, and a null or blank price shows "Gratuit".
        holder.txtPrixCoupon.text = if (prix != null) {
            if (
                prix.contains("HTG", ignoreCase = true) ||
                prix.contains("Gourde", ignoreCase = true)
            ) {
                prix
            } else {
                "$prix HTG"
            }
        } else {
            "Gratuit"
        }

        holder.txtEtatConcours.text = formaterEtat(concours.etat)

        holder.itemView.isClickable = true
        holder.itemView.isFocusable = true

        // The listener is set again on each bind so that a click reports the record now shown, not
        // an earlier one; with no callback, a click does nothing.
        holder.itemView.setOnClickListener {
            onConcoursClick?.invoke(concours)
        }
    }

    override fun getItemCount(): Int = concoursList.size

    fun getItem(position: Int): Concours {
        return concoursList[position]
    }

    /**
     * The given list is stored as it is, and every row is redrawn, with no per-item change
     * tracking.
     */
    fun updateData(nouvelleListe: List<Concours>) {
        concoursList = nouvelleListe
        notifyDataSetChanged()
    }

    /**
     * The patterns are tried in order with strict parsing, and a failure moves on to the next.
     * parse reads only a leading match, so a value with extra time text that the first pattern
     * rejects can still match the date-only pattern. A match prints as day, French month name and
     * year. Text that matches neither pattern is returned trimmed.
     */
    private fun formaterDate(valeur: String?): String {
        if (valeur.isNullOrBlank()) return "Date non renseignée"

        val dateOriginale = valeur.trim()

        val formatsPossibles = listOf(
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd"
        )

        for (format in formatsPossibles) {
            try {
                val sourceFormat = SimpleDateFormat(format, Locale.US)
                sourceFormat.isLenient = false

                val date = sourceFormat.parse(dateOriginale)

                if (date != null) {
                    return SimpleDateFormat("dd MMMM yyyy", Locale.FRANCE)
                        .format(date)
                        .replaceFirstChar {
                            if (it.isLowerCase()) it.titlecase(Locale.FRANCE)
                            else it.toString()
                        }
                }
            } catch (_: Exception) {
            }
        }

        return dateOriginale
    }

    /**
     * Keeps only the first five characters, so "14:30:00" shows as "14:30". Shorter text is
     * returned as it is, and blank or null text shows "--:--".
     */
    private fun formaterHeure(valeur: String?): String {
        if (valeur.isNullOrBlank()) return "--:--"

        val heureOriginale = valeur.trim()

        return if (heureOriginale.length >= 5) {
            heureOriginale.substring(0, 5)
        } else {
            heureOriginale
        }
    }

    /**
     * Upper-casing first lets lower-case and unaccented variants match. Null or blank input shows
     * "À VENIR", and unknown states only have their underscores replaced, so "EN_ATTENTE" becomes
     * "EN ATTENTE".
     */
    private fun formaterEtat(valeur: String?): String {
        val etat = valeur?.trim()?.uppercase(Locale.ROOT).orEmpty()

        return when (etat) {
            "A VENIR" -> "À VENIR"
            "A_VENIR" -> "À VENIR"
            "À VENIR" -> "À VENIR"
            "EN COURS" -> "EN COURS"
            "EN_COURS" -> "EN COURS"
            "TERMINE" -> "TERMINÉ"
            "TERMINÉ" -> "TERMINÉ"
            "ANNULE" -> "ANNULÉ"
            "ANNULÉ" -> "ANNULÉ"
            "" -> "À VENIR"
            else -> etat.replace("_", " ")
        }
    }
}
