package com.syvodex.app

/** Match result. */
data class GameResult(
    val winner: String? = null,
    val reason: String? = null,
    val prize: Double = 0.0,
    val refunded: Boolean = false
)
