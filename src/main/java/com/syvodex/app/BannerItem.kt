/*
 * Gson model of one banner, holding only its image URL.
 */
package com.syvodex.app

import com.google.gson.annotations.SerializedName

data class BannerItem(
    @SerializedName("image_url")
    val imageUrl: String? = null
)
