/*
 * Reply body carrying a single flag saying whether the checked username is free.
 */
package com.fenrolio.genieeleves

data class CheckUsernameResponse(val available: Boolean)
