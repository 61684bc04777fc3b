/*
 * Holds ok and available flags plus a non-null message string for a username check.
 */
package com.fenrolio.genieeleves

data class UsernameResponse(
    val ok: Boolean,
    val available: Boolean,
    val message: String
)
