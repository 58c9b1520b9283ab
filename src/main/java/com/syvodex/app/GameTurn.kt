/*
 * Describes the current turn: player, phase, remaining seconds and an auto flag.
 */
package com.syvodex.app

import com.google.gson.annotations.SerializedName

data class GameTurn(
    val player: String? = null,
    val phase: String? = null,
    @SerializedName("seconds_left") val secondsLeft: Int = 0,
    val auto: Boolean = true
)
