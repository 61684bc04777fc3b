/*
 * Immutable data class holding three non-null strings for a PIN login: pin, classe and appareil.
 */
package com.fenrolio.genieeleves

data class LoginPinRequest(
    val pin: String,
    val classe: String,
    val appareil: String
)
