/*
 * Groups user, balance, game, Telegram, banner, notice and support-link data from one JSON object.
 */
package com.syvodex.app

import com.google.gson.annotations.SerializedName

/**
 * The balance stays a string rather than a number, and every field may be null.
 */
data class HomeData(
    val user: HomeUser? = null,
    @SerializedName("total_balance") val totalBalance: String? = null,
    val game: GameInfo? = null,
    val telegram: TelegramInfo? = null,
    val banners: List<BannerItem>? = null,
    val notices: List<NoticeItem>? = null,
    @SerializedName("support_url") val supportUrl: String? = null
)
