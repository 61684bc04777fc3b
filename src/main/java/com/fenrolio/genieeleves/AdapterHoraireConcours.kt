/*
 * A RecyclerView adapter that shows each HoraireConcours as one row: the day, a French month line,
 * a subject heading, the class label, the reference, the start and end times, the duration and a
 * status tag. onCreateViewHolder inflates item_horaire_concours. onBindViewHolder reads the item
 * at its position and hands the formatting to the private helpers. getItemCount, getItem and
 * updateData all work on the same mutable list field, and updateData swaps that list and then
 * forces a full rebind. A tap on a row passes the bound item to the callback given at
 * construction.
 */
package com.fenrolio.genieeleves

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class AdapterHoraireConcours(
    private var dataHoraire: List<HoraireConcours>,
    private val onItemClick: (HoraireConcours) -> Unit
) : RecyclerView.Adapter<AdapterHoraireConcours.ViewHolder>() {

    /**
     * Looks up each child view once per inflated row, so binding never repeats findViewById. Every
     * id must exist in the layout, because a missing view fails the non-null TextView assignment
     * when the holder is built.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val txtJour: TextView = itemView.findViewById(R.id.txtJour)
        val txtMoisAnnee: TextView = itemView.findViewById(R.id.txtMoisAnnee)

        val txtMatiere: TextView = itemView.findViewById(R.id.txtMatiere)
        val txtClasseHoraire: TextView = itemView.findViewById(R.id.txtClasseHoraire)
        val txtIdConcours: TextView = itemView.findViewById(R.id.txtIdConcours)

        val txtHeureDebut: TextView = itemView.findViewById(R.id.txtHeureDebut)
        val txtHeureFin: TextView = itemView.findViewById(R.id.txtHeureFin)
        val txtDuree: TextView = itemView.findViewById(R.id.txtDuree)

        val txtEtatHoraire: TextView = itemView.findViewById(R.id.txtEtatHoraire)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_horaire_concours, parent, false)

        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val concours = dataHoraire[position]

        afficherDate(
            dateConcours = concours.dateConcours,
            txtJour = holder.txtJour,
            txtMoisAnnee = holder.txtMoisAnnee
        )

        // A missing or blank subject falls back to "Concours", which the check below leaves
        // without a prefix.
        val matiere = concours.matieres
            ?.trim()
            ?.takeIf { it.isNotBlank() }
            ?: "Concours"

        // Avoids doubling the word. "Concours de maths" stays as it is, matched without regard to
        // case, while "Maths" becomes "Concours de Maths".
        holder.txtMatiere.text = if (matiere.startsWith("Concours", ignoreCase = true)) {
            matiere
        } else {
            "Concours de $matiere"
        }

        // The code is trimmed and a blank code is passed as null, so libelleClasse gives "Non
        // renseignée". For example, " CL009 " shows as "Classe : Neuvième AF".
        holder.txtClasseHoraire.text =
            "Classe : ${libelleClasse(concours.salleDeClasse?.trim()?.takeIf { it.isNotBlank() })}"

        holder.txtIdConcours.text =
            "Référence : ${concours.idConcours?.trim()?.takeIf { it.isNotBlank() } ?: "Non renseigné"}"

        holder.txtHeureDebut.text = formatHeure(concours.heureDebut)
        holder.txtHeureFin.text = formatHeure(concours.heureFin)

        val duree = concours.duree?.trim()?.takeIf { it.isNotBlank() }

        holder.txtDuree.text =
            duree?.let { "Durée : $it" }
                ?: "Durée : non renseignée"

        afficherEtat(
            textView = holder.txtEtatHoraire,
            etat = concours.etat
        )

        // The listener is set again on every bind, so a recycled row reports the item it currently
        // shows.
        holder.itemView.setOnClickListener {
            onItemClick(concours)
        }
    }

    override fun getItemCount(): Int {
        return dataHoraire.size
    }

    fun getItem(position: Int): HoraireConcours {
        return dataHoraire[position]
    }

    /**
     * Swaps in the new list and redraws every row. There is no diffing, so item animations do not
     * run.
     */
    fun updateData(newList: List<HoraireConcours>) {
        dataHoraire = newList
        notifyDataSetChanged()
    }

    /**
     * Splits a yyyy-MM-dd string into a two-digit day and a French month-and-year line. Any value
     * that cannot be parsed is shown raw under a "--" day.
     */
    private fun afficherDate(
        dateConcours: String?,
        txtJour: TextView,
        txtMoisAnnee: TextView
    ) {
        if (dateConcours.isNullOrBlank()) {
            txtJour.text = "--"
            txtMoisAnnee.text = "Date non renseignée"
            return
        }

        try {
            val inputFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            // Strict parsing rejects out-of-range parts, such as month 13, instead of rolling them
            // over. The exception lands in the catch below.
            inputFormat.isLenient = false

            val date = inputFormat.parse(dateConcours)

            // Uses the same fallback as a parse failure: no day, and the raw text is shown.
            if (date == null) {
                txtJour.text = "--"
                txtMoisAnnee.text = dateConcours
                return
            }

            val jourFormat = SimpleDateFormat("dd", Locale.FRANCE)
            val moisAnneeFormat = SimpleDateFormat("MMMM yyyy", Locale.FRANCE)

            txtJour.text = jourFormat.format(date)

            // French month names are lowercase, so only the first letter is title-cased: "mars …"
            // becomes "Mars …".
            val moisAnnee = moisAnneeFormat.format(date)
                .replaceFirstChar { premierCaractere ->
                    if (premierCaractere.isLowerCase()) {
                        premierCaractere.titlecase(Locale.FRANCE)
                    } else {
                        premierCaractere.toString()
                    }
                }

            txtMoisAnnee.text = moisAnnee

        } catch (e: Exception) {
            txtJour.text = "--"
            txtMoisAnnee.text = dateConcours
        }
    }

    /**
     * Keeps the first five characters, so "08:30:00" becomes "08:30" and a shorter value such as
     * "8:30" passes unchanged. Null or blank gives "--:--".
     */
    private fun formatHeure(heure: String?): String {
        if (heure.isNullOrBlank()) {
            return "--:--"
        }

        return heure
            .trim()
            .let { valeur ->
                if (valeur.length >= 5) {
                    valeur.substring(0, 5)
                } else {
                    valeur
                }
            }
    }

    private fun afficherEtat(
        textView: TextView,
        etat: String?
    ) {
        // Matches on the trimmed, upper-cased text, so "en_cours" and "En cours" both give "EN
        // COURS". Underscore and unaccented spellings fold to the accented labels.
        val texte = when (etat?.trim()?.uppercase()) {
            "EN_COURS", "EN COURS" -> "EN COURS"
            "TERMINE", "TERMINÉ" -> "TERMINÉ"
            "ANNULE", "ANNULÉ" -> "ANNULÉ"
            "A_VENIR", "A VENIR", "À VENIR" -> "À VENIR"
            else -> {
                // An unknown non-blank state is shown upper-cased with underscores turned into
                // spaces, so "reporte_tard" becomes "REPORTE TARD". Null or blank falls back to "À
                // VENIR".
                val valeurOriginale = etat?.trim()?.uppercase().orEmpty()

                if (valeurOriginale.isNotBlank()) {
                    valeurOriginale.replace("_", " ")
                } else {
                    "À VENIR"
                }
            }
        }

        textView.text = texte
    }

    /**
     * The caller already trims the code and turns blank into null, so "" only guards direct calls.
     * Unknown codes such as "CL014" are shown as they are.
     */
    private fun libelleClasse(code: String?): String {
        return when (code) {
            null, "" -> "Non renseignée"
            "CL007" -> "Septième AF"
            "CL008" -> "Huitième AF"
            "CL009" -> "Neuvième AF"
            "CL010" -> "Secondaire I"
            "CL011" -> "Secondaire II"
            "CL012" -> "Secondaire III"
            "CL013" -> "Secondaire IV"
            else -> code
        }
    }
}
