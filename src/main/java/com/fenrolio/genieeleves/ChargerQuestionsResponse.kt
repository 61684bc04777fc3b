/*
 * Loads the questions of activity.idConcours from the API in one suspend call.
 */
package com.fenrolio.genieeleves

internal suspend fun chargerQuestionsResponse(
    service: ApiService,
    activity: ConcoursActivity
) =
    service.getQuestionsConcours(activity.idConcours)
