package com.syvodex.app

import com.google.gson.annotations.SerializedName

// ── User model ───────────────────────────────────────────────────────────────

data class UserModel(
    val id:            Int    = 0,
    @SerializedName("player_id")
    val playerId:      Long   = 0L,
    val name:          String = "",
    val number:        String = "",
    @SerializedName("promo_code")    val promoCode: String? = null,
    @SerializedName("referral_code") val referralCode: String? = null,
    @SerializedName("device_id")     val deviceId: String? = null,
    @SerializedName("created_at")    val createdAt: String? = null,
    @SerializedName("updated_at")    val updatedAt: String? = null
)
