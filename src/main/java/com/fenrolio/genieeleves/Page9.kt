/*
 * Shows the logged-in student's profile header and their contest participations, and sends a tap
 * on a participation to identity verification. onCreateView binds the views and fills name,
 * school, class and photo from SessionManager. It then builds the adapter with its click handler
 * and, only when the session holds a student id, calls chargerConcoursEleve. That method fetches
 * the participations off the main thread and feeds the same list to the adapter and to
 * mettreAJourStatistiques. The adapter must be assigned before that load starts, because the
 * coroutine calls it.
 */
package com.fenrolio.genieeleves

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

import com.bumptech.glide.Glide

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class Page9 : Fragment() {

    /**
     * Assigned in onCreateView before any load is started; chargerConcoursEleve and its coroutine
     * rely on it being set.
     */
    private lateinit var adapter: AdapterConcoursParticipation

    private lateinit var gmenus: ImageView
    private lateinit var imgPhoto: ImageView

    private lateinit var gnomcomplet: TextView
    private lateinit var getablissement: TextView
    private lateinit var gsalledeclasse: TextView
    private lateinit var gliste: RecyclerView

    private lateinit var gtotal: TextView
    private lateinit var gencours: TextView
    private lateinit var gterminer: TextView
    private lateinit var gavenir: TextView

    /**
     * Prefix to which the photo path stored in the session is appended; the joined string goes
     * through adresseServeur before Glide loads it.
     */
    private val BASE_URL_PHOTO = "https://api.example/genieeleveapi/"

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        val view = inflater.inflate(R.layout.fragment_page9, container, false)
        val session = SessionManager(requireContext())

        gnomcomplet = view.findViewById(R.id.txtnomcomplet)
        getablissement = view.findViewById(R.id.txtetablissement)
        gsalledeclasse = view.findViewById(R.id.txtClasse)
        imgPhoto = view.findViewById(R.id.photoeleve)
        gliste = view.findViewById(R.id.recyclerConcours)
        gmenus = view.findViewById(R.id.menus)

        gtotal = view.findViewById(R.id.txtTotalConcours)
        gencours = view.findViewById(R.id.txtEnCours)
        gterminer = view.findViewById(R.id.txtTerminer)
        gavenir = view.findViewById(R.id.txtAVenir)

        // ===== Valeurs initiales =====
        gtotal.text = "0"
        // The counters keep these zeros until a response arrives, and keep them for good when no
        // student id is found.
        gencours.text = "0"
        gterminer.text = "0"
        gavenir.text = "0"

        // ===== Chargement photo élève =====
        val photo = session.getPhoto()

        // A null or blank photo skips Glide entirely; the same drawable serves as placeholder and
        // as the image shown on load error.
        if (!photo.isNullOrBlank()) {
            Glide.with(this)
                .load(adresseServeur(BASE_URL_PHOTO + photo))
                .placeholder(R.drawable.coupon)
                .error(R.drawable.coupon)
                .into(imgPhoto)
        } else {
            imgPhoto.setImageResource(R.drawable.coupon)
        }

        // ===== Informations élève =====
        val nom = session.getNom() ?: ""
        val prenom = session.getPrenom() ?: ""
        // A missing part becomes an empty string, so the label can end with stray spaces rather
        // than "null".
        gnomcomplet.text = "Nom Complet : $nom $prenom"

        getablissement.text = "Etablissement : ${session.getEcole() ?: ""}"

        // libelleClasse turns a known class code into a readable label; any other value is shown
        // as stored.
        val classeElève = session.getClasse() ?: ""
        gsalledeclasse.text = "Salle de Classe : ${libelleClasse(classeElève)}"

        // ===== Adapter =====
        adapter = AdapterConcoursParticipation(emptyList()) { concours ->

            val contestId = concours.contestId.safeTrim()
            // A null id becomes 0, which fails the check below just like a non-positive id.
            val participationId = concours.id ?: 0L
            val statut = concours.statut.safeTrim().safeUpper()
            val etatTemps = concours.etatTemps.safeTrim().safeUpper()

            if (contestId.isBlank() || participationId <= 0L) {
                Toast.makeText(
                    requireContext(),
                    "Participation invalide.",
                    Toast.LENGTH_LONG
                ).show()
                return@AdapterConcoursParticipation
            }

            // The time state is checked before the status, so a PREPARATION participation whose
            // etatTemps is A_VENIR or TERMINE only gets this message and never opens verification.
            if (etatTemps != "EN_COURS") {
                Toast.makeText(
                    requireContext(),
                    "Ce concours n'est pas disponible actuellement.",
                    Toast.LENGTH_LONG
                ).show()
                return@AdapterConcoursParticipation
            }

            // PREPARATION and EN_COURS open the same activity with the same two ids; only
            // MODE_CONCOURS differs, DEMARRER versus CONTINUER.
            when (statut) {

                "PREPARATION" -> {

                    val intent = Intent(
                        requireContext(),
                        IdentityVerificationActivity::class.java
                    )

                    intent.putExtra("ID_CONCOURS", contestId)
                    intent.putExtra("ID_PARTICIPATION", participationId)
                    intent.putExtra("MODE_CONCOURS", "DEMARRER")

                    startActivity(intent)
                }

                "EN_COURS" -> {

                    val intent = Intent(
                        requireContext(),
                        IdentityVerificationActivity::class.java
                    )

                    intent.putExtra("ID_CONCOURS", contestId)
                    intent.putExtra("ID_PARTICIPATION", participationId)
                    intent.putExtra("MODE_CONCOURS", "CONTINUER")

                    startActivity(intent)
                }

                "TERMINE" -> {
                    Toast.makeText(
                        requireContext(),
                        "Vous avez déjà terminé ce concours.",
                        Toast.LENGTH_LONG
                    ).show()
                }

                else -> {
                    // The status shown is already trimmed and upper-cased, and it is empty when
                    // the server sent none.
                    Toast.makeText(
                        requireContext(),
                        "Participation indisponible : $statut",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }

        gliste.layoutManager = LinearLayoutManager(requireContext())
        gliste.adapter = adapter

        // ===== Menu =====
        gmenus.setOnClickListener {
            val viewPager =
                activity?.findViewById<ViewPager2>(R.id.viewPager)
            // Switches the host activity's pager to page index 10; nothing happens if the activity
            // or the pager cannot be found.
            viewPager?.setCurrentItem(10)
        }

        // ===== Chargement concours =====
        val studentId = session.getStudentId()?.trim().orEmpty()

        // With no id, no request is made, so the list stays empty and all counters stay at 0.
        if (studentId.isBlank()) {
            Toast.makeText(
                requireContext(),
                "Identifiant de l'élève introuvable dans la session.",
                Toast.LENGTH_LONG
            ).show()
        } else {
            chargerConcoursEleve(studentId)
        }

        return view
    }

    private fun chargerConcoursEleve(studentId: String) {

        // Without an attached context no client can be created, so the load is silently skipped.
        val ctx = context ?: return
        val api = RetrofitClient.create(ctx)

        // Tied to the view lifecycle, so destroying the view cancels the request instead of
        // letting it update dead views.
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val response = withContext(Dispatchers.IO) {
                    api.getConcoursParticipationEleve(studentId)
                }

                // The fragment may have been detached while the request ran, so views are only
                // touched if it is still added and has a view.
                if (!isAdded || view == null) return@launch

                // On a failed response the list and counters are cleared, and the server message
                // is shown, or a default text when it is null.
                if (response.ok) {
                    val liste = response.concours

                    adapter.updateData(liste)
                    mettreAJourStatistiques(liste)

                } else {
                    adapter.updateData(emptyList())
                    mettreAJourStatistiques(emptyList())

                    Toast.makeText(
                        ctx,
                        response.message ?: "Aucun concours disponible.",
                        Toast.LENGTH_LONG
                    ).show()
                }

            } catch (e: Exception) {
                // Leaving the page cancels the request: that is no network error.
                if (e is CancellationException) throw e
                // After a network error the list and counters keep whatever they showed before.
                if (!isAdded) return@launch

                Toast.makeText(
                    ctx,
                    "Erreur réseau : ${e.message}",
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    /**
     * Counts by etatTemps, not by statut, and total counts every entry. For example, five entries
     * with EN_COURS, EN_COURS, TERMINE, A_VENIR and a blank value give total 5, in progress 2,
     * finished 1, upcoming 1. The three counters then sum to 4, not 5.
     */
    private fun mettreAJourStatistiques(liste: List<ConcoursParticipation>) {

        val total = liste.size
        val termines = liste.count {
            it.etatTemps.safeTrim().safeUpper() == "TERMINE"
        }
        val enCours = liste.count {
            it.etatTemps.safeTrim().safeUpper() == "EN_COURS"
        }
        val aVenir = liste.count {
            it.etatTemps.safeTrim().safeUpper() == "A_VENIR"
        }

        gtotal.text = total.toString()
        gencours.text = enCours.toString()
        gavenir.text = aVenir.toString()
        gterminer.text = termines.toString()
    }

    private fun libelleClasse(code: String): String {
        // Matching ignores case and surrounding spaces, so " cl003 " gives the CL003 label. The
        // fallback returns the code untrimmed, as it was passed in.
        return when (code.trim().uppercase()) {
            "CL001" -> "Première AF"
            "CL002" -> "Deuxième AF"
            "CL003" -> "Troisième AF"
            "CL004" -> "Quatrième AF"
            "CL005" -> "Cinquième AF"
            "CL006" -> "Sixième AF"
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

    private fun String?.safeTrim(): String {
        // Turns null into an empty string, so callers can compare without null checks.
        return this?.trim().orEmpty()
    }

    private fun String?.safeUpper(): String {
        // Trims again on its own, so it gives the same result whether or not safeTrim ran first;
        // null also becomes an empty string.
        return this?.trim()?.uppercase().orEmpty()
    }
}
