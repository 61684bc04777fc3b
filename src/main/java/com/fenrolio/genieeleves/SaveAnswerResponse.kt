/*
 * Gson maps the ok, id_participation_reponse and message keys here; the id and the message may be
 * null.
 */
package com.fenrolio.genieeleves

import com.google.gson.annotations.SerializedName

data class SaveAnswerResponse(
    @SerializedName("ok")
    val ok: Boolean,

    @SerializedName("id_participation_reponse")
    val idParticipationReponse: Long?,

    @SerializedName("message")
    val message: String?
)
