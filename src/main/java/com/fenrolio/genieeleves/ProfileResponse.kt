/*
 * Pairs a success flag with the returned Student record.
 */
package com.fenrolio.genieeleves

data class ProfileResponse(val ok: Boolean, val student: Student)
