/*
 * Holds the server's receiving number for each method; either may be absent.
 */
package com.syvodex.app

data class PaymentNumbersData(
    val bkash: String? = null,
    val nagad: String? = null
)
