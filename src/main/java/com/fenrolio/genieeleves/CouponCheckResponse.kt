/*
 * Holds a coupon check result, where the amount is required but deja_lie stays null unless given.
 */
package com.fenrolio.genieeleves

data class CouponCheckResponse(
    val montant: String,
    val ok: Boolean,              // true / false
    val message: String,
    val deja_lie: Boolean? = null // Optionnel
)
