/*
 * Pairs an amount with a cashback value, both integers that default to zero.
 */
package com.syvodex.app

data class CashbackOffer(val amount: Int = 0, val cashback: Int = 0)
