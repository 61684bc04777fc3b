/*
 * Pairs a success flag and optional message with ConcoursParticipation records.
 */
package com.fenrolio.genieeleves

/**
 * concours is an empty list, not null, when omitted.
 */
data class ConcoursParticipationResponse(
    val ok: Boolean,
    val message: String?,
    val concours: List<ConcoursParticipation> = emptyList()
)
