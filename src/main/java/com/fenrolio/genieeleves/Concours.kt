/*
 * Gson model of a contest record with uppercase JSON keys, where every value arrives as a string,
 * including the five separate prize fields and the date and times. Gson fills the fields by
 * reflection, so a missing SALLEDECLASSE can still come through as null despite its non-null type,
 * and the defaults on the last three fields apply only when the object is built in Kotlin.
 */
package com.fenrolio.genieeleves

import com.google.gson.annotations.SerializedName

data class Concours(
    @SerializedName("IDCONCOURS") val idconcours: String?,
    @SerializedName("MATIERES") val matiere: String?,
    @SerializedName("SALLEDECLASSE") val salledeclasse: String,
    @SerializedName("PRIME1") val prime1: String?,
    @SerializedName("PRIME2") val prime2: String?,
    @SerializedName("PRIME3") val prime3: String?,
    @SerializedName("PRIME4") val prime4: String?,
    @SerializedName("PRIME5") val prime5: String?,
    @SerializedName("DESCRIPTION") val description: String?,
    @SerializedName("ETAT") val etat: String?,
    @SerializedName("COVER") val cover: String?,
    @SerializedName("PRIXCOUPON") val prixcoupon: String?,
    @SerializedName("DATECONCOURS") val dateheure: String?,
    @SerializedName("HEUREDEBUT") val heureDebut: String? = null,
    @SerializedName("HEUREFIN") val heureFin: String? = null,
    @SerializedName("DURREE") val duree: String? = null
)
