/*
 * Gson model of a reply carrying a success flag, message and reset token.
 */
package com.syvodex.app

import com.google.gson.annotations.SerializedName

data class ResetTokenResponse(
    val success: Boolean = false,
    val message: String? = null,
    @SerializedName("reset_token") val resetToken: String? = null,
)
