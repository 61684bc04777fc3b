/*
 * Gson envelope for a schedule response. It holds a success flag, a message and the parsed
 * entries.
 */
package com.fenrolio.genieeleves

import com.google.gson.annotations.SerializedName

data class HoraireConcoursReponse(
    @SerializedName("ok")
    val ok: Boolean = false,

    @SerializedName("concours")
    val concours: List<HoraireConcours> = emptyList(),

    @SerializedName("message")
    val message: String? = null
)
