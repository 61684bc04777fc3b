package com.fenrolio.genieeleves

/**
 * All four are non-null Strings, and data class equality compares every one, password included.
 */
data class UserData(
    val username: String,
    val password: String,
    val salledeclasse: String,
    val appareil: String
)
