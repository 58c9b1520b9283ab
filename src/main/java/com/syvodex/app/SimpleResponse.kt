/*
 * Gson model of a reply that carries only a success flag and a message, as password reset gives.
 */
package com.syvodex.app

data class SimpleResponse(
    val success: Boolean = false,
    val message: String? = null
)
