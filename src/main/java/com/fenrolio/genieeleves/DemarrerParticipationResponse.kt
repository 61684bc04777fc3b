/*
 * Opens a participation for the activity's contest and account, sending a fixed 1 and
 * identityScore times 100; for example, 0.87 becomes 87.
 */
package com.fenrolio.genieeleves

internal suspend fun demarrerParticipationResponse(
    service: ApiService,
    activity: ConcoursActivity
) =
    service.demarrerParticipation(
        activity.idConcours,
        activity.idCompte,
        1,
        activity.identityScore * 100
    )
