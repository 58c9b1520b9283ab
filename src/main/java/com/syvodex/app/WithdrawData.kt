/*
 * Payload of a withdrawal response, wrapping an optional WithdrawItem.
 */
package com.syvodex.app

data class WithdrawData(
    val withdrawal: WithdrawItem? = null
)
