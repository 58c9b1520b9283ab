package com.syvodex.app

import com.google.gson.annotations.SerializedName

// ── Transactions ─────────────────────────────────────────────────────────────

data class TransactionItem(
    @SerializedName("id")        val id: String = "",
    @SerializedName("type")      val type: String = "",
    @SerializedName("title")     val title: String = "",
    @SerializedName("subtitle")  val subtitle: String = "",
    @SerializedName("amount")    val amount: String = "0.00",
    @SerializedName("direction") val direction: String = "in",
    @SerializedName("status")    val status: String = "",
    @SerializedName("date")      val date: String = ""
)
