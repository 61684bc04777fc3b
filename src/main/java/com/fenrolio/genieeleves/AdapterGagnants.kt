/*
 * Shows contest winners in a RecyclerView, with one card per winner. Each field falls back to a
 * placeholder when it is null or blank, and a tap anywhere on the card passes that winner to
 * onItemClick. getItem reads the current list by position, and updateData replaces the list and
 * redraws every row.
 */
package com.fenrolio.genieeleves

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class AdapterGagnants(
    private var dataConcours: List<Gagnants>,
    private val onItemClick: (Gagnants) -> Unit
) : RecyclerView.Adapter<AdapterGagnants.ViewHolder>() {

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val txtPlace: TextView = itemView.findViewById(R.id.txtPlace)
        val txtNomGagnant: TextView = itemView.findViewById(R.id.txtNomGagnant)
        val txtEcoleGagnant: TextView = itemView.findViewById(R.id.txtEcoleGagnant)
        val txtLocalisationGagnant: TextView = itemView.findViewById(R.id.txtLocalisationGagnant)
        val txtPrime: TextView = itemView.findViewById(R.id.txtPrime)
        val txtConcours: TextView = itemView.findViewById(R.id.txtConcours)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.itemgagnant, parent, false)

        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = dataConcours[position]

        // takeIf turns a blank string into null, so both null and whitespace-only values reach the
        // placeholder.
        holder.txtPlace.text = item.place?.takeIf { it.isNotBlank() }
            ?: "Place non disponible"

        holder.txtNomGagnant.text = item.nomcomplet?.takeIf { it.isNotBlank() }
            ?: "Nom indisponible"

        holder.txtEcoleGagnant.text =
            "École : ${item.ecole?.takeIf { it.isNotBlank() } ?: "Non renseignée"}"

        // Missing parts are dropped before joining. For example, commune "Ouest" with a blank
        // department gives "Ouest", and if both are missing the empty result becomes "Non
        // renseignée".
        val localisationComplete = listOfNotNull(
            item.commune?.takeIf { it.isNotBlank() },
            item.departement?.takeIf { it.isNotBlank() }
        ).joinToString(", ")

        holder.txtLocalisationGagnant.text =
            "Localisation : ${localisationComplete.ifBlank { "Non renseignée" }}"

        holder.txtPrime.text =
            "Prime : ${item.prime?.takeIf { it.isNotBlank() } ?: "Non renseignée"}"

        val libelleConcours = item.libelleConcours?.takeIf { it.isNotBlank() }
        val idConcours = item.idConcours?.takeIf { it.isNotBlank() }

        // Priority goes to the label, then the id prefixed with "Concours : ", then the
        // placeholder.
        holder.txtConcours.text =
            libelleConcours ?: idConcours?.let { "Concours : $it" } ?: "Concours non renseigné"

        // The listener is reset on every bind and captures this position's item, so a recycled row
        // reports its current winner.
        holder.itemView.setOnClickListener {
            onItemClick(item)
        }
    }

    override fun getItemCount(): Int = dataConcours.size

    /**
     * Reads the current list directly, so a position outside 0 until getItemCount throws
     * IndexOutOfBoundsException.
     */
    fun getItem(position: Int): Gagnants = dataConcours[position]

    /**
     * Swaps the list reference and redraws every row without diffing.
     */
    fun updateData(newList: List<Gagnants>) {
        dataConcours = newList
        notifyDataSetChanged()
    }
}
