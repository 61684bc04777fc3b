/*
 * Holds a face check result; ok and match are always set, while score and message may be null.
 */
package com.fenrolio.genieeleves

data class VerifyFaceResponse(
    val ok: Boolean,
    val match: Boolean,
    val score: Double?,
    val message: String?
)
