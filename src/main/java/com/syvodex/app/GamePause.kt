package com.syvodex.app

import com.google.gson.annotations.SerializedName

/** Pause state with remaining seconds. */
data class GamePause(
    val active: Boolean = false,
    @SerializedName("seconds_left") val secondsLeft: Int = 0
)
