/*
 * Carries one player's display name, image reference and list of token values.
 */
package com.syvodex.app

data class GamePlayer(
    val name: String? = null,
    val image: String? = null,
    val tokens: List<Int>? = null
)
