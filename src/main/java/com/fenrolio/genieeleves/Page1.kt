/*
 * Runs the student login page: the student picks a class, enters a username and password, and the
 * credentials are sent to the backend. Picking a class turns the label into a class code, keeps it
 * in codeclasse and writes it to dataconexion.txt. The login button checks the fields, the class
 * code and connectivity, then calls the API on an IO coroutine and switches to the main thread to
 * handle the reply. On success the token and student go to SessionManager and the ViewPager2 moves
 * on. A "ui" SharedPreferences file decides whether a message panel is shown.
 */
package com.fenrolio.genieeleves

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.viewpager2.widget.ViewPager2

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import retrofit2.HttpException

class Page1 : Fragment() {

    private lateinit var spinnerClasse: Spinner
    private lateinit var tbannuler: Button
    private lateinit var tbvalider: Button
    lateinit var tuser: EditText
    lateinit var tpasseword: EditText
    /**
     * Holds the class code picked in the spinner. An empty string means no valid class, and
     * loginStudent refuses to send a request while it is empty.
     */
    var codeclasse: String = ""
    private var btmenu: Button? = null

    /**
     * Created in onCreateView before any click can happen, so loginStudent can use it once a login
     * succeeds.
     */
    private lateinit var sessionManager: SessionManager

    // fields header
    private lateinit var messageContainer: View
    private lateinit var messageText: TextView

    /**
     * The order matters: initialiserVues must bind the views before the configurer methods attach
     * adapters and listeners to them.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_page1, container, false)

        sessionManager = SessionManager(requireContext())

        initialiserVues(view)
        configurerSpinnerClasse()
        configurerBoutons()

        // header
        messageContainer = view.findViewById(R.id.messageContainer)
        messageText = view.findViewById(R.id.messageText)

        // Must run after messageContainer and messageText are bound just above, because it writes
        // to both.
        applyUiStateFromPrefs()

        return view
    }

    private fun initialiserVues(root: View) {
        spinnerClasse = root.findViewById(R.id.spinnerclasse)
        tbannuler = root.findViewById(R.id.btannuler)
        tbvalider = root.findViewById(R.id.btlogin)
        tuser = root.findViewById(R.id.user)
        tpasseword = root.findViewById(R.id.password)
    }

    /**
     * Index 0 is a placeholder label with no entry in getClasseID, so selecting it resets
     * codeclasse to an empty string.
     */
    private fun configurerSpinnerClasse() {
        val classes = listOf(
            "Sélectionner la classe",
            "7ème AF",
            "8ème AF",
            "9ème AF",
            "Secondaire I",
            "Secondaire II",
            "Secondaire III",
            "Secondaire IV"
        )

        val adapter = ArrayAdapter(
            requireContext(),
            android.R.layout.simple_spinner_item,
            classes
        )
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinnerClasse.adapter = adapter

        spinnerClasse.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>,
                view: View?,
                position: Int,
                id: Long
            ) {
                // The position indexes the same list the adapter shows. For example, position 5
                // gives "Secondaire II", which getClasseID turns into "CL011".
                val choix = classes[position]
                getClasseID(choix)
                // Sauvegarde du code de classe dans dataconexion.txt
                try {
                    // Overwrites the file with the current code on every selection. If the
                    // placeholder is chosen, the file is left empty. Any write error is ignored,
                    // so the code in memory still stays up to date.
                    val file = File(requireContext().filesDir, "dataconexion.txt")
                    file.writeText(codeclasse)
                } catch (_: Exception) {
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
                // Clears the code so a later login attempt is blocked until a class is chosen
                // again.
                codeclasse = ""
            }
        }
    }

    private fun configurerBoutons() {
        tbannuler.setOnClickListener {
            // Moves the host activity's pager to index 1. Nothing happens if the activity or pager
            // is absent.
            val viewPager = activity?.findViewById<ViewPager2>(R.id.viewPager)
            viewPager?.setCurrentItem(1, true)
        }

        tbvalider.setOnClickListener {
            loginStudent()
        }
    }

    /**
     * Connexion vers l'API backend.
     * Évite les crashs si le fragment est détaché pendant l'appel réseau.
     */
    private fun loginStudent() {

        // Trimming means input made only of spaces counts as empty and is rejected below.
        val username = tuser.text.toString().trim()
        val password = tpasseword.text.toString().trim()

        if (username.isEmpty()) {
            tuser.error = "Nom d'utilisateur obligatoire"
            tuser.requestFocus()
            return
        }

        if (password.isEmpty()) {
            tpasseword.error = "Mot de passe obligatoire"
            tpasseword.requestFocus()
            return
        }

        // Catches both a spinner that was never touched and the placeholder entry, since each
        // leaves codeclasse empty.
        if (codeclasse.isEmpty()) {
            Toast.makeText(
                requireContext(),
                "Veuillez sélectionner votre salle de classe",
                Toast.LENGTH_SHORT
            ).show()
            return
        }

        // Stops before any request when isOnlineCompat finds no usable network, so the button is
        // never disabled in that case.
        if (!isOnlineCompat(requireContext())) {
            Toast.makeText(
                requireContext(),
                "Aucune connexion Internet détectée",
                Toast.LENGTH_LONG
            ).show()
            return
        }

        // Disabling the button blocks a second submission. Every path below that still has the
        // fragment added turns it back on through restaurerBoutonConnexion.
        tbvalider.isEnabled = false
        tbvalider.text = "Connexion..."

        // Passes username, password, class code and the fixed device label "Tablet" in that order.
        val body = UserData(
            username,
            password,
            codeclasse,
            "Tablet"
        )

        val api = RetrofitClient.create(requireContext())

        // This scope is new and not tied to the fragment's lifecycle, so the request keeps running
        // if the view is destroyed. Each main-thread block therefore checks isAdded before
        // touching views or requireContext.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val response = api.login(body)

                withContext(Dispatchers.Main) {

                    // Once detached, requireContext would throw, so the reply is dropped and the
                    // button stays as it is.
                    if (!isAdded) return@withContext

                    restaurerBoutonConnexion()

                    // -----------------------------
                    // Sécurité : éviter NullPointerException
                    // -----------------------------
                    val token = response.accessToken
                    val student = response.student

                    // Success needs all three: the ok flag, a non-empty token and a student
                    // object. If any one is missing, the refusal branch runs.
                    if (response.ok && !token.isNullOrEmpty() && student != null) {

                        // -------------------------
                        // Sauvegarde SESSION
                        // -------------------------
                        sessionManager.saveToken(token)
                        sessionManager.saveStudentInfo(student)

                        // Message simple de connexion
                        Toast.makeText(
                            requireContext(),
                            response.message,
                            Toast.LENGTH_SHORT
                        ).show()

                        // Vider les champs
                        tuser.text?.clear()
                        tpasseword.text?.clear()

                        val viewPager = activity?.findViewById<ViewPager2>(R.id.viewPager)
                        // Jumps to pager index 10 with animation once the session is saved and the
                        // fields are cleared.
                        viewPager?.setCurrentItem(10, true)

                    } else {
                        // Shows the server message, or "Connexion refusée" when that message is
                        // blank.
                        Toast.makeText(
                            requireContext(),
                            response.message.ifBlank { "Connexion refusée" },
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }

            } catch (e: HttpException) {

                // The error body is read on the IO thread before switching to the main thread. A
                // failure while reading it gives null instead of escaping the catch block.
                val errorBody = try {
                    e.response()?.errorBody()?.string()
                } catch (_: Exception) {
                    null
                }

                withContext(Dispatchers.Main) {

                    if (!isAdded) return@withContext

                    restaurerBoutonConnexion()

                    // For a 401 with body "bad", the toast reads "HTTP 401 : bad". With no body it
                    // reads "Erreur serveur HTTP 401".
                    Toast.makeText(
                        requireContext(),
                        if (!errorBody.isNullOrBlank())
                            "HTTP ${e.code()} : $errorBody"
                        else
                            "Erreur serveur HTTP ${e.code()}",
                        Toast.LENGTH_LONG
                    ).show()
                }

            } catch (e: Exception) {

                // Handles every other failure, such as a timeout or a parse error. This works only
                // because the HttpException catch above comes first.
                withContext(Dispatchers.Main) {

                    if (!isAdded) return@withContext

                    restaurerBoutonConnexion()

                    Toast.makeText(
                        requireContext(),
                        "Erreur réseau : ${e.message ?: "Impossible de contacter le serveur"}",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }
    }

    private fun restaurerBoutonConnexion() {
        tbvalider.isEnabled = true
        tbvalider.text = "Se connecter"
    }

    /**
     * Labels must match the spinner list exactly. Any other string, the placeholder included,
     * yields an empty code.
     */
    fun getClasseID(param: String) {
        val classCode = when (param) {
            "7ème AF" -> "CL007"
            "8ème AF" -> "CL008"
            "9ème AF" -> "CL009"
            "Secondaire I" -> "CL010"
            "Secondaire II" -> "CL011"
            "Secondaire III" -> "CL012"
            "Secondaire IV" -> "CL013"
            else -> ""
        }
        codeclasse = classCode
    }

    // ----- gestion affichage login / message -----
    private fun prefs(): SharedPreferences =
        requireContext().getSharedPreferences("ui", Context.MODE_PRIVATE)

    /**
     * Both keys are read from the private "ui" preferences. If missing, they default to false and
     * "Bienvenue !".
     */
    private fun applyUiStateFromPrefs() {
        val hide = prefs().getBoolean("login_form_hidden", false)
        val message = prefs().getString("login_message", "Bienvenue !") ?: "Bienvenue !"

        // When hidden is set, this branch only fills and shows the message panel. The form views
        // keep whatever visibility the layout gave them.
        if (hide) {
            messageText.text = message
            messageContainer.visibility = View.VISIBLE
        } else {
            showLogin()
        }
    }

    /**
     * Hides the message panel and makes every form control visible.
     */
    private fun showLogin() {
        messageContainer.visibility = View.GONE
        tuser.visibility = View.VISIBLE
        tpasseword.visibility = View.VISIBLE
        spinnerClasse.visibility = View.VISIBLE
        tbvalider.visibility = View.VISIBLE
        tbannuler.visibility = View.VISIBLE
    }

    // -----------------------------
    // Le network actif est obtenu par réflexion ; en cas d'échec, on considère qu'il n'y a pas de connexion.
    // -----------------------------
    private fun isOnlineCompat(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        // getActiveNetwork is looked up by reflection. Any Throwable, such as a missing method,
        // gives null, and null counts as offline.
        val network: Network? = try {
            ConnectivityManager::class.java.getMethod("getActiveNetwork").invoke(cm) as? Network
        } catch (_: Throwable) {
            null
        }
        if (network == null) return false

        val caps = cm.getNetworkCapabilities(network) ?: return false
        // The network must offer INTERNET and also be validated or run over Wi‑Fi, cellular or
        // Ethernet. An unvalidated network over another transport, such as VPN only, is rejected.
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                (
                        caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) ||
                                caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                                caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                                caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                        )
    }

    override fun onDestroyView() {
        // Nettoyage du spinner
        if (::spinnerClasse.isInitialized) {
            spinnerClasse.onItemSelectedListener = null
        }
        super.onDestroyView()
    }
}
