/*
 * Holds one competition question as decoded by Gson, with each JSON key mapped onto a property
 * through @SerializedName.
 */
package com.fenrolio.genieeleves

import com.google.gson.annotations.SerializedName

/**
 * imageUrl is the only nullable field; the empty-list default for choix applies to direct
 * constructor calls.
 */
data class QuestionConcours(

    @SerializedName("idquestion")
    val idQuestion: String,

    @SerializedName("numero_question")
    val numeroQuestion: Int,

    @SerializedName("type_reponse")
    val typeReponse: String,

    @SerializedName("texte_question")
    val texteQuestion: String,

    @SerializedName("image_url")
    val imageUrl: String?,

    @SerializedName("duree_secondes")
    val dureeSecondes: Int,

    @SerializedName("points")
    val points: Float,

    @SerializedName("choix")
    val choix: List<ChoixQuestion> = emptyList()
)
