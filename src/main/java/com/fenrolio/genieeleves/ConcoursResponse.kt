/*
 * Pairs a success flag and optional message with Concours records.
 */
package com.fenrolio.genieeleves

/**
 * concours is an empty list, not null, when omitted.
 */
data class ConcoursResponse(
    val ok: Boolean,
    val message: String?,
    val concours: List<Concours> = emptyList()
)
