/*
 * Shows the competitions available for the student's class and a dialog listing each competition's
 * five prizes. onCreateView reads the class code from SessionManager, shows a loading message and
 * then either an empty state for a blank class or a fetch through chargerConcours. The fetch runs
 * on the IO dispatcher, then fills the adapter and switches between the list and the empty-state
 * container. The two views are shared, and afficherListe and afficherEtatVide each set both
 * visibilities. Tapping an item reaches afficherPrimes through the adapter's callback.
 */
package com.fenrolio.genieeleves

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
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

class Page7 : Fragment() {

    /**
     * These are bound in onCreateView, so the display helpers below must only run after that
     * binding.
     */
    private lateinit var listeConcours: RecyclerView
    private lateinit var menuListeConcours: ImageView
    private lateinit var txtClasseListeConcours: TextView
    private lateinit var emptyContainer: LinearLayout
    private lateinit var txtEmpty: TextView
    private lateinit var txtEmptyDescription: TextView

    /**
     * The adapter is built with an empty list and refilled through updateData; its click callback
     * opens the prize dialog.
     */
    private lateinit var adapterConcours: AdapterConcours

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_page7, container, false)

        listeConcours = view.findViewById(R.id.horaireconcours)
        menuListeConcours = view.findViewById(R.id.menuListeConcours)
        txtClasseListeConcours = view.findViewById(R.id.txtClasseListeConcours)
        emptyContainer = view.findViewById(R.id.emptyListeConcoursContainer)
        txtEmpty = view.findViewById(R.id.txtEmptyListeConcours)
        txtEmptyDescription = view.findViewById(R.id.txtEmptyListeConcoursDescription)

        adapterConcours = AdapterConcours(emptyList()) { concours ->
            afficherPrimes(concours)
        }

        listeConcours.layoutManager = LinearLayoutManager(requireContext())
        listeConcours.adapter = adapterConcours

        val sessionManager = SessionManager(requireContext())

        // A missing or all-space class becomes "" here, so it takes the blank branch below instead
        // of being sent to the API.
        val classe = sessionManager.getClasse()
            ?.trim()
            .orEmpty()

        // Any code not listed in libelleClasse, "" included, is shown as "Classe introuvable".
        txtClasseListeConcours.text = libelleClasse(classe)

        menuListeConcours.setOnClickListener {
            val viewPager =
                activity?.findViewById<ViewPager2>(R.id.viewPager)

            // Moves the activity's pager to index 10; nothing happens if the activity or the pager
            // is absent.
            viewPager?.currentItem = 10
        }

        // The loading text stays until one of the branches below, or the fetch, replaces it.
        afficherChargement()

        if (classe.isBlank()) {
            afficherEtatVide(
                titre = "Classe introuvable",
                description = "Impossible de déterminer la classe de l'élève."
            )
        } else {
            chargerConcours(classe)
        }

        return view
    }

    private fun chargerConcours(classe: String) {
        // The coroutine is tied to the view's lifecycle, so it is cancelled when the view is
        // destroyed.
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val api = RetrofitClient.create(requireContext())

                // The request runs off the main thread, and execution resumes on the main thread
                // with its result.
                val response = withContext(Dispatchers.IO) {
                    api.getConcoursByClasse(classe)
                }

                // The fragment may have been detached while waiting; returning here skips view
                // updates on a fragment with no context.
                if (!isAdded) return@launch

                Log.d("LISTE_CONCOURS", "ok = ${response.ok}")
                Log.d("LISTE_CONCOURS", "message = ${response.message}")
                Log.d("LISTE_CONCOURS", "nombre = ${response.concours.size}")

                // There are three outcomes: ok with items shows the list, ok with none shows an
                // empty state naming the class, and not ok shows the server message or a fallback.
                if (response.ok) {
                    val listeConcours = response.concours

                    if (listeConcours.isEmpty()) {
                        adapterConcours.updateData(emptyList())

                        afficherEtatVide(
                            titre = "Aucun concours disponible",
                            description =
                                "Aucun concours n'est actuellement disponible pour ${libelleClasse(classe)}."
                        )
                    } else {
                        adapterConcours.updateData(listeConcours)
                        afficherListe()
                    }
                } else {
                    // Clears any items shown earlier so they do not sit behind the error state.
                    adapterConcours.updateData(emptyList())

                    afficherEtatVide(
                        titre = "Concours indisponibles",
                        description = response.message
                            ?: "Impossible de récupérer les concours."
                    )
                }

            } catch (e: Exception) {
                // Logging happens before the isAdded check, so the error is recorded even after
                // detachment.
                Log.e("LISTE_CONCOURS", "Erreur chargement concours", e)

                if (!isAdded) return@launch

                // The text reads as the exception's simple class name, " : ", then its message or
                // "Erreur inconnue" when the message is null.
                afficherEtatVide(
                    titre = "Erreur de chargement",
                    description =
                        "${e.javaClass.simpleName} : ${e.message ?: "Erreur inconnue"}"
                )
            }
        }
    }

    private fun afficherPrimes(concours: Concours) {
        // requireContext would throw if the fragment were no longer attached.
        if (!isAdded) return

        val modal = Dialog(requireContext())

        // The title feature has to be requested before setContentView is called.
        modal.requestWindowFeature(Window.FEATURE_NO_TITLE)
        modal.setContentView(R.layout.dialog_primes_concours)

        val txtPrimeMatiere =
            modal.findViewById<TextView>(R.id.txtPrimeMatiere)

        val txtPrimeReference =
            modal.findViewById<TextView>(R.id.txtPrimeReference)

        val txtPrime1 =
            modal.findViewById<TextView>(R.id.txtPrime1)

        val txtPrime2 =
            modal.findViewById<TextView>(R.id.txtPrime2)

        val txtPrime3 =
            modal.findViewById<TextView>(R.id.txtPrime3)

        val txtPrime4 =
            modal.findViewById<TextView>(R.id.txtPrime4)

        val txtPrime5 =
            modal.findViewById<TextView>(R.id.txtPrime5)

        val btnFermerPrimes =
            modal.findViewById<TextView>(R.id.btnFermerPrimes)

        // A null or blank subject falls back to "Concours", and " Maths " is shown as "Maths".
        txtPrimeMatiere.text =
            concours.matiere
                ?.trim()
                ?.takeIf { it.isNotBlank() }
                ?: "Concours"

        // The reference uses the same trimming, with "--" when it is missing.
        txtPrimeReference.text =
            "Référence : ${
                concours.idconcours
                    ?.trim()
                    ?.takeIf { it.isNotBlank() }
                    ?: "--"
            }"

        txtPrime1.text = valeurPrime(concours.prime1)
        txtPrime2.text = valeurPrime(concours.prime2)
        txtPrime3.text = valeurPrime(concours.prime3)
        txtPrime4.text = valeurPrime(concours.prime4)
        txtPrime5.text = valeurPrime(concours.prime5)

        btnFermerPrimes.setOnClickListener {
            modal.dismiss()
        }

        // Both the back action and a touch outside close the dialog, as well as the close button.
        modal.setCancelable(true)
        modal.setCanceledOnTouchOutside(true)

        modal.show()

        // Size and background are set after show(); the transparent background drops the window's
        // default fill.
        modal.window?.apply {
            setBackgroundDrawable(
                ColorDrawable(Color.TRANSPARENT)
            )

            val displayMetrics =
                resources.displayMetrics

            // For example, a 1080×2400 screen gives 1080×0.68 = 734.4, truncated to 734 px wide,
            // and 2400×0.90 = 2160 px high.
            val largeurModale = (displayMetrics.widthPixels * 0.68f).toInt()
            val hauteurModale = (displayMetrics.heightPixels * 0.90f).toInt()

            setLayout(largeurModale, hauteurModale)
        }
    }

    /**
     * Null, "" or "   " becomes "À déterminer", and " 500 " becomes "500".
     */
    private fun valeurPrime(valeur: String?): String {
        return valeur
            ?.trim()
            ?.takeIf { it.isNotBlank() }
            ?: "À déterminer"
    }

    /**
     * Loading reuses the empty-state container with its own title and description.
     */
    private fun afficherChargement() {
        listeConcours.visibility = View.GONE
        emptyContainer.visibility = View.VISIBLE

        txtEmpty.text = "Chargement des concours..."
        txtEmptyDescription.text =
            "Veuillez patienter pendant la récupération des concours."
    }

    private fun afficherListe() {
        emptyContainer.visibility = View.GONE
        listeConcours.visibility = View.VISIBLE
    }

    /**
     * Used for a blank class, an empty result, a failed response and an exception alike, with only
     * the texts differing.
     */
    private fun afficherEtatVide(
        titre: String,
        description: String
    ) {
        listeConcours.visibility = View.GONE
        emptyContainer.visibility = View.VISIBLE

        txtEmpty.text = titre
        txtEmptyDescription.text = description
    }

    /**
     * Matching is exact and case-sensitive on the trimmed code, so "CL009" gives "Neuvième AF" but
     * "cl009" falls to the else branch.
     */
    private fun libelleClasse(classe: String): String {
        return when (classe) {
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
