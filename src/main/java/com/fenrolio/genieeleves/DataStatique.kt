/*
 * Holds three strings and four integers, all nullable, but an omitted argument defaults to an
 * empty string or zero, never null.
 */
package com.fenrolio.genieeleves

data class DataStatique(
    val codeclasse: String? = "",
    val tcodematiere: String? = "",
    val decriptionmatiere: String? = "",
    val Qtitequestion: Int? = 0,
    val tChapitre: Int? = 0,
    val nbcours: Int? = 0,
    val tqteexercice: Int? = 0
)
