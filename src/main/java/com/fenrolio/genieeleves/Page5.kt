/*
 * Shows the competitions for the class stored in the session in a RecyclerView, and uses txtEmpty
 * for the loading, empty and error states. onCreateView wires the adapter, whose item click opens
 * afficherPrimes, and calls loadConcours only when the session class is not blank. loadConcours
 * runs the request on the IO dispatcher inside the view's lifecycle scope, then toggles visibility
 * between the list and txtEmpty based on the response. afficherPrimes builds a prize dialog
 * entirely in code, using creerLignePrime for rows, ajouterSeparateur for dividers and dp for
 * pixel sizes.
 */
package com.fenrolio.genieeleves

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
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

class Page5 : Fragment() {

    private lateinit var txtEmpty: TextView
    private lateinit var recyclerView: RecyclerView
    private lateinit var gmenus: ImageView

    /**
     * Starts with an empty list, and loadConcours fills it through updateData; its click lambda
     * passes the tapped Concours to afficherPrimes.
     */
    private lateinit var adapter: AdapterConcours

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_page5, container, false)

        txtEmpty = view.findViewById(R.id.txtEmpty)
        recyclerView = view.findViewById(R.id.concoursdisponible)
        gmenus = view.findViewById(R.id.menus)

        adapter = AdapterConcours(
            emptyList()
        ) { concours ->
            afficherPrimes(concours)
        }

        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        recyclerView.adapter = adapter

        // Sets the host activity's ViewPager2 to page index 10; if there is no activity or no view
        // with that id, the ?. chain makes the tap do nothing.
        gmenus.setOnClickListener {
            activity?.findViewById<ViewPager2>(R.id.viewPager)
                ?.currentItem = 10
        }

        val session = SessionManager(requireContext())
        // A null class and a whitespace-only class both become "", so "   " takes the message
        // branch without any request, while " 3e A " is sent as "3e A".
        val classe = session.getClasse()?.trim().orEmpty()

        if (classe.isEmpty()) {
            txtEmpty.visibility = View.VISIBLE
            txtEmpty.text = "Classe introuvable dans la session"
            recyclerView.visibility = View.GONE
        } else {
            loadConcours(classe)
        }

        return view
    }

    private fun loadConcours(classe: String) {
        val api = RetrofitClient.create(requireContext())

        // The coroutine is tied to the view lifecycle, so it is cancelled when the view is
        // destroyed and never writes to views from an older view.
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                txtEmpty.visibility = View.VISIBLE
                txtEmpty.text = "Chargement..."
                recyclerView.visibility = View.GONE

                // The call runs on an IO thread, and the result comes back to the main dispatcher
                // for the view updates that follow.
                val response = withContext(Dispatchers.IO) {
                    api.getConcoursByClasse(classe)
                }

                // After the suspension the fragment may be detached, and the later requireContext
                // or view work needs it attached.
                if (!isAdded) return@launch

                val liste = response.concours ?: emptyList()

                // The list is shown only when ok is true and the list is non-empty; an ok response
                // with no items also falls to the message branch, which prefers the server's
                // message over the fallback naming the class.
                if (response.ok && liste.isNotEmpty()) {
                    adapter.updateData(liste)
                    recyclerView.visibility = View.VISIBLE
                    txtEmpty.visibility = View.GONE
                } else {
                    recyclerView.visibility = View.GONE
                    txtEmpty.visibility = View.VISIBLE
                    txtEmpty.text = response.message
                        ?: "Aucun concours trouvé pour la classe : $classe"
                }

            } catch (e: Exception) {
                // Any failure thrown by the request or its handling lands here, and its message is
                // shown both in txtEmpty and in a long Toast.
                if (!isAdded) return@launch

                recyclerView.visibility = View.GONE
                txtEmpty.visibility = View.VISIBLE
                txtEmpty.text = "Erreur : ${e.message}"

                Toast.makeText(
                    requireContext(),
                    "Erreur : ${e.message}",
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    private fun afficherPrimes(concours: Concours) {
        // This runs from an adapter click, and requireContext below throws if the fragment is no
        // longer attached.
        if (!isAdded) return

        val context = requireContext()

        val dialog = Dialog(context)
        // The window feature has to be requested before setContentView, which is called further
        // down.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.WHITE)
            setPadding(dp(28), dp(24), dp(28), dp(24))
        }

        val txtSection = TextView(context).apply {
            text = "🏆  PRIMES ET RÉCOMPENSES"
            textSize = 15f
            setTextColor(Color.parseColor("#8F0606"))
            setTypeface(typeface, Typeface.BOLD)
        }
        root.addView(txtSection)

        // A null or blank subject falls back to "Concours", and a blank reference below falls back
        // to "--".
        val matiere = concours.matiere?.trim().orEmpty().ifBlank { "Concours" }

        val txtTitre = TextView(context).apply {
            text = matiere
            textSize = 26f
            setTextColor(Color.parseColor("#14173D"))
            setTypeface(typeface, Typeface.BOLD)
            setPadding(0, dp(8), 0, 0)
        }
        root.addView(txtTitre)

        val reference = concours.idconcours?.trim().orEmpty().ifBlank { "--" }

        val txtReference = TextView(context).apply {
            text = "Référence : $reference"
            textSize = 13f
            setTextColor(Color.GRAY)
            setPadding(0, dp(4), 0, dp(20))
        }
        root.addView(txtReference)

        // There are five prize rows with a divider between each pair, so four dividers in total
        // and none after the fifth prize.
        root.addView(creerLignePrime("🥇", "1er prix", concours.prime1))
        ajouterSeparateur(root)

        root.addView(creerLignePrime("🥈", "2e prix", concours.prime2))
        ajouterSeparateur(root)

        root.addView(creerLignePrime("🥉", "3e prix", concours.prime3))
        ajouterSeparateur(root)

        root.addView(creerLignePrime("🏅", "4e prix", concours.prime4))
        ajouterSeparateur(root)

        root.addView(creerLignePrime("🏅", "5e prix", concours.prime5))

        val txtEtAutres = TextView(context).apply {
            text = "🎁  Et plus d'autres encore..."
            textSize = 15f
            gravity = Gravity.CENTER
            setTextColor(Color.parseColor("#8F0606"))
            setTypeface(typeface, Typeface.BOLD)
            setBackgroundColor(Color.parseColor("#FFF8E6"))
            setPadding(dp(15), dp(15), dp(15), dp(15))

            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                setMargins(0, dp(20), 0, dp(20))
            }
        }
        root.addView(txtEtAutres)

        val btnFermer = Button(context).apply {
            text = "FERMER"
            textSize = 14f
            setTextColor(Color.parseColor("#14173D"))
            setBackgroundColor(Color.parseColor("#FFBC3B"))
            setTypeface(typeface, Typeface.BOLD)
            setOnClickListener { dialog.dismiss() }

            layoutParams = LinearLayout.LayoutParams(
                dp(180),
                dp(52)
            ).apply {
                gravity = Gravity.END
            }
        }
        root.addView(btnFermer)

        // The ScrollView lets the content scroll when it is taller than the fixed dialog height
        // set after show.
        val scrollView = ScrollView(context).apply {
            addView(root)
        }

        dialog.setContentView(scrollView)
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(true)

        // With a transparent window background, only root's white background is visible.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.show()

        // The size is set after show, to 70% of screen width and 88% of screen height; for
        // example, on a 1080×2400 px screen the dialog is 756×2112 px.
        dialog.window?.setLayout(
            (resources.displayMetrics.widthPixels * 0.70).toInt(),
            (resources.displayMetrics.heightPixels * 0.88).toInt()
        )
    }

    /**
     * Builds one horizontal row: a 55dp medal column, a 125dp title column, and a value column
     * with width 0 and weight 1 that takes the remaining width; a null or blank value shows "À
     * déterminer".
     */
    private fun creerLignePrime(
        medaille: String,
        titre: String,
        valeur: String?
    ): View {
        val context = requireContext()

        val ligne = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            minimumHeight = dp(65)
            setPadding(dp(5), dp(10), dp(5), dp(10))
        }

        val txtMedaille = TextView(context).apply {
            text = medaille
            textSize = 26f
            gravity = Gravity.CENTER
        }

        ligne.addView(
            txtMedaille,
            LinearLayout.LayoutParams(
                dp(55),
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        )

        val txtPrix = TextView(context).apply {
            text = titre
            textSize = 16f
            setTextColor(Color.parseColor("#14173D"))
            setTypeface(typeface, Typeface.BOLD)
        }

        ligne.addView(
            txtPrix,
            LinearLayout.LayoutParams(
                dp(125),
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        )

        val valeurPrime = valeur?.trim().orEmpty().ifBlank { "À déterminer" }

        val txtValeur = TextView(context).apply {
            text = valeurPrime
            textSize = 16f
            setTextColor(Color.parseColor("#333333"))
        }

        ligne.addView(
            txtValeur,
            LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1f
            )
        )

        return ligne
    }

    /**
     * Appends a full-width divider 1dp high to parent, in the order it is called relative to the
     * rows.
     */
    private fun ajouterSeparateur(parent: LinearLayout) {
        val separateur = View(requireContext()).apply {
            setBackgroundColor(Color.parseColor("#EEEEEE"))
        }

        parent.addView(
            separateur,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dp(1)
            )
        )
    }

    /**
     * Multiplies by the screen density and truncates toward zero; with a density of 2.75, dp(28)
     * gives 77 and dp(65) gives 178 (from 178.75).
     */
    private fun dp(valeur: Int): Int {
        return (valeur * resources.displayMetrics.density).toInt()
    }
}
