/*
 * Shows the contest winners for the class stored in the student's session. When the view is
 * created, the list gets an adapter and the empty-state panel shows a loading message. If no class
 * is stored, an error shows at once; otherwise the winners are fetched through the API off the
 * main thread. Two helpers switch between the list and the empty panel, so only one of them is
 * visible. The menu image moves the host activity's pager to another page.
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
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class Page3 : Fragment() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: AdapterGagnants
    private lateinit var imageview: ImageView

    private lateinit var emptyContainer: LinearLayout
    private lateinit var txtEmpty: TextView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_page3, container, false)

        recyclerView = view.findViewById(R.id.listegagnant)
        txtEmpty = view.findViewById(R.id.txtEmpty)
        imageview = view.findViewById(R.id.menusliste)
        emptyContainer = view.findViewById(R.id.emptyContainer)

        // Adapter avec clic
        adapter = AdapterGagnants(emptyList()) { selected ->
            Log.d("GAGNANTS_DEBUG", "Gagnant sélectionné : ${selected.nomcomplet}")
        }

        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        recyclerView.adapter = adapter

        // État initial
        recyclerView.visibility = View.GONE
        emptyContainer.visibility = View.VISIBLE
        txtEmpty.text = "Chargement des gagnants..."

        // Récupération classe session
        val sessionManager = SessionManager(requireContext())
        // orEmpty turns a missing class into an empty string, so a null class and a blank class
        // both take the error branch below.
        val classe = sessionManager.getClasse().orEmpty()

        Log.d("GAGNANTS_DEBUG", "Classe session = '$classe'")

        if (classe.isBlank()) {
            afficherEtatVide("Classe de l'élève introuvable")
        } else {
            loadGagnants(classe)
        }

        imageview.setOnClickListener {
            // Safe calls mean that nothing happens if the fragment is detached or the activity has
            // no such pager.
            val viewPager = activity?.findViewById<ViewPager2>(R.id.viewPager)
            viewPager?.setCurrentItem(10)
        }

        return view
    }

    /**
     * Turns a class code into a readable label for messages, for example "CL009" gives "Neuvième
     * AF"; any unlisted code gives the fallback text.
     */
    private fun LibelleClasse(tcode: String): String {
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

    private fun loadGagnants(classe: String) {
        val api = RetrofitClient.create(requireContext())

        // The view lifecycle scope cancels this coroutine when the view is destroyed, so it does
        // not touch released views.
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val response = withContext(Dispatchers.IO) {
                    api.get_gagnantconcoursByClasse(classe)
                }

                // The fragment may have been detached while the request was suspended, so the
                // views are checked before use.
                if (!isAdded) return@launch

                Log.d("GAGNANTS_DEBUG", "ok = ${response.ok}")
                Log.d("GAGNANTS_DEBUG", "message = ${response.message}")
                Log.d("GAGNANTS_DEBUG", "taille = ${response.gagnants?.size}")

                if (!response.ok) {
                    // A failed response with no message falls back to generic text.
                    afficherEtatVide(response.message ?: "Impossible de charger les gagnants")
                    return@launch
                }

                val gagnants = response.gagnants
                // A null list and an empty list both end in the "no winners" message.
                if (gagnants.isNullOrEmpty()) {
                    afficherEtatVide("Aucun gagnant disponible pour ${LibelleClasse(classe)}")
                    return@launch
                }

                afficherGagnants()
                adapter.updateData(gagnants)

            } catch (e: Exception) {
                // Any thrown error, such as a network failure, shows the connection hint instead
                // of crashing.
                if (!isAdded) return@launch
                Log.e("GAGNANTS_DEBUG", "Erreur chargement gagnants", e)
                afficherEtatVide(
                    "Impossible de charger les gagnants.\nVérifiez votre connexion Internet."
                )
            }
        }
    }

    private fun afficherGagnants() {
        emptyContainer.visibility = View.GONE
        recyclerView.visibility = View.VISIBLE
    }

    private fun afficherEtatVide(message: String) {
        recyclerView.visibility = View.GONE
        emptyContainer.visibility = View.VISIBLE
        txtEmpty.text = message
    }
}
