/*
 * Gson wrapper for the match list; matches is null when absent.
 */
package com.syvodex.app

data class MatchListData(val matches: List<MatchItem>? = null)
