/*
 * A success flag plus an optional message that defaults to null.
 */
package com.fenrolio.genieeleves

data class SimpleResponse(
    val ok: Boolean,

    val message: String? = null
)
