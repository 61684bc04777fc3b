/*
 * Pairs a coupon string with its dateprint string, and both are required, non-null values.
 */
package com.fenrolio.genieeleves

data class CouponRequest(
    val coupon: String,
    val dateprint: String
)
