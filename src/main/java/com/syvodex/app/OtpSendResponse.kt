package com.syvodex.app

import com.google.gson.annotations.SerializedName

/** Response of ApiService.sendOtp. */
data class OtpSendResponse(
    val success: Boolean = false,
    val message: String? = null,
    @SerializedName("expires_in") val expiresIn: Int = 600
)
