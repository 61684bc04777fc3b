/*
 * Runs a student sign-up form inside a ViewPager2 page. It binds the inputs, fills the spinners,
 * checks the entries in a fixed order, and posts them with a photo as a multipart request through
 * registerStudent. The chosen photo lives in photoUri, which the camera and gallery launchers set
 * and which both the photo dialog and the form's photo button display; submitForm copies it to a
 * cache file only at send time. A terms dialog loads its text from the server and turns the
 * create-account button on or off. After a successful reply the form is cleared and the pager
 * returns to its first page.
 */
package com.fenrolio.genieeleves

import android.Manifest
import android.app.DatePickerDialog
import android.content.pm.PackageManager
import android.graphics.Color
import android.icu.util.Calendar
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.viewpager2.widget.ViewPager2
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.HttpException

/**
 * The lateinit view fields are assigned in onCreateView, so every handler and helper that reads
 * them must run after the view has been inflated.
 */
class Page2 : Fragment() {

    private lateinit var btnPhoto: ImageView
    private lateinit var spinnerSexe: Spinner
    private lateinit var spinnerDepartement: Spinner
    /**
     * Internal rather than private so other classes of the module can reach it; setupSpinners
     * hands this fragment to DepartementSpinnerListener.
     */
    internal lateinit var spinnerCommune: Spinner
    private lateinit var spinnerClasse: Spinner

    /**
     * Internal like spinnerCommune; setupUsernameCheck passes this fragment to
     * checkUsernameAvailability.
     */
    internal lateinit var edtUsername: EditText
    private lateinit var edtNom: EditText
    private lateinit var edtPrenom: EditText
    private lateinit var edtDateNaissance: EditText
    private lateinit var edtLieuNaissance: EditText
    private lateinit var edtAdresse: EditText
    private lateinit var edtTelephone: EditText
    private lateinit var edtEcole: EditText
    private lateinit var edtPassword: EditText
    private lateinit var edtadresseetablissement: EditText
    private lateinit var edtphoneetablisement : EditText
    private lateinit var infoparent : EditText

    private lateinit var btvalider: Button
    private lateinit var bttermes: Button

    /**
     * Points at the preview of the last photo dialog opened, so the launcher callbacks can refresh
     * it; it stays null until the dialog is first shown.
     */
    private var dialogPhotoPreview: ImageView? = null
    /**
     * Set by openCamera to the target file of the latest camera shot.
     */
    private var photoFile: File? = null

    /**
     * The photo that will be sent. Null means none has been chosen, which blocks submitForm, and
     * clearForm sets it back to null.
     */
    private var photoUri: Uri? = null
    /**
     * Camera target URI, copied into photoUri only when the shot succeeds.
     */
    private var photoCameraUri: Uri? = null
    /**
     * Class code written by GetClasseID; an empty string while the placeholder or an unlisted
     * label is selected.
     */
    internal var codeclasse = ""

    /**
     * Compared with the password field in submitForm after both are trimmed.
     */
    private lateinit var edtConfirmPassword: EditText

    // ---------------------------------------------------------------------
    // MAP département -> communes
    // ---------------------------------------------------------------------
    internal val mapDepartementCommune: Map<String, List<String>> = mapOf(
        "Ouest" to listOf("Port-au-Prince", "Delmas", "Pétion-Ville", "Carrefour"),
        "Artibonite" to listOf("Gonaïves", "Saint-Marc", "Dessalines"),
        "Nord" to listOf("Cap-Haïtien", "Limonade", "Milot"),
        "Centre" to listOf("Hinche", "Mirebalais", "Lascahobas"),
        "Sud" to listOf("Les Cayes", "Port-Salut", "Aquin"),
        "Sud-Est" to listOf("Jacmel", "Marigot", "Belle-Anse"),
        "Nord-Est" to listOf("Fort-Libert\u00e9", "Ouanaminthe", "Trou-du-Nord"),
        "Nord-Ouest" to listOf("Port-de-Paix", "Saint-Louis-du-Nord", "Môle-Saint-Nicolas"),
        "Nippes" to listOf("Miragoâne", "Anse-à-Veau", "Petit-Trou-de-Nippes"),
        "Grand'Anse" to listOf("Jérémie", "Corail", "Anse-d'Hainault")
    )

    /**
     * Activity-result launchers must be registered while the fragment is being created, which is
     * why all three are property initializers rather than being set up inside a click handler.
     */
    private val requestCameraPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) {
                // Permission granted from the prompt: the camera opens straight away, so the user
                // does not have to tap the button again.
                openCamera()
            } else {
                Toast.makeText(
                    requireContext(),
                    "Permission caméra refusée",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }

    /**
     * TakePicture writes the image into the URI passed to launch and reports back only a success
     * flag.
     */
    private val takePictureLauncher =
        registerForActivityResult(ActivityResultContracts.TakePicture()) { success ->

            if (success && photoCameraUri != null) {

                photoUri = photoCameraUri
                // The ?. covers the case where no photo dialog has been opened yet; both the
                // dialog preview and the form button show the new photo.
                dialogPhotoPreview?.setImageURI(photoUri)
                btnPhoto.setImageURI(photoUri)

            } else {
                Toast.makeText(requireContext(), "Photo non prise", Toast.LENGTH_SHORT).show()
            }
        }

    /**
     * GetContent returns null when the user backs out of the picker, in which case the previously
     * chosen photo stays selected.
     */
    private val pickImageLauncher =
        registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->

            if (uri != null) {

                photoUri = uri

                dialogPhotoPreview?.setImageURI(uri)
                btnPhoto.setImageURI(uri)
            }
        }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        // Inflated with attachToRoot false, since the fragment framework adds the returned view to
        // the container itself.
        val view =
            inflater.inflate(R.layout.fragment_page2, container, false)

        edtNom = view.findViewById(R.id.editnom)
        edtPrenom = view.findViewById(R.id.editprenom)
        edtDateNaissance = view.findViewById(R.id.editdatenaissance)
        edtLieuNaissance = view.findViewById(R.id.editlieunaissance)
        edtAdresse = view.findViewById(R.id.editadresse)
        edtTelephone = view.findViewById(R.id.edittelephone)
        edtUsername = view.findViewById(R.id.editnomutilisateur)
        edtPassword = view.findViewById(R.id.editpassword)
        edtConfirmPassword = view.findViewById(R.id.editpasswordconfirm)

        spinnerSexe = view.findViewById(R.id.spinnerSexe)
        spinnerDepartement = view.findViewById(R.id.spinnerdepartement)
        spinnerCommune = view.findViewById(R.id.spinnercommune)
        spinnerClasse = view.findViewById(R.id.spinnersalle)

        edtEcole = view.findViewById(R.id.editetablissement)
        edtadresseetablissement = view.findViewById(R.id.editadresseetablissement)
        edtphoneetablisement = view.findViewById(R.id.editphoneetablissement)
        infoparent = view.findViewById(R.id.editparent)

        btvalider = view.findViewById(R.id.btcreercompte)
        bttermes = view.findViewById(R.id.bttermes)
        btnPhoto = view.findViewById(R.id.ptotoeleve)

        // These setup calls read the lateinit fields, so they must stay after all the findViewById
        // assignments above.
        setupSpinners()
        setupDatePicker()
        setupUsernameCheck()

        // Both phone fields get the same formatting watcher, whose output is meant to match the
        // pattern telephoneValide checks at submit time.
        formaterTelephone(edtTelephone)
        formaterTelephone(edtphoneetablisement)

        btnPhoto.setOnClickListener {
            showPhotoDialog()
        }

        bttermes.setOnClickListener {
            showTermsDialog()
        }

        btvalider.setOnClickListener {
            submitForm()
        }

        return view
    }

    private fun setupUsernameCheck() {

        // The check runs when the field loses focus. Names under five characters are rejected
        // locally without calling checkUsernameAvailability; submitForm enforces the same minimum.
        edtUsername.setOnFocusChangeListener { _, hasFocus ->

            if (!hasFocus) {

                val username =
                    edtUsername.text.toString().trim()

                // Example: "  abcd " trims to "abcd", which has length 4, so the error is shown
                // and no availability check runs.
                if (username.length < 5) {
                    edtUsername.error =
                        "Minimum 5 caractères"
                    return@setOnFocusChangeListener
                }


                // Launched in the fragment's own lifecycleScope, so the check is cancelled when
                // the fragment is destroyed rather than when its view is.
                lifecycleScope.launch {
                    checkUsernameAvailability(this@Page2, username)
                }

            }
        }
    }

    // ---------------------------------------------------------------------
    // DIALOG PHOTO
    // ---------------------------------------------------------------------
    private fun showPhotoDialog() {

        // Inflated with a null parent because the AlertDialog owns the layout; a new view and
        // dialog are built on each tap of the photo button.
        val dialogView =
            layoutInflater.inflate(R.layout.dialog_photo, null)

        val imgPreview = dialogView.findViewById<ImageView>(R.id.imgPreview)
        val btnCamera = dialogView.findViewById<Button>(R.id.btnCamera)
        val btnGallery = dialogView.findViewById<Button>(R.id.btnGallery)
        val btnClose = dialogView.findViewById<Button>(R.id.btnClose)

        // Saved so that a later camera or gallery result updates this dialog's preview.
        dialogPhotoPreview = imgPreview

        // Reopening the dialog shows the photo already chosen, if any.
        photoUri?.let { imgPreview.setImageURI(it) }

        val dialog =
            AlertDialog.Builder(requireContext())
                .setView(dialogView)
                .create()

        // The camera and gallery buttons leave the dialog open so the result appears in its
        // preview; only Close dismisses it.
        btnCamera.setOnClickListener {
            checkCameraPermissionAndOpen()
        }

        btnGallery.setOnClickListener {
            pickImageLauncher.launch("image/*")
        }

        btnClose.setOnClickListener {
            dialog.dismiss()
        }

        dialog.show()

    }

    /**
     * Loads the terms text for the terms dialog and decides whether the acceptance checkbox may be
     * used. The accept button's state afterwards is driven by the checkbox listener in
     * showTermsDialog.
     */
    private fun chargerTermesDepuisServeur(
        txtTerms: TextView,
        btnAccept: Button,
        checkAccept: CheckBox
    ) {

        txtTerms.text =
            "Chargement des termes et conditions..."

        // Reset to the locked state on every load, so a new dialog never starts with acceptance
        // already possible.
        checkAccept.isChecked = false
        checkAccept.isEnabled = false
        btnAccept.isEnabled = false

        // Tied to the view's lifecycle, so the download is cancelled if the fragment's view is
        // destroyed.
        viewLifecycleOwner.lifecycleScope.launch {

            try {

                // Only the fetch runs on Dispatchers.IO; the code after withContext resumes on the
                // main thread and can touch the views.
                val contenu =
                    withContext(Dispatchers.IO) {
                        fetchTermsContent(
                            adresseServeur("https://server.example/genieeleveapi/documents/termes_conditions.txt")
                        )
                    }

                // Le fragment peut avoir été détaché pendant le téléchargement.
                if (!isAdded) return@launch

                // Throwing here sends an empty or whitespace-only file through the same catch
                // branch as a network failure, so the user sees the same locked dialog and
                // message.
                if (contenu.isBlank()) {
                    throw Exception(
                        "Le fichier des conditions est vide"
                    )
                }

                // Texte complet affiché.
                txtTerms.text = contenu.trim()

                // Autorise la case à cocher seulement si le texte est complet.
                checkAccept.isEnabled = true

            } catch (e: Exception) {

                if (!isAdded) return@launch

                // Conditions restées non validées.
                checkAccept.isChecked = false
                checkAccept.isEnabled = false
                btnAccept.isEnabled = false

                txtTerms.text =
                    "Impossible de charger les termes et conditions.\n\n" +
                            "Vérifiez votre connexion Internet puis fermez et ouvrez de nouveau cette fenêtre."

                Toast.makeText(
                    requireContext(),
                    "Impossible de charger les termes et conditions",
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    /**
     * The permission is checked first so the system prompt appears only when the camera permission
     * is not yet granted; on approval, the result callback opens the camera.
     */
    private fun checkCameraPermissionAndOpen() {

        if (
            ContextCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.CAMERA
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            openCamera()
        } else {
            requestCameraPermission.launch(Manifest.permission.CAMERA)
        }
    }

    private fun openCamera() {

        val file = createImageFile()

        photoFile = file

        // FileProvider builds a content URI for the camera app. The authority must match a
        // provider declared for this package, and the file must lie under a path configured for
        // it, or getUriForFile throws IllegalArgumentException.
        val uri =
            FileProvider.getUriForFile(
                requireContext(),
                "${requireContext().packageName}.provider",
                file
            )

        // The URI is kept before launching the camera, because the TakePicture result only returns
        // a success flag, not the URI. photoUri takes it only once the picture is taken, so a
        // cancelled or failed shot keeps the photo chosen before.
        photoCameraUri = uri

        takePictureLauncher.launch(uri)
    }

    /**
     * Only names the target file, from a yyyyMMdd_HHmmss stamp of the current local time; the file
     * itself is written by the camera app.
     */
    private fun createImageFile(): File {

        val timeStamp =
            SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault())
                .format(Date())

        val imagesDir =
            File(requireContext().cacheDir, "images")

        // mkdirs creates the images folder inside the cache directory the first time a photo is
        // taken.
        if (!imagesDir.exists()) imagesDir.mkdirs()

        return File(imagesDir, "JPEG_$timeStamp.jpg")
    }

    /**
     * Copies the content behind a URI, whether a camera FileProvider URI or a gallery content URI,
     * into a fresh temp file in cacheDir, because the multipart body is built from a File.
     */
    private fun uriToFile(uri: Uri): File {

        // openInputStream returns null when the provider cannot supply a stream. The exception
        // then reaches submitForm's generic catch and is shown as "Erreur : Impossible d'ouvrir
        // l'image".
        val inputStream =
            requireContext()
                .contentResolver
                .openInputStream(uri)
                ?: throw IllegalArgumentException("Impossible d'ouvrir l'image")

        // createTempFile inserts a unique part between the prefix and suffix, so repeated
        // submissions do not reuse a file name.
        val outputFile =
            File.createTempFile(
                "photo_",
                ".jpg",
                requireContext().cacheDir
            )

        // use closes both streams even if the copy throws.
        inputStream.use { entree ->
            FileOutputStream(outputFile).use { outputStream ->
                entree.copyTo(outputStream)
            }
        }

        return outputFile
    }

    /**
     * Reads every field first, then checks them one by one. The first failing check marks its
     * field, moves focus there and returns, so only one error shows per tap. Once every check
     * passes and a photo exists, the upload runs in a coroutine.
     */
    private fun submitForm() {

        val nom = edtNom.text.toString().trim()
        val prenom = edtPrenom.text.toString().trim()
        val sexe = spinnerSexe.selectedItem.toString()
        val dateNaissance = edtDateNaissance.text.toString().trim()
        val lieuNaissance = edtLieuNaissance.text.toString().trim()
        val departement = spinnerDepartement.selectedItem.toString()
        // The commune spinner can have no selection, so selectedItem may be null; orEmpty turns
        // that into "" and the commune check below rejects it.
        val commune = spinnerCommune.selectedItem?.toString()?.trim().orEmpty()
        val adresse = edtAdresse.text.toString().trim()
        val telephone = edtTelephone.text.toString().trim()
        val nomEcole = edtEcole.text.toString().trim()
        val classe = spinnerClasse.selectedItem.toString()
        val username = edtUsername.text.toString().trim()
        val password = edtPassword.text.toString().trim()
        val confirmPassword = edtConfirmPassword.text.toString().trim()
        val adresseEcole = edtadresseetablissement.text.toString().trim()
        val phoneEcole= edtphoneetablisement.text.toString().trim()
        val infoparentel= infoparent.text.toString().trim()

        // Runs before the checks, so codeclasse follows the spinner on every tap even when
        // validation stops early; for example, "9ème AF" gives "CL009".
        GetClasseID(classe)

        if (nom.isEmpty()) {
            edtNom.error = "Champ obligatoire"
            edtNom.requestFocus()
            return
        }

        if (prenom.isEmpty()) {
            edtPrenom.error = "Champ obligatoire"
            edtPrenom.requestFocus()
            return
        }

        // These placeholder strings must stay identical to the first entries of the lists in
        // setupSpinners; otherwise the placeholder would pass as a real choice.
        if (sexe == "Sélectionner le sexe") {
            Toast.makeText(requireContext(), "Veuillez sélectionner le sexe", Toast.LENGTH_SHORT).show()
            spinnerSexe.requestFocus()
            return
        }

        if (dateNaissance.isEmpty()) {
            edtDateNaissance.error = "Champ obligatoire"
            edtDateNaissance.requestFocus()
            return
        }

        if (lieuNaissance.isEmpty()) {
            edtLieuNaissance.error = "Champ obligatoire"
            edtLieuNaissance.requestFocus()
            return
        }

        if (departement == "Sélectionner le département") {
            Toast.makeText(requireContext(), "Veuillez sélectionner le département", Toast.LENGTH_SHORT).show()
            spinnerDepartement.requestFocus()
            return
        }

        if (commune.isEmpty()) {
            Toast.makeText(requireContext(), "Veuillez sélectionner la commune", Toast.LENGTH_SHORT).show()
            spinnerCommune.requestFocus()
            return
        }

        if (adresse.isEmpty()) {
            edtAdresse.error = "Champ obligatoire"
            edtAdresse.requestFocus()
            return
        }
        if (nomEcole.isEmpty()) {
            edtEcole.error = "Champ obligatoire"
            edtEcole.requestFocus()
            return
        }

        // The school phone is checked before the student phone, so when both are wrong the school
        // field gets the error first.
        if (phoneEcole.isEmpty()) {
            edtphoneetablisement.error = "Champ obligatoire"
            edtphoneetablisement.requestFocus()
            return
        }
        // Example: "(509)3456-3456" passes, while "50934563456" fails because the parentheses and
        // the hyphen are required.
        if (!telephoneValide(phoneEcole)) {

            edtphoneetablisement.error =
                "Numéro invalide. Format : (509)3456-3456"

            edtphoneetablisement.requestFocus()
            return
        }

        if (telephone.isEmpty()) {
            edtTelephone.error = "Champ obligatoire"
            edtTelephone.requestFocus()
            return
        }

        if (!telephoneValide(telephone)) {

            edtTelephone.error =
                "Numéro invalide. Format : (509)3456-3456"

            edtTelephone.requestFocus()
            return
        }
        if (adresseEcole.isEmpty()) {

            edtadresseetablissement.error =
                "L'adresse de l'école est obligatoire"

            edtadresseetablissement.requestFocus()
            return
        }

        if (infoparentel.isEmpty()) {
            infoparent.error = "Champ obligatoire"
            infoparent.requestFocus()
            return
        }


        if (classe == "Sélectionner la classe") {
            Toast.makeText(requireContext(), "Veuillez sélectionner la classe", Toast.LENGTH_SHORT).show()
            spinnerClasse.requestFocus()
            return
        }

        if (username.isEmpty()) {
            edtUsername.error = "Champ obligatoire"
            edtUsername.requestFocus()
            return
        }

        // Same five-character minimum as the focus check in setupUsernameCheck.
        if (username.length < 5) {
            edtUsername.error = "Le nom d'utilisateur doit contenir au moins 5 caractères"
            edtUsername.requestFocus()
            return
        }
        if (password.isEmpty()) {
            edtPassword.error = "Champ obligatoire"
            edtPassword.requestFocus()
            return
        }
        // Passwords are trimmed before these checks, so surrounding spaces neither count towards
        // the six characters nor get sent.
        if (password.length < 6) {
            edtPassword.error = "Le mot de passe doit contenir au moins 6 caractères"
            edtPassword.requestFocus()
            return
        }

        if (confirmPassword.isEmpty()) {
            edtConfirmPassword.error = "Champ obligatoire"
            edtConfirmPassword.requestFocus()
            return
        }

        if (password != confirmPassword) {
            edtConfirmPassword.error = "Les mots de passe ne correspondent pas"
            edtConfirmPassword.requestFocus()
            return
        }


        // Copied into a local val so the coroutine keeps this URI even if photoUri changes or
        // clearForm resets it in the meantime.
        val uri = photoUri
        if (uri == null) {
            Toast.makeText(
                requireContext(),
                "La photo est obligatoire",
                Toast.LENGTH_LONG
            ).show()
            return
        }

        // The viewLifecycleOwner scope cancels the upload if the view is destroyed; the isAdded
        // checks cover the fragment being detached while the call was suspended.
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val file = uriToFile(uri)

                val requestFile = file.asRequestBody("image/*".toMediaTypeOrNull())

                val photoPart = MultipartBody.Part.createFormData(
                    "photo",
                    file.name,
                    requestFile
                )

                // Only the network call switches to Dispatchers.IO; the reply is handled back on
                // the main thread.
                val response = withContext(Dispatchers.IO) {
                    registerStudent(
                        page = this@Page2,
                        nom = nom,
                        prenom = prenom,
                        sexe = sexe,
                        dateNaissance = dateNaissance,
                        lieuNaissance = lieuNaissance,
                        departement = departement,
                        commune = commune,
                        adresse = adresse,
                        telephone = telephone,
                        ecole = nomEcole,
                        adresseecole = adresseEcole,
                        phoneecole = phoneEcole,
                        username = username,
                        password = password,
                        parent = infoparentel,
                        appareil = "Tablet",
                        photoPart = photoPart
                    )
                }

                // Le fragment a pu être détruit pendant l'appel réseau.
                if (!isAdded) return@launch

                // When response.message is null, the fixed success or failure text is shown
                // instead.
                if (response.ok) {
                    clearForm()
                    Toast.makeText(
                        requireContext(),
                        response.message ?: "Inscription réussie",
                        Toast.LENGTH_LONG
                    ).show()

                    // Both activity and the pager lookup can yield null, in which case the form is
                    // cleared but the page does not change.
                    activity
                        ?.findViewById<ViewPager2>(R.id.viewPager)
                        ?.setCurrentItem(0, true)
                } else {
                    Toast.makeText(
                        requireContext(),
                        response.message ?: "Échec de l'inscription",
                        Toast.LENGTH_LONG
                    ).show()
                }
            } catch (e: HttpException) {
                // This branch sits before the generic catch because HttpException is itself an
                // Exception. It shows the status code followed by the error body read as text.
                if (!isAdded) return@launch

                val errorMessage = e.response()
                    ?.errorBody()
                    ?.string()

                Toast.makeText(
                    requireContext(),
                    "HTTP ${e.code()} : $errorMessage",
                    Toast.LENGTH_LONG
                ).show()

            } catch (e: Exception) {
                if (!isAdded) return@launch

                // Catches everything else, including the uriToFile failure and network I/O errors.
                Toast.makeText(
                    requireContext(),
                    "Erreur : ${e.message}",
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    // Convertit une valeur de formulaire en `text/plain` pour les parties multipart.
    internal fun toPlainRequestBody(valeur: String): RequestBody {
        // "text/plain" is a well-formed media type, so toMediaTypeOrNull does not return null
        // here.
        return valeur.toRequestBody("text/plain".toMediaTypeOrNull())
    }

    /**
     * Resets what submitForm reads, so the next registration starts empty; it runs only after a
     * successful reply.
     */
    private fun clearForm() {

        edtNom.text?.clear()
        edtPrenom.text?.clear()
        edtDateNaissance.text?.clear()
        edtLieuNaissance.text?.clear()
        edtAdresse.text?.clear()
        edtTelephone.text?.clear()
        edtEcole.text?.clear()

        edtUsername.text?.clear()
        edtPassword.text?.clear()
        edtConfirmPassword.text?.clear()

        edtadresseetablissement.text?.clear()
        edtphoneetablisement.text?.clear()
        infoparent.text?.clear()

        // Position 0 holds the placeholder in each of these adapters, which the checks in
        // submitForm treat as no choice.
        spinnerSexe.setSelection(0)
        spinnerDepartement.setSelection(0)
        spinnerClasse.setSelection(0)


        edtUsername.setTextColor(Color.BLACK)
        // The placeholder drawable replaces the chosen photo, and photoUri is cleared so the next
        // submission requires a new photo.
        btnPhoto.setImageResource(R.drawable.coupon)
        photoUri = null
    }

    // ---------------------------------------------------------------------
    // Spinners dynamiques
    // ---------------------------------------------------------------------
    private fun setupSpinners() {

        // The first entry of each list is a placeholder that submitForm rejects by exact string
        // comparison.
        val listSexe =
            listOf(
                "Sélectionner le sexe",
                "Masculin",
                "Féminin"
            )

        val listClasse =
            listOf(
                "Sélectionner la classe",
                "7ème AF",
                "8ème AF",
                "9ème AF",
                "Secondaire I",
                "Secondaire II",
                "Secondaire III",
                "Secondaire IV"
            )

        // The keys are sorted by String comparison, so Artibonite comes first and Sud-Est last.
        // The placeholder is prepended after sorting so it stays at position 0.
        val listDepartement = listOf("Sélectionner le département") + mapDepartementCommune.keys.sorted()

        spinnerSexe.adapter =
            ArrayAdapter(
                requireContext(),
                android.R.layout.simple_spinner_dropdown_item,
                listSexe
            )

        spinnerDepartement.adapter =
            ArrayAdapter(
                requireContext(),
                android.R.layout.simple_spinner_dropdown_item,
                listDepartement
            )

        spinnerClasse.adapter =
            ArrayAdapter(
                requireContext(),
                android.R.layout.simple_spinner_dropdown_item,
                listClasse
            )

        // Remplit les communes selon le département choisi.
        spinnerDepartement.onItemSelectedListener =
            DepartementSpinnerListener(listDepartement, this)
    }



    /**
     * The picker opens both on a click and when the field gains focus.
     */
    private fun setupDatePicker() {

        edtDateNaissance.setOnClickListener { showDatePicker() }

        edtDateNaissance.setOnFocusChangeListener { _, hasFocus ->

            if (hasFocus) showDatePicker()
        }
    }

    private fun showDatePicker() {

        // The dialog opens on today's date.
        val c = Calendar.getInstance()

        val year = c.get(Calendar.YEAR)
        val month = c.get(Calendar.MONTH)
        val day = c.get(Calendar.DAY_OF_MONTH)

        // Months arrive zero-based, so m=2, d=5 becomes "-03-05" after the year; the stored text
        // always has the form yyyy-MM-dd.
        val datePicker =
            DatePickerDialog(
                requireContext(),
                { _, y, m, d ->

                    val date =
                        "$y-${"%02d".format(m + 1)}-${"%02d".format(d)}"

                    edtDateNaissance.setText(date)
                },
                year,
                month,
                day
            )

        datePicker.show()
    }

    // ---------------------------------------------------------------------
    // DIALOG TERMES
    // ---------------------------------------------------------------------
    private fun showTermsDialog() {

        val dialogView =
            layoutInflater.inflate(R.layout.dialog_coupon, null)

        val txtTerms = dialogView.findViewById<TextView>(R.id.txtTerms)
        val checkAccept = dialogView.findViewById<CheckBox>(R.id.checkAccept)
        val btnAccept = dialogView.findViewById<Button>(R.id.btnAccept)
        val btnCancel = dialogView.findViewById<Button>(R.id.btnCancel)

        // setCancelable(false) means a back press or an outside tap cannot close the dialog; only
        // the accept and cancel buttons do.
        val dialog =
            AlertDialog.Builder(requireContext())
                .setView(dialogView)
                .setCancelable(false)
                .create()

        // 1. Au départ, la checkbox est désactivée.
        // 2. Elle reste désactivée tant que le fichier n'a pas été chargé.
        // 3. La checkbox ne se coche pas automatiquement après le chargement.
        // 4. Le bouton Accepter ne devient actif qu'une fois la case cochée.
        checkAccept.isChecked = false
        checkAccept.isEnabled = false
        btnAccept.isEnabled = false

        // Les conditions sont chargées depuis le serveur.
        chargerTermesDepuisServeur(
            txtTerms = txtTerms,
            btnAccept = btnAccept,
            checkAccept = checkAccept
        )

        // Contrôle le bouton Accepter à chaque coche de la déclaration.
        checkAccept.setOnCheckedChangeListener { _, isChecked ->
            btnAccept.isEnabled =
                isChecked &&
                        checkAccept.isEnabled
        }

        // Accept
        btnAccept.setOnClickListener {
            // Also returns early if a click arrives while the box is unchecked, although the
            // button is disabled in that state.
            if (!checkAccept.isChecked) return@setOnClickListener
            // Acceptance enables the create-account button; the cancel button disables it again.
            btvalider.isEnabled = true
            Toast.makeText(requireContext(), "Conditions acceptées", Toast.LENGTH_SHORT).show()
            dialog.dismiss()
        }

        // Cancel
        btnCancel.setOnClickListener {
            btvalider.isEnabled = false
            checkAccept.isChecked = false
            Toast.makeText(requireContext(), "Vous devez accepter les conditions pour continuer", Toast.LENGTH_SHORT).show()
            dialog.dismiss()
        }

        dialog.show()
    }

    /**
     * Maps the class label shown in spinnerClasse to its code. Labels must match listClasse
     * exactly, including accents and spacing; for example, "Secondaire II" gives "CL011". Any
     * other value, including the placeholder, sets the code to "".
     */
    private fun GetClasseID(classe: String) {

        codeclasse = when (classe) {

            "7ème AF"      -> "CL007"
            "8ème AF"      -> "CL008"
            "9ème AF"      -> "CL009"

            "Secondaire I" -> "CL010"
            "Secondaire II"-> "CL011"
            "Secondaire III"   -> "CL012"
            "Secondaire IV"   -> "CL013"


            else -> ""
        }
    }

    private fun formaterTelephone(editText: EditText) {

        // Format attendu : (509)XXXX-XXXX
        editText.addTextChangedListener(PhoneFormatWatcher(editText))
    }

    /**
     * The pattern is anchored at both ends and expects "(509)", four digits, a hyphen and four
     * more digits, 14 characters in all, after trimming.
     */
    private fun telephoneValide(numero: String): Boolean {
        val regex = Regex(
            "^\\(509\\)\\d{4}-\\d{4}$"
        )

        return regex.matches(
            numero.trim()
        )
    }

}
