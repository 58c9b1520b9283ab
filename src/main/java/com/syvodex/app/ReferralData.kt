/*
 * Holds referral figures Gson reads from JSON, mapping each snake_case key to a property through
 * SerializedName.
 */
package com.syvodex.app

import com.google.gson.annotations.SerializedName

/**
 * Absent keys leave text fields null and numbers zero, since every property has a default.
 */
data class ReferralData(
    @SerializedName("refer_code") val referCode: String? = null,
    @SerializedName("referral_count") val referralCount: Int = 0,
    @SerializedName("referral_balance") val referralBalance: String? = null,
    @SerializedName("per_friend_amount") val perFriendAmount: Int = 0,
    @SerializedName("friend_signup_amount") val friendSignupAmount: Int = 0,
    @SerializedName("referral_bonus_amount") val referralBonusAmount: Int = 0,
    @SerializedName("deposit_commission_percent") val depositCommissionPercent: Double = 0.0,
    @SerializedName("share_message") val shareMessage: String? = null,
)
