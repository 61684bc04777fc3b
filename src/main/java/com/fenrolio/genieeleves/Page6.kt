/*
 * Shows the competition schedule for the student's class as a list, fetched once when the view is
 * created. onCreateView wires the views and adapter, reads the class code from the session, and
 * then either shows a missing-class message or starts loadHoraireConcours. That coroutine calls
 * the API away from the main thread and then switches one message container between a loading
 * text, an empty or error text, or the list. Each display helper sets both visibilities, so only
 * one of the list or the message container shows at a time.
 */
package com.fenrolio.genieeleves

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class Page6 : Fragment() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: AdapterHoraireConcours

    private lateinit var menuHoraire: ImageView
    private lateinit var txtClasseHorairePage: TextView

    private lateinit var emptyHoraireContainer: LinearLayout
    private lateinit var txtEmptyHoraire: TextView
    private lateinit var txtEmptyHoraireDescription: TextView

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_page_horaire, container, false)

        recyclerView = view.findViewById(R.id.listeHoraireConcours)
        menuHoraire = view.findViewById(R.id.menuHoraire)
        txtClasseHorairePage = view.findViewById(R.id.txtClasseHorairePage)

        emptyHoraireContainer = view.findViewById(R.id.emptyHoraireContainer)
        txtEmptyHoraire = view.findViewById(R.id.txtEmptyHoraire)
        txtEmptyHoraireDescription = view.findViewById(R.id.txtEmptyHoraireDescription)

        // The adapter starts with no items, and tapping one shows its matieres in a toast, or
        // "Concours" when that value is null or blank.
        adapter = AdapterHoraireConcours(emptyList()) { concours ->
            val titre = concours.matieres?.takeIf { it.isNotBlank() } ?: "Concours"
            Toast.makeText(requireContext(), titre, Toast.LENGTH_SHORT).show()
        }

        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        recyclerView.adapter = adapter

        val session = SessionManager(requireContext())
        // A null class from the session becomes an empty string, so a missing value and a blank
        // one both take the missing-class branch below.
        val classe = session.getClasse()?.trim().orEmpty()

        // The header shows the readable class name, and an empty or unknown code displays "Classe
        // introuvable".
        txtClasseHorairePage.text = LibelleClasse(classe)

        // The loading message shows until either the missing-class message or the network result
        // replaces it.
        afficherChargement()

        if (classe.isBlank()) {
            afficherEtatVide(
                titre = "Classe introuvable",
                description = "Impossible de déterminer la classe de l'élève."
            )
        } else {
            loadHoraireConcours(classe)
        }

        menuHoraire.setOnClickListener {
            // When the activity has no ViewPager2 with this id, the null result skips the page
            // change.
            val viewPager = activity?.findViewById<ViewPager2>(R.id.viewPager)
            viewPager?.setCurrentItem(10)
        }

        return view
    }

    private fun loadHoraireConcours(classe: String) {
        // The view lifecycle scope cancels this coroutine when the fragment's view is destroyed,
        // so no result arrives for views that no longer exist.
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val api = RetrofitClient.create(requireContext())

                // The request runs on the IO dispatcher, and execution resumes on the main thread
                // with its response.
                val response = withContext(Dispatchers.IO) {
                    api.get_horaireconcoursByClasse(classe)
                }

                // If the fragment was detached during the request, it returns before touching
                // views.
                if (!isAdded) return@launch

                Log.d("HORAIRE_DEBUG", "ok = ${response.ok}")
                Log.d("HORAIRE_DEBUG", "message = ${response.message}")
                Log.d("HORAIRE_DEBUG", "nombre = ${response.concours.size}")

                // When ok is true, an empty list shows a message naming the class, for example
                // "CL009" gives "Neuvième AF". When ok is false, the server message is shown, or a
                // default when it is null.
                if (response.ok) {
                    val liste = response.concours

                    if (liste.isEmpty()) {
                        afficherEtatVide(
                            titre = "Aucun concours programmé",
                            description = "Aucun horaire n'est actuellement disponible pour ${LibelleClasse(classe)}."
                        )
                    } else {
                        // The adapter gets its data before the list is made visible.
                        adapter.updateData(liste)
                        afficherListe()
                    }
                } else {
                    afficherEtatVide(
                        titre = "Horaire indisponible",
                        description = response.message ?: "Impossible de récupérer les horaires."
                    )
                }
            } catch (e: Exception) {
                // Any exception from building the client, the request or the handling lands here,
                // and the same detachment check applies before the error message is shown.
                if (!isAdded) return@launch
                Log.e("HORAIRE_DEBUG", "Erreur chargement horaire", e)
                afficherEtatVide(
                    titre = "Erreur de connexion",
                    description = "Impossible de charger les horaires des concours."
                )
            }
        }
    }

    private fun afficherChargement() {
        recyclerView.visibility = View.GONE
        emptyHoraireContainer.visibility = View.VISIBLE
        txtEmptyHoraire.text = "Chargement des horaires..."
        txtEmptyHoraireDescription.text = "Veuillez patienter pendant la récupération des concours."
    }

    private fun afficherListe() {
        emptyHoraireContainer.visibility = View.GONE
        recyclerView.visibility = View.VISIBLE
    }

    private fun afficherEtatVide(titre: String, description: String) {
        recyclerView.visibility = View.GONE
        emptyHoraireContainer.visibility = View.VISIBLE
        txtEmptyHoraire.text = titre
        txtEmptyHoraireDescription.text = description
    }

    /**
     * Only the seven listed codes have names, so "CL010" gives "Secondaire I" and any other code
     * falls to the else branch.
     */
    fun LibelleClasse(tcode: String): String {
        return when (tcode) {
            "CL007" -> "Septième AF"
            "CL008" -> "Huitième AF"
            "CL009" -> "Neuvième AF"
            "CL010" -> "Secondaire I"
            "CL011" -> "Secondaire II"
            "CL012" -> "Secondaire III"
            "CL013" -> "Secondaire IV"
            else -> "Classe introuvable"
        }
    }
}
