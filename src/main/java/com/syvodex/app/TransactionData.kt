/*
 * Gson response wrapper whose transaction list may be null.
 */
package com.syvodex.app

import com.google.gson.annotations.SerializedName

data class TransactionData(
    @SerializedName("transactions") val transactions: List<TransactionItem>? = null
)
