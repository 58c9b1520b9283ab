/*
 * Add-cash screen data read by Gson; every field may be absent, so callers supply fallbacks.
 */
package com.syvodex.app

import com.google.gson.annotations.SerializedName

data class AddCashData(
    @SerializedName("total_balance") val totalBalance: String? = null,
    @SerializedName("min_deposit") val minDeposit: Int? = null,
    @SerializedName("cashback_offers") val cashbackOffers: List<CashbackOffer>? = null,
)
