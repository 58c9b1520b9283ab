/*
 * Profile as parsed by Gson from the server. The three counters come from snake_case keys and read
 * as zero when missing.
 */
package com.syvodex.app

import com.google.gson.annotations.SerializedName

data class ProfileData(
    val name: String? = null,
    val number: String? = null,
    val image: String? = null,

    @SerializedName("battle_played")
    val battlePlayed: Int = 0,

    @SerializedName("game_level")
    val gameLevel: Int = 0,

    @SerializedName("lifetime_winning")
    val lifetimeWinning: Int = 0
)
