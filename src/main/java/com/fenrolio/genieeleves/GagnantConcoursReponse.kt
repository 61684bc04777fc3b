/*
 * Holds the contest winners answer: an ok flag, a list of Gagnants and an optional message.
 */
package com.fenrolio.genieeleves

import com.google.gson.annotations.SerializedName

data class GagnantConcoursReponse(
    val ok: Boolean,
    @SerializedName("gagnants")
    val gagnants: List<Gagnants> = emptyList(),
    val message: String? = null
)
