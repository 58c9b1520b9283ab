/*
 * Holds a user's name and image value, both optional.
 */
package com.syvodex.app

data class HomeUser(
    val name: String? = null,
    val image: String? = null
)
