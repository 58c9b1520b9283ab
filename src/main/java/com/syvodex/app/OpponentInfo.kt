/*
 * Data model of an opponent with a name and image text.
 */
package com.syvodex.app

data class OpponentInfo(
    val name: String? = null,
    val image: String? = null
)
