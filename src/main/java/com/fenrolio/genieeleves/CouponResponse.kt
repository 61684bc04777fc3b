/*
 * Wraps a success flag, an optional message, and a Coupons list that defaults to empty rather than
 * null.
 */
package com.fenrolio.genieeleves

data class CouponResponse(
    val ok: Boolean,
    val message: String? = null,
    val coupons: List<Coupons> = emptyList()
)
