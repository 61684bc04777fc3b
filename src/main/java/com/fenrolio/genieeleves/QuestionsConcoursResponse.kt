package com.fenrolio.genieeleves

import com.google.gson.annotations.SerializedName

/**
 * Réponse contenant les questions d'un concours
 */
data class QuestionsConcoursResponse(

    @SerializedName("ok")
    val ok: Boolean,

    @SerializedName("idconcours")
    val idConcours: String?,

    @SerializedName("message")
    val message: String?,

    @SerializedName("questions")
    val questions: List<QuestionConcours> = emptyList()
)
