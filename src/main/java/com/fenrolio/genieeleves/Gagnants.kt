/*
 * Gson data class for one winner entry. Each upper-case JSON key maps onto a nullable String
 * property, and a key missing from the payload leaves that property null.
 */
package com.fenrolio.genieeleves

import com.google.gson.annotations.SerializedName

/**
 * The place and prime values stay as raw strings, and nothing here parses them into numbers.
 */
data class Gagnants(
    @SerializedName("IDCONCOURS")
    val idConcours: String? = null,

    @SerializedName("LIBELLECONCOURS")
    val libelleConcours: String? = null,

    @SerializedName("NOMCOMPLETGAGNANT")
    val nomcomplet: String? = null,

    @SerializedName("PLACE")
    val place: String? = null,

    @SerializedName("PRIME")
    val prime: String? = null,

    @SerializedName("ECOLE")
    val ecole: String? = null,

    @SerializedName("DEPARTEMENT")
    val departement: String? = null,

    @SerializedName("COMMUNE")
    val commune: String? = null
)
