/*
 * Gson maps the JSON keys ok, id_participation and message onto a success flag, an optional id and
 * an optional message.
 */
package com.fenrolio.genieeleves

import com.google.gson.annotations.SerializedName

data class StartParticipationResponse(
    @SerializedName("ok") val ok: Boolean,
    @SerializedName("id_participation") val idParticipation: Long?,
    @SerializedName("message") val message: String?
)
