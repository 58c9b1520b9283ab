/*
 * Stores the logged-in user's session in the private "user_session" SharedPreferences and checks
 * sign-up and login input. saveSession writes every field at once. The getters return an empty
 * string when nothing is stored, or null for the token. isLoggedIn requires both the flag and a
 * non-empty token, and logout clears every key.
 */
package com.syvodex.app

import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings

object Auth {

    fun isValidNumber(number: String): Boolean {
        // Accepts exactly eleven digits beginning with 01. A ten-digit number or one with a
        // country prefix fails.
        return Regex("^01\\d{9}$").matches(number)
    }

    fun isValidPassword(pass: String): Boolean {
        return pass.length >= 6
    }

    fun getDeviceId(ctx: Context): String {
        // Falls back to "unknown_device" when ANDROID_ID is null, so such devices would all report
        // the same id.
        return Settings.Secure.getString(
            ctx.contentResolver,
            Settings.Secure.ANDROID_ID
        ) ?: "unknown_device"
    }

    fun saveSession(
        context: Context,
        token: String,
        name: String,
        number: String,
        playerId: String
    ) {
        context.getSharedPreferences("user_session", Context.MODE_PRIVATE)
            .edit()
            .putBoolean("is_logged_in", true)
            .putString("token", token)
            .putString("name", name)
            .putString("number", number)
            .putString("player_id", playerId)
            .apply()
    }

    private const val SESSION = "user_session"

    private fun session(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(SESSION, Context.MODE_PRIVATE)

    fun getName(ctx: Context): String = session(ctx).getString("name", "") ?: ""

    fun saveName(ctx: Context, name: String) {
        session(ctx).edit().putString("name", name).apply()
    }

    fun getNumber(ctx: Context): String = session(ctx).getString("number", "") ?: ""

    fun getPlayerId(ctx: Context): String = session(ctx).getString("player_id", "") ?: ""

    fun getToken(ctx: Context): String? = session(ctx).getString("token", null)

    fun isLoggedIn(ctx: Context): Boolean {
        val prefs = session(ctx)
        // A set flag with a missing or empty token still counts as logged out.
        return prefs.getBoolean("is_logged_in", false) &&
                !prefs.getString("token", null).isNullOrEmpty()
    }

    fun logout(ctx: Context) {
        session(ctx).edit().clear().apply()
    }
}
