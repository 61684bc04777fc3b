/*
 * Holds a coupon-add result: success flag, message, and an amount that defaults to null.
 */
package com.fenrolio.genieeleves

data class CouponAddResponse(
    val ok: Boolean,
    val message: String,
    val montant: String? = null
)
