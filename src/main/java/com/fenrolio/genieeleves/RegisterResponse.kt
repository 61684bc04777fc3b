/*
 * Reports the registration outcome and message; accessToken and student default to null when
 * omitted.
 */
package com.fenrolio.genieeleves

data class RegisterResponse(
    val ok: Boolean,
    val message: String,
    val accessToken: String? = null,
    val student: Student? = null
)
