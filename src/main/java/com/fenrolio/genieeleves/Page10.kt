/*
 * Shows the signed-in student's profile inside a ViewPager2 page, with every value read from
 * SessionManager. onCreateView binds the views, then builds one session that the profile display
 * and the logout handler share. afficherProfil fills the text fields, then hands off to
 * afficherPhoto, which loads the picture with Glide. The menu button jumps the activity's pager to
 * index 10, and logout clears the session before returning to index 0.
 */
package com.fenrolio.genieeleves

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.viewpager2.widget.ViewPager2
import com.bumptech.glide.Glide

class Page10 : Fragment() {
    companion object {
        private const val BASE_URL_PHOTO =
            "https://photos.example/api/"
    }

    private lateinit var btnMenuPrincipal: TextView
    private lateinit var btnLogout: TextView

    /**
     * These lateinit views are assigned in onCreateView before afficherProfil runs; reading one
     * earlier throws.
     */
    private lateinit var imgPhotoEleve: ImageView
    private lateinit var txtNomEleve: TextView
    private lateinit var txtClasseEleve: TextView
    private lateinit var txtIdentifiant: TextView
    private lateinit var txtSexe: TextView
    private lateinit var txtTelephone: TextView
    private lateinit var txtAdresse: TextView
    private lateinit var txtEcole: TextView
    private lateinit var txtAdresseEcole: TextView
    private lateinit var txtPhoneEcole: TextView

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_page10, container, false)

        btnMenuPrincipal = view.findViewById(R.id.btnMenuPrincipal)

        imgPhotoEleve = view.findViewById(R.id.imgPhotoEleve)
        txtNomEleve = view.findViewById(R.id.txtNomEleve)
        txtClasseEleve = view.findViewById(R.id.txtClasseEleve)
        txtIdentifiant = view.findViewById(R.id.txtIdentifiant)
        txtSexe = view.findViewById(R.id.txtSexe)
        txtTelephone = view.findViewById(R.id.txtTelephone)
        txtAdresse = view.findViewById(R.id.txtAdresse)
        txtEcole = view.findViewById(R.id.txtEcole)
        txtAdresseEcole = view.findViewById(R.id.txtAdresseEcole)
        txtPhoneEcole = view.findViewById(R.id.txtPhoneEcole)

        btnLogout = view.findViewById(R.id.btnLogout)

        val session = SessionManager(requireContext())

        afficherProfil(view, session)

        btnMenuPrincipal.setOnClickListener {
            // If the fragment has no activity, or the activity has no pager view, the click does
            // nothing.
            val viewPager = activity?.findViewById<ViewPager2>(R.id.viewPager)
            viewPager?.currentItem = 10
        }

        btnLogout.setOnClickListener {
            deconnexion(session)
        }

        return view
    }

    private fun afficherProfil(view: View, session: SessionManager) {
        // Each part is trimmed, joined with a space and trimmed again, so a nom of " A " with a
        // null prenom gives "A". If both are null the result is empty and the fallback label is
        // shown.
        val nomComplet =
            (session.getNom().orEmpty().trim() + " " + session.getPrenom().orEmpty().trim())
                .trim()

        txtNomEleve.text = if (nomComplet.isNotBlank()) {
            nomComplet
        } else {
            "Élève Génie-Élève"
        }

        // A null class code becomes an empty string, which libelleClasse turns into "Classe non
        // définie".
        txtClasseEleve.text = libelleClasse(session.getClasse() ?: "")
        txtIdentifiant.text = valeurOuVide(session.getStudentId())

        txtSexe.text = "Sexe : ${valeurOuVide(session.getSexe())}"
        txtTelephone.text = "Téléphone : ${valeurOuVide(session.gettelephone())}"
        txtAdresse.text = "Adresse : ${valeurOuVide(session.getAdresse())}"

        txtEcole.text = "Établissement : ${valeurOuVide(session.getEcole())}"
        txtAdresseEcole.text = "Adresse : ${valeurOuVide(session.getAdresseEcole())}"
        txtPhoneEcole.text = "Téléphone : ${valeurOuVide(session.getPhoneEcole())}"

        afficherPhoto(view, session)
    }

    private fun afficherPhoto(view: View, session: SessionManager) {
        // Null becomes an empty string, so a missing or blank photo falls back to the coupon
        // drawable.
        var photoUrl = session.getPhoto()?.trim().orEmpty()

        if (photoUrl.isBlank()) {
            imgPhotoEleve.setImageResource(R.drawable.coupon)
            return
        }

        // Force HTTPS; relative paths are resolved against the photo server
        photoUrl = if (photoUrl.startsWith("https://", ignoreCase = true)) {
            photoUrl
        } else if (photoUrl.startsWith("http://", ignoreCase = true)) {
            photoUrl.replaceFirst("http://", "https://", ignoreCase = true)
        } else {
            // A value such as "/img/a.jpg" loses its leading slash and becomes BASE_URL_PHOTO
            // followed by "img/a.jpg".
            BASE_URL_PHOTO + photoUrl.trimStart('/')
        }

        // Glide is bound to the view's lifecycle. The coupon drawable is shown while loading and
        // again if the load fails.
        Glide.with(view)
            .load(adresseServeur(photoUrl))
            .placeholder(R.drawable.coupon)
            .error(R.drawable.coupon)
            .centerCrop()
            .into(imgPhotoEleve)
    }

    private fun libelleClasse(code: String): String {
        // Matching trims and uppercases the code, so " cl003" gives "Troisième AF". An unknown
        // non-blank code is shown exactly as received, untrimmed.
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
            else -> if (code.isBlank()) "Classe non définie" else code
        }
    }

    private fun valeurOuVide(valeur: String?): String {
        // Null, empty or whitespace-only values all become "---"; any other value is shown
        // trimmed.
        return if (valeur.isNullOrBlank()) {
            "---"
        } else {
            valeur.trim()
        }
    }

    private fun deconnexion(session: SessionManager) {
        // The session is cleared; the page change does nothing when the fragment is detached.
        session.clearSession()
        val viewPager = activity?.findViewById<ViewPager2>(R.id.viewPager)
        // Index 0 is the pager's first page.
        viewPager?.currentItem = 0
    }
}
