/*
 * Wraps a single non-null nomutilisateur string, compared by value as a data class.
 */
package com.fenrolio.genieeleves

data class UsernameRequest(val nomutilisateur: String)
