package com.fenrolio.genieeleves

// === Ajout d’un coupon ====================================================

data class CouponAddRequest(
    val NumeroCoupon: String,
    val DateImpression: String,
    val CodeEleve: String?
)
