/*
 * Sends a student registration as a multipart request. Each text field is wrapped by
 * Page2.toPlainRequestBody and passed, together with the photo part, to the Retrofit client's
 * register call, whose response is returned.
 */
package com.fenrolio.genieeleves

import okhttp3.MultipartBody

internal suspend fun registerStudent(
    page: Page2,
    nom: String, prenom: String, sexe: String,
    dateNaissance: String, lieuNaissance: String, departement: String,
    commune: String, adresse: String, telephone: String,
    ecole: String, adresseecole: String, phoneecole: String,
    username: String, password: String, parent: String, appareil: String,
    photoPart: MultipartBody.Part
): RegisterResponse {
    val api = RetrofitClient.create(page.requireContext())
    // Arguments are positional, so their order must match register's parameter order. The class
    // code comes from the page rather than from a parameter, and sits between phoneecole and
    // username.
    return api.register(
        page.toPlainRequestBody(nom),
        page.toPlainRequestBody(prenom),
        page.toPlainRequestBody(sexe),
        page.toPlainRequestBody(dateNaissance),
        page.toPlainRequestBody(lieuNaissance),
        page.toPlainRequestBody(departement),
        page.toPlainRequestBody(commune),
        page.toPlainRequestBody(adresse),
        page.toPlainRequestBody(telephone),
        page.toPlainRequestBody(ecole),
        page.toPlainRequestBody(adresseecole),
        page.toPlainRequestBody(phoneecole),
        page.toPlainRequestBody(page.codeclasse),
        page.toPlainRequestBody(username),
        page.toPlainRequestBody(password),
        page.toPlainRequestBody(parent),
        page.toPlainRequestBody(appareil),
        photoPart
    )
}
