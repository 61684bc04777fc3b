/*
 * Saves one local answer under idParticipation. A null answer text is sent as an empty string, and
 * tempsEcoule is sent as 1 or 0.
 */
package com.fenrolio.genieeleves

internal suspend fun enregistrerReponseResponse(
    service: ApiService,
    activity: ConcoursActivity,
    reponse: ConcoursActivity.ReponseLocale,
    choix: String
) =
    service.enregistrerReponseConcours(
        activity.idParticipation,
        reponse.idQuestion,
        reponse.reponseTexte.orEmpty(),
        reponse.tempsReponseMs,
        if (reponse.tempsEcoule) 1 else 0,
        choix
    )
