/*
 * Asks the API which questions idParticipation has already answered.
 */
package com.fenrolio.genieeleves

internal suspend fun chargerPositionRepriseResponse(
    service: ApiService,
    activity: ConcoursActivity
) =
    service.getQuestionsRepondues(activity.idParticipation)
