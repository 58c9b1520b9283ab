/*
 * Gson model of the app-config reply. latestVersionCode falls back to 0 when missing, and the
 * update texts may be null.
 */
package com.syvodex.app

import com.google.gson.annotations.SerializedName

data class AppConfigData(
    @SerializedName("latest_version_code")
    val latestVersionCode: Long = 0,

    @SerializedName("update_url")
    val updateUrl: String? = null,

    @SerializedName("update_title")
    val updateTitle: String? = null,

    @SerializedName("update_message")
    val updateMessage: String? = null
)
