/*
 * Gson model of the Telegram entry in the home data; the link may be missing.
 */
package com.syvodex.app

data class TelegramInfo(
    val url: String? = null
)
