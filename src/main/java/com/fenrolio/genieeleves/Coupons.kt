/*
 * Groups four required strings for one coupon; even the amount and the print date are kept as
 * text.
 */
package com.fenrolio.genieeleves

data class Coupons (
    val numeroCoupon: String,
    val couponsemi: String,
    val montant: String,
    val dateImpression: String
    )
