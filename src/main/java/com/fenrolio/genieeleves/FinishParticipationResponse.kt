/*
 * Holds the server's answer when a participation is finished, deserialized by Gson from snake_case
 * keys. Every field except ok is nullable, so a missing key leaves that field null.
 */
package com.fenrolio.genieeleves

import com.google.gson.annotations.SerializedName

data class FinishParticipationResponse(
    @SerializedName("ok") val ok: Boolean,
    @SerializedName("id_participation") val idParticipation: Long?,
    @SerializedName("nombre_reponses") val nombreReponses: Int?,
    @SerializedName("nombre_correctes") val nombreCorrectes: Int?,
    @SerializedName("score_total") val scoreTotal: Float?,
    @SerializedName("score_maximum") val scoreMaximum: Float?,
    @SerializedName("pourcentage") val pourcentage: Float?,
    @SerializedName("message") val message: String?
)
