/*
 * Gson-mapped wallet response: balances arrive as strings, and the minimum as an integer.
 */
package com.syvodex.app

import com.google.gson.annotations.SerializedName

data class WalletData(
    @SerializedName("total_balance") val totalBalance: String? = null,
    val deposit: String? = null,
    val winnings: String? = null,
    @SerializedName("min_withdraw") val minWithdraw: Int? = null
)
