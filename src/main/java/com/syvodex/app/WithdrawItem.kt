/*
 * Holds one withdrawal record with an optional id, amount and status.
 */
package com.syvodex.app

data class WithdrawItem(
    val id: Int? = null,
    val amount: Int? = null,
    val status: String? = null
)
