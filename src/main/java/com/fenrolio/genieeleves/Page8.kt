/*
 * Shows student details taken from SessionManager, fills two spinners from the server (the
 * contests for the student's class and the student's coupons), and sends a contest participation
 * built from the chosen pair. onCreateView binds the views, fills the static labels, starts both
 * loads on the view lifecycle scope and wires the listeners. listeConcours and listeCoupons are
 * shared by the loaders, the spinner listeners and the selection getters. In each spinner,
 * position 0 is a placeholder label, so position n maps to list index n-1. A successful submission
 * reloads the coupons.
 */
package com.fenrolio.genieeleves

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.viewpager2.widget.ViewPager2
import com.bumptech.glide.Glide
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class Page8 : Fragment() {

    private lateinit var gnomcomplet: TextView
    private lateinit var getablissement: TextView
    private lateinit var gsalledeclasse: TextView
    private lateinit var imgPhoto: ImageView
    private lateinit var lbconcourschoisi: TextView
    private lateinit var lbprixconcours: TextView
    private lateinit var lbcoupons: TextView
    private lateinit var lbprixcoupoun: TextView
    private lateinit var btenregistrer: Button
    private lateinit var tspinnerconcours: Spinner
    private lateinit var tspinnercoupon: Spinner
    private lateinit var gmenus: ImageView
    /**
     * Rebuilt by chargerConcoursClasse; element i sits at spinner position i+1 because the
     * placeholder label is inserted first.
     */
    private val listeConcours = mutableListOf<Concours>()
    /**
     * Replaced only when the coupon response has ok set; otherwise the previous entries and
     * adapter stay as they were.
     */
    private val listeCoupons = mutableListOf<Coupons>()

    /**
     * Prefix joined to the stored photo file name; the result then goes through adresseServeur
     * before loading.
     */
    private val BASE_URL_PHOTO =
        "https://photos.example/api/"

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        val view = inflater.inflate(R.layout.fragment_page8, container, false)

        gnomcomplet = view.findViewById(R.id.txtnomcomplet)
        getablissement = view.findViewById(R.id.txtetablissement)
        gsalledeclasse = view.findViewById(R.id.txtClasse)
        imgPhoto = view.findViewById(R.id.photoeleve)
        lbconcourschoisi = view.findViewById(R.id.lbconcourchoisir)
        lbprixconcours = view.findViewById(R.id.prixconcours)
        lbcoupons = view.findViewById(R.id.couponchoir)
        lbprixcoupoun = view.findViewById(R.id.montantcoupon)
        tspinnerconcours = view.findViewById(R.id.spinnerconcours)
        tspinnercoupon = view.findViewById(R.id.spinnercoupon)
        btenregistrer = view.findViewById(R.id.btenregistrer)
        gmenus = view.findViewById(R.id.menus)

        gmenus.setOnClickListener {
            // Moves the hosting activity's pager to page index 10; if there is no activity or no
            // pager with that id, the click does nothing.
            activity?.findViewById<ViewPager2>(R.id.viewPager)?.currentItem = 10
        }

        // Without a context the view returns with only the bindings and the menu click wired: no
        // data is loaded, no spinner listeners are set and the save button has no action.
        val ctx = context ?: return view

        val session = SessionManager(ctx)

        afficherInfosEleve(session)
        afficherPhotoEleve(view, session)
        // A null class or student id becomes an empty string, which makes the loader skip its
        // request. The two loads run concurrently, and either may finish first.
        chargerConcoursClasse(session.getClasse() ?: "")
        chargerCouponsEleve(session.getStudentId() ?: "")

        tspinnercoupon.onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {

                override fun onItemSelected(
                    parent: AdapterView<*>,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    // Clears both labels for the placeholder and for any non-positive position.
                    // For example, position 3 reads listeCoupons[2].
                    if (position <= 0) {
                        lbcoupons.text = ""
                        lbprixcoupoun.text = ""
                        return
                    }

                    // Position 0 is the placeholder entry
                    val coupon = listeCoupons[position - 1]
                    lbcoupons.text = coupon.couponsemi ?: "Coupon"
                    // A missing amount shows as "0 Gdes".
                    lbprixcoupoun.text = "${coupon.montant ?: "0"} Gdes"
                }

                override fun onNothingSelected(parent: AdapterView<*>) {}
            }

        tspinnerconcours.onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {

                override fun onItemSelected(
                    parent: AdapterView<*>,
                    view: View?,
                    position: Int,
                    id: Long
                ) {

                    // Same placeholder rule as the coupon spinner: position n reads
                    // listeConcours[n-1].
                    if (position <= 0) {

                        lbconcourschoisi.text = ""
                        lbprixconcours.text = ""

                        return
                    }

                    // Position 0 is the placeholder entry
                    val concours =
                        listeConcours[position - 1]

                    lbconcourschoisi.text =
                        concours.matiere ?: "Concours"

                    // The price is shown as the server sent it, with no currency suffix, unlike
                    // the coupon amount.
                    lbprixconcours.text =
                        concours.prixcoupon ?: ""
                }

                override fun onNothingSelected(parent: AdapterView<*>) {}
            }

        btenregistrer.setOnClickListener {
            // The session created above is reused, so the student id is read again at click time.
            inscrireAuConcours(session)
        }

        return view
    }

    /**
     * Missing session values become empty strings, so a label can end with nothing after its
     * prefix. The class code is shown through libelleClasse; for example, " cl003 " displays as
     * "Troisième AF".
     */
    private fun afficherInfosEleve(session: SessionManager) {

        val nom = session.getNom() ?: ""
        val prenom = session.getPrenom() ?: ""

        gnomcomplet.text =
            "Nom Complet : $nom $prenom"

        val ecole = session.getEcole() ?: ""
        getablissement.text =
            "Etablissement $ecole"

        val classe = session.getClasse() ?: ""
        gsalledeclasse.text =
            "Salle de Classe : ${libelleClasse(classe)}"
    }

    /**
     * The same drawable serves as placeholder, as load-error image and as the image when no photo
     * is stored. Glide.with(view) ties the request to this view.
     */
    private fun afficherPhotoEleve(
        view: View,
        session: SessionManager
    ) {

        val photo = session.getPhoto()

        if (!photo.isNullOrEmpty()) {

            val photoUrl = adresseServeur(BASE_URL_PHOTO + photo)

            Glide.with(view)
                .load(photoUrl)
                .placeholder(R.drawable.coupon)
                .error(R.drawable.coupon)
                .into(imgPhoto)

        } else {

            imgPhoto.setImageResource(R.drawable.coupon)
        }
    }

    private fun chargerConcoursClasse(classeEleve: String) {

        // An empty class sends no request, so the contest spinner keeps whatever adapter it
        // already had, possibly none.
        if (classeEleve.isEmpty()) return

        val ctx = context ?: return

        val service = RetrofitClient.create(ctx)

        // The coroutine is bound to the view lifecycle. The request runs on the IO dispatcher, and
        // the code after withContext resumes on the scope's dispatcher to update the views.
        viewLifecycleOwner.lifecycleScope.launch {

            try {

                val response =
                    withContext(Dispatchers.IO) {
                        service.getConcoursByClasse(
                            classeEleve
                        )
                    }

                // The fragment may be detached, or its view gone, after the suspension; returning
                // here avoids touching views that no longer belong to a live screen.
                if (!isAdded || view == null) return@launch

                // Clearing before adding keeps the list aligned with the labels built below. A
                // null contest list leaves only the placeholder.
                listeConcours.clear()
                listeConcours.addAll(
                    response.concours ?: emptyList()
                )

                // The placeholder goes first, so the label count is always one more than the list
                // size.
                val labels = mutableListOf(
                    "Sélectionner un concours"
                )

                labels.addAll(
                    listeConcours.map {
                        it.matiere ?: "Concours"
                    }
                )

                val adapter =
                    ArrayAdapter(
                        ctx,
                        android.R.layout.simple_spinner_item,
                        labels
                    )

                adapter.setDropDownViewResource(
                    android.R.layout.simple_spinner_dropdown_item
                )

                // A new adapter replaces the old labels. Positions only match the list rebuilt
                // just above.
                tspinnerconcours.adapter = adapter

            } catch (e: Exception) {

                // Any exception, network or parsing, leaves listeConcours and the adapter
                // unchanged and only shows a toast.
                if (!isAdded) return@launch

                Toast.makeText(
                    ctx,
                    "Erreur concours : ${e.message ?: "Erreur inconnue"}",
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    private fun chargerCouponsEleve(codeEleve: String) {

        // An empty student id sends no request and leaves the coupon spinner as it was.
        if (codeEleve.isEmpty()) return

        val ctx = context ?: return

        val service = RetrofitClient.create(ctx)

        viewLifecycleOwner.lifecycleScope.launch {

            try {

                val response =
                    withContext(Dispatchers.IO) {
                        service.getCouponsEleve(
                            codeEleve
                        )
                    }

                if (!isAdded || view == null) return@launch

                // A response with ok false shows the server message, or a default text, and keeps
                // the old coupons.
                if (!response.ok) {

                    Toast.makeText(
                        ctx,
                        response.message
                            ?: "Aucun coupon disponible",
                        Toast.LENGTH_LONG
                    ).show()

                    return@launch
                }

                listeCoupons.clear()
                listeCoupons.addAll(
                    response.coupons ?: emptyList()
                )

                val labels = mutableListOf(
                    "Sélectionner un coupon"
                )

                // Each label joins the coupon name and amount. For example, couponsemi "A12" with
                // montant "250" gives "A12 - 250 Gdes", and missing fields fall back to "Coupon"
                // and "0".
                labels.addAll(
                    listeCoupons.map {
                        "${it.couponsemi ?: "Coupon"} - ${it.montant ?: "0"} Gdes"
                    }
                )

                val adapter =
                    ArrayAdapter(
                        ctx,
                        android.R.layout.simple_spinner_item,
                        labels
                    )

                adapter.setDropDownViewResource(
                    android.R.layout.simple_spinner_dropdown_item
                )

                tspinnercoupon.adapter = adapter

            } catch (e: Exception) {

                // On failure the coupon list and adapter keep their previous content.
                if (!isAdded) return@launch

                Toast.makeText(
                    ctx,
                    "Erreur coupons : ${e.message ?: "Erreur inconnue"}",
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    /**
     * The checks run in order: contest, coupon, student id, contest id, coupon number. The first
     * one that fails shows a toast and returns before any request is sent.
     */
    private fun inscrireAuConcours(
        sessionManager: SessionManager
    ) {

        val ctx = context ?: return

        val concours = getConcoursSelectionne()
        val coupon = getCouponSelectionne()

        if (concours == null) {

            Toast.makeText(
                ctx,
                "Veuillez choisir un concours",
                Toast.LENGTH_SHORT
            ).show()

            return
        }

        if (coupon == null) {

            Toast.makeText(
                ctx,
                "Veuillez choisir un coupon",
                Toast.LENGTH_SHORT
            ).show()

            return
        }

        // A null value from the session, like a null id or number on the selected items, turns
        // into an empty string, which the checks below reject.
        val idEleve =
            sessionManager.getStudentId() ?: ""

        val idConcours =
            concours.idconcours ?: ""

        val numeroCoupon =
            coupon.numeroCoupon ?: ""

        if (idEleve.isEmpty()) {

            Toast.makeText(
                ctx,
                "Code élève introuvable.",
                Toast.LENGTH_LONG
            ).show()

            return
        }

        if (idConcours.isEmpty()) {

            Toast.makeText(
                ctx,
                "Code concours introuvable.",
                Toast.LENGTH_LONG
            ).show()

            return
        }

        if (numeroCoupon.isEmpty()) {

            Toast.makeText(
                ctx,
                "Code coupon introuvable.",
                Toast.LENGTH_LONG
            ).show()

            return
        }

        // The three values are sent in the order idConcours, idEleve, numeroCoupon to
        // AddParticipationRequest.
        val service = RetrofitClient.create(ctx)

        viewLifecycleOwner.lifecycleScope.launch {

            try {

                val response =
                    withContext(Dispatchers.IO) {
                        service.addConcoursParticipation(
                            AddParticipationRequest(
                                idConcours,
                                idEleve,
                                numeroCoupon
                            )
                        )
                    }

                // The server message is shown whether or not ok is set.
                if (!isAdded || view == null) return@launch

                Toast.makeText(
                    ctx,
                    response.message ?: "Réponse serveur",
                    Toast.LENGTH_LONG
                ).show()

                // Refresh the coupon list once the coupon has been used
                if (response.ok) {
                    // Launches a new load that replaces listeCoupons and the coupon adapter, so
                    // the current coupon selection is not kept.
                    chargerCouponsEleve(idEleve)
                }

            } catch (e: Exception) {

                // A network or parsing exception skips the coupon refresh, so the coupon list
                // stays as it was.
                if (!isAdded) return@launch

                Toast.makeText(
                    ctx,
                    "Erreur réseau : ${e.message ?: "Erreur inconnue"}",
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    /**
     * getOrNull returns null when the position is past the end of the list, and that counts as no
     * selection. For example, with 2 contests, position 2 gives index 1 and position 3 gives null.
     */
    private fun getConcoursSelectionne(): Concours? {
        val position =
            tspinnerconcours.selectedItemPosition

        return if (position <= 0) {
            null
        } else {
            listeConcours.getOrNull(position - 1)
        }
    }

    /**
     * Same mapping as the contest getter: position 0 or below returns null, and position n returns
     * listeCoupons[n-1] when it exists.
     */
    private fun getCouponSelectionne(): Coupons? {
        val position =
            tspinnercoupon.selectedItemPosition

        return if (position <= 0) {
            null
        } else {
            listeCoupons.getOrNull(position - 1)
        }
    }

    // Maps a class code to its display label; unknown codes are returned unchanged
    private fun libelleClasse(code: String): String {
        // Matching uses the trimmed, upper-cased code, so " cl010" gives "Secondaire I". The
        // fallback returns the input as given, untrimmed.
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
}
