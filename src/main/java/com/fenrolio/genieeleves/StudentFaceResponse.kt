/*
 * Reply with a success flag, optional photo URL and optional message.
 */
package com.fenrolio.genieeleves

data class StudentFaceResponse(
    val ok: Boolean,
    val photoUrl: String?,
    val message: String?
)
