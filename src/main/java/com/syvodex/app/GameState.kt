/*
 * Carries one game snapshot decoded by Gson, nesting player, turn, dice, pause and result records.
 */
package com.syvodex.app

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so it can be built with no arguments; underscored JSON keys map
 * through SerializedName.
 */
data class GameState(
    @SerializedName("game_id") val gameId: String? = null,
    val status: String = "active",
    @SerializedName("entry_fee") val entryFee: Double = 0.0,
    @SerializedName("winning_amount") val winningAmount: Double = 0.0,
    val me: GamePlayer? = null,
    val opponent: GamePlayer? = null,
    val turn: GameTurn? = null,
    val dice: GameDice? = null,
    val movable: List<Int>? = null,
    val pause: GamePause? = null,
    val result: GameResult? = null
)
