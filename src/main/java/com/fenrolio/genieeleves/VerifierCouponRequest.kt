/*
 * Immutable pair of non-null strings, NumeroCoupon and DateImpression, whose property names keep
 * their capital letters.
 */
package com.fenrolio.genieeleves

data class VerifierCouponRequest(
    val NumeroCoupon: String,
    val DateImpression: String
)
