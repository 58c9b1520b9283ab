/*
 * Gson model of one match listing, with defaults for missing fields.
 */
package com.syvodex.app

import com.google.gson.annotations.SerializedName

data class MatchItem(
    val id: Int = 0,
    val prize: String = "",
    @SerializedName("entry_fee") val entryFee: Double = 0.0,
    val players: String = "",
    val tag: String? = null
)
