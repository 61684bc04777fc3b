/*
 * Fetches the reference face stored for activity.idCompte from the API.
 */
package com.fenrolio.genieeleves

internal suspend fun chargerIdentiteReferenceConcoursResponse(
    service: ApiService,
    activity: ConcoursActivity
) =
    service.getStudentFace(activity.idCompte)
