package com.syvodex.app

/** Header title / subtitle / image. */
data class GameInfo(
    val title: String? = null,
    val subtitle: String? = null,
    val image: String? = null
)
