/*
 * Holds one student record as twenty-six non-null strings, with value equality over every field.
 */
package com.fenrolio.genieeleves

/**
 * Dates and flags stay raw strings here, and generated componentN order follows declaration order,
 * so reordering parameters changes destructuring.
 */
data class Student(
    val idcompte: String,
    val nom: String,         // name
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
    val phoneparent: String,
    val phonecontact: String,
    val etat: String,
    val parent: String,
    val contact: String,
    val liencontact: String,
    val appareil: String,
    val termeaccepte: String,
    val classe: String,      // class
    val username: String,
    val password: String,
    val dateenregistrement: String,
    val photo: String
)
