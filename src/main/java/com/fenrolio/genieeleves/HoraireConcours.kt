/*
 * Gson data class for one schedule entry. Every JSON key maps onto a nullable String, and a key
 * missing from the payload defaults to null.
 */
package com.fenrolio.genieeleves

import com.google.gson.annotations.SerializedName

/**
 * The date, start, end and duration fields stay unparsed strings, so any time arithmetic or format
 * checking happens in code that reads them.
 */
data class HoraireConcours(
    @SerializedName("IDCONCOURS")
    val idConcours: String? = null,

    @SerializedName("MATIERES")
    val matieres: String? = null,

    @SerializedName("SALLEDECLASSE")
    val salleDeClasse: String? = null,

    @SerializedName("DATECONCOURS")
    val dateConcours: String? = null,

    @SerializedName("HEUREDEBUT")
    val heureDebut: String? = null,

    @SerializedName("HEUREFIN")
    val heureFin: String? = null,

    @SerializedName("DURREE")
    val duree: String? = null,

    @SerializedName("ETAT")
    val etat: String? = null
)
