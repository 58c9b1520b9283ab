/*
 * Gson model of the support-link reply; the link may be missing.
 */
package com.syvodex.app

import com.google.gson.annotations.SerializedName

data class SupportLinkResponse(
    val success: Boolean = false,
    @SerializedName("support_url") val supportUrl: String? = null
)
