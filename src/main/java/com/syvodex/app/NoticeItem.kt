/*
 * Data model of a notice with an id, title and message.
 */
package com.syvodex.app

data class NoticeItem(
    val id: Int = 0,
    val title: String? = null,
    val message: String? = null
)
