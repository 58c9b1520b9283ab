/*
 * Gson model of login and register replies, with the token under access_token.
 */
package com.syvodex.app

import com.google.gson.annotations.SerializedName

data class AuthResponse(
    val success: Boolean = false,
    val message: String? = null,
    @SerializedName("access_token")
    val accessToken: String? = null,
    val data: UserModel? = null
)
