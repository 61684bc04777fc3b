/*
 * Builds the state a contest test needs through the API, in one blocking call, and returns the
 * participation id. The steps run in order because each uses the one before. The pupil registers
 * with a photo made for the person, logs in with the same name and password, and has the token and
 * student saved in the session. Coupon CP1002 is then added to the account, C7-MATH registered,
 * and the pupil's participations read back.
 */
package com.fenrolio.genieeleves

import android.content.Context
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertTrue

/**
 * A pupil of 7ème AF signed up with the given face, logged in (the session saved as Page1 does),
 * with a coupon added and the running contest C7-MATH registered: what Page9 starts from.
 */
object Concurrent {

    fun inscrit(contexte: Context, personne: Visages.Personne): Long = runBlocking {
        val api = RetrofitClient.create(contexte)
        val texte = { valeur: String -> valeur.toRequestBody("text/plain".toMediaTypeOrNull()) }
        // The username comes from the person's name, so each person gets an account of their own:
        // ANNE gives eleveanne.
        val nom = "eleve${personne.name.lowercase()}"
        val photo = Visages.fichier("inscription-${personne.name}", personne)
        val inscription = api.register(
            texte(personne.name), texte("Élève"), texte("Féminin"), texte("2013-05-01"), texte("Jacmel"),
            texte("Sud-Est"), texte("Jacmel"), texte("4 rue Pétion"), texte("(509)3456-3456"),
            texte("Collège Saint-Jean"), texte("5 rue du Quai"), texte("(509)2222-1111"), texte("CL007"),
            texte(nom), texte("soleil2026"), texte("Rose"), texte("Tablet"),
            MultipartBody.Part.createFormData("photo", photo.name, photo.asRequestBody("image/*".toMediaTypeOrNull()))
        )
        assertTrue(inscription.message, inscription.ok)
        val connexion = api.login(UserData(nom, "soleil2026", "CL007", "Tablet"))
        val session = SessionManager(contexte)
        // Saved as Page1 does after its own login, so the app's session calls see this pupil.
        session.saveToken(connexion.accessToken!!)
        session.saveStudentInfo(connexion.student!!)
        val id = connexion.student!!.idcompte
        assertTrue(api.ajouterCouponCompte(CouponAddRequest("CP1002", "2026-11-02", id)).ok)
        assertTrue(api.addConcoursParticipation(AddParticipationRequest("C7-MATH", id, "CP1002")).ok)
        // Returns the id of the first participation listed for the account.
        api.getConcoursParticipationEleve(id).concours.first().id!!
    }
}
