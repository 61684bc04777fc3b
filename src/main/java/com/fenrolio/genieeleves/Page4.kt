/*
 * Handles a coupon in two steps. The check button sends the number and date to the server, shows
 * its message and amount, and enables the add button only for a coupon that is valid and not yet
 * linked. The add button sends the same fields with the session's student code. Both steps read
 * the fields through lireChamps, run the call on the IO dispatcher inside the view's lifecycle
 * scope, and touch the views only while the fragment still has one. Any exception from the call
 * ends in a network-error toast.
 */
package com.fenrolio.genieeleves

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.viewpager2.widget.ViewPager2
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Fragment where the student checks a printed coupon by its number and print date, then links it
 * to the account of the student in the session.
 */
class Page4 : Fragment() {

    private lateinit var tcodecoupon: EditText
    private lateinit var tdatecoupon: EditText
    private lateinit var lbcoupon: TextView
    private lateinit var lbmontant: TextView
    private lateinit var btverifier: Button
    private lateinit var btenregistrer: Button
    private lateinit var gmenus: ImageView

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        val view = inflater.inflate(R.layout.fragment_page4, container, false)

        tcodecoupon = view.findViewById(R.id.codecoupon)
        tdatecoupon = view.findViewById(R.id.datecoupon)
        lbcoupon = view.findViewById(R.id.lbcoupon)
        lbmontant = view.findViewById(R.id.lbmontant)
        btverifier = view.findViewById(R.id.btverifier)
        btenregistrer = view.findViewById(R.id.btenregistrer)
        gmenus = view.findViewById(R.id.menus)

        // The coupon can be added only once it has been checked.
        btenregistrer.isEnabled = false

        // Position 10 of the activity's pager holds the menu page. The safe calls make the click
        // do nothing when the fragment is detached or no pager is found.
        gmenus.setOnClickListener {
            activity?.findViewById<ViewPager2>(R.id.viewPager)?.currentItem = 10
        }

        btverifier.setOnClickListener {
            verifierCoupon()
        }

        btenregistrer.setOnClickListener {
            ajouterCoupon()
        }

        return view
    }

    /**
     * Returns the trimmed number and date, or null after marking the first empty field.
     */
    private fun lireChamps(): Pair<String, String>? {

        val numero = tcodecoupon.text.toString().trim()
        val date = tdatecoupon.text.toString().trim()

        // The number is checked before the date, so with both empty only the number field gets the
        // error and the focus.
        if (numero.isEmpty()) {
            tcodecoupon.error = "Numéro du coupon obligatoire"
            tcodecoupon.requestFocus()
            return null
        }

        if (date.isEmpty()) {
            tdatecoupon.error = "Date d'impression obligatoire"
            tdatecoupon.requestFocus()
            return null
        }

        return numero to date
    }

    private fun verifierCoupon() {

        val ctx = context ?: return
        val (numero, date) = lireChamps() ?: return

        // Disabled before the call so the add button cannot be used while a new check is under
        // way. Only a positive answer enables it again.
        btenregistrer.isEnabled = false

        val service = RetrofitClient.create(ctx)

        viewLifecycleOwner.lifecycleScope.launch {

            try {

                val response =
                    withContext(Dispatchers.IO) {
                        service.verifierCouponAvantAjout(
                            VerifierCouponRequest(numero, date)
                        )
                    }

                // After the suspension the fragment may have lost its view or been removed, and
                // the answer is then dropped instead of written to the labels.
                if (!isAdded || view == null) return@launch

                lbcoupon.text = response.message
                // The amount is shown only for a valid coupon: montant 250 gives "250 Gdes",
                // otherwise the label is cleared. deja_lie is compared with true below, so a null
                // value counts as not linked.
                lbmontant.text = if (response.ok) "${response.montant} Gdes" else ""

                // A coupon already linked to an account cannot be added again.
                btenregistrer.isEnabled = response.ok && response.deja_lie != true

            } catch (e: Exception) {

                // Reported only while attached, because afficherErreurReseau uses requireContext,
                // which throws on a detached fragment.
                if (isAdded) afficherErreurReseau(e)
            }
        }
    }

    private fun ajouterCoupon() {

        val ctx = context ?: return
        val (numero, date) = lireChamps() ?: return

        // A null student id becomes an empty string, so the one check below catches both cases.
        val codeEleve = SessionManager(ctx).getStudentId() ?: ""

        if (codeEleve.isEmpty()) {

            Toast.makeText(
                ctx,
                "Code élève introuvable.",
                Toast.LENGTH_LONG
            ).show()

            return
        }

        val service = RetrofitClient.create(ctx)

        viewLifecycleOwner.lifecycleScope.launch {

            try {

                val response =
                    withContext(Dispatchers.IO) {
                        service.ajouterCouponCompte(
                            CouponAddRequest(numero, date, codeEleve)
                        )
                    }

                if (!isAdded || view == null) return@launch

                Toast.makeText(
                    ctx,
                    response.message,
                    Toast.LENGTH_LONG
                ).show()

                // On success the form is reset and the add button stays disabled until the next
                // successful check. A null montant leaves the amount label empty.
                if (response.ok) {
                    btenregistrer.isEnabled = false
                    tcodecoupon.text?.clear()
                    tdatecoupon.text?.clear()
                    lbcoupon.text = response.message
                    lbmontant.text = response.montant?.let { "$it Gdes" } ?: ""
                }

            } catch (e: Exception) {

                // Same guard as in verifierCoupon: requireContext would throw once the fragment is
                // detached.
                if (isAdded) afficherErreurReseau(e)
            }
        }
    }

    /**
     * Falls back to a fixed text when the exception carries no message.
     */
    private fun afficherErreurReseau(e: Exception) {
        Toast.makeText(
            requireContext(),
            "Erreur réseau : ${e.message ?: "Erreur inconnue"}",
            Toast.LENGTH_LONG
        ).show()
    }
}
