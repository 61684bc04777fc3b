/*
 * Gson model of one choice, mapping the JSON keys id_choix, code and texte.
 */
package com.fenrolio.genieeleves

import com.google.gson.annotations.SerializedName

data class ChoixQuestion(
    @SerializedName("id_choix") val idChoix: Long,
    @SerializedName("code") val code: String,
    @SerializedName("texte") val texte: String
)
