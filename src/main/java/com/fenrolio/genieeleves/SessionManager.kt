/*
 * Stores the access token and the student's profile as strings in a private shared preferences
 * file named genie_eleve_session, and reads them back. Writes use apply, so they are saved
 * asynchronously. Each getter returns null for a key that was never saved or has been cleared.
 */
package com.fenrolio.genieeleves

import android.content.Context
import android.content.SharedPreferences

class SessionManager(context: Context) {

    private val prefs: SharedPreferences =
        context.getSharedPreferences("genie_eleve_session", Context.MODE_PRIVATE)

    fun saveToken(token: String) {
        prefs.edit().putString("access_token", token).apply()
    }

    fun getToken(): String? {
        return prefs.getString("access_token", null)
    }

    /**
     * Writes all twelve profile fields in one edit, so they are saved together; student_id holds
     * the value of idcompte.
     */
    fun saveStudentInfo(student: Student) {
        prefs.edit()
            .putString("student_id", student.idcompte)
            .putString("nom", student.nom)
            .putString("prenom", student.prenom)
            .putString("sexe", student.sexe)
            .putString("username",student.username)
            .putString("classe", student.classe)
            .putString("telephone", student.telephone)
            .putString("adresse", student.adresse)
            .putString("ecole", student.ecole)
            .putString("adresseecole", student.adresseecole)
            .putString("phoneecole", student.phoneecole)
            .putString("photo", student.photo)
            .apply()
    }

    fun getStudentId(): String? = prefs.getString("student_id", null)
    fun getNom(): String? = prefs.getString("nom", null)
    fun getPrenom(): String? = prefs.getString("prenom", null)
    fun getUsername(): String? = prefs.getString("username", null)
    fun getSexe(): String? = prefs.getString("sexe", null)
    fun getClasse(): String? = prefs.getString("classe", null)
    fun getAdresse(): String? = prefs.getString("adresse", null)
    fun getEcole(): String? = prefs.getString("ecole", null)
    fun getAdresseEcole(): String? = prefs.getString("adresseecole", null)
    fun getPhoneEcole(): String? = prefs.getString("phoneecole", null)
    fun gettelephone(): String? = prefs.getString("telephone", null)
    fun getPhoto(): String? = prefs.getString("photo", null)

    /**
     * Removes every key in the file, the token included, so getToken returns null afterwards.
     */
    fun clearSession() {
        prefs.edit().clear().apply()
    }
}
