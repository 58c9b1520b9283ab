/*
 * Holds deposit figures as nullable strings, and Gson fills depositBalance from the JSON key
 * deposit_balance.
 */
package com.syvodex.app

import com.google.gson.annotations.SerializedName

data class DepositData(
    val amount: String? = null,
    val cashback: String? = null,
    val credited: String? = null,
    @SerializedName("deposit_balance") val depositBalance: String? = null
)
