package com.fenrolio.genieeleves

/**
 * Réponse listant les questions déjà répondues d'une participation à un concours.
 */
data class QuestionsReponduesResponse(
    val ok: Boolean,
    val message: String? = null,
    val idParticipation: Long? = null,
    val idConcours: String? = null,
    val statut: String? = null,
    val nombreRepondues: Int = 0,
    val questionsRepondues: List<String> = emptyList()
)
