/*
 * Asks the API to finish the participation whose id the contest activity holds.
 */
package com.fenrolio.genieeleves

suspend fun fetchFinishParticipation(
    service: ApiService,
    activity: ConcoursActivity
): FinishParticipationResponse {
    return service.terminerParticipation(activity.idParticipation)
}
