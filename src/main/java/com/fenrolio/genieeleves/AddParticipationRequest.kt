/*
 * Request body for adding a contest participation with a coupon.
 */
package com.fenrolio.genieeleves

data class AddParticipationRequest(
    val contestId: String?,
    val studentId: String?,
    val couponCode: String
)
