/*
 * Gson model of a matchmaking reply: queue id, status (waiting by default), game id and opponent.
 */
package com.syvodex.app

import com.google.gson.annotations.SerializedName

data class MatchmakingData(
    @SerializedName("queue_id") val queueId: Long = 0,
    val status: String = "waiting",
    @SerializedName("game_id") val gameId: String? = null,
    val opponent: OpponentInfo? = null
)
