package com.syvodex.app

import com.google.gson.annotations.SerializedName

/** Last dice roll summary. */
data class GameDice(
    val value: Int? = null,
    @SerializedName("turn_number") val turnNumber: Int = 0,
    val roller: String? = null
)
