/*
 * Holds registration input as non-null strings covering identity, birth, address, school, class,
 * login credentials, parent and device; every field must be supplied, since none has a default.
 */
package com.fenrolio.genieeleves

data class RegisterRequest(
    val nom: String,
    val prenom: String,
    val sexe: String,
    val dateNaissance: String,
    val lieuNaissance: String,
    val departement: String,
    val commune: String,
    val adresse: String,
    val telephone: String,
    val ecole: String,
    val adresseecole: String,
    val phoneecole: String,
    val classe: String,
    val nomutilisateur: String,
    val password: String,
    val parent: String,
    val appareil: String
)
