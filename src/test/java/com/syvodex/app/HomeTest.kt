/*
 * Checks the signed-in screens: home data and its cached copy, the tab bar's back stack, the
 * profile's counters and logout, and profile editing with a picked photo. Each test sets up users
 * and games in StandIn and acts through ScreenTest's helpers. Server results are awaited with
 * waitFor.
 */
package com.syvodex.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.StandIn
import java.io.File

class HomeTest : ScreenTest() {
    private val number = "01712345678"

    @Test
    fun homeShowsServerDataThenItsCacheOnNextStart() {
        signIn(deposit = 100.0, winnings = 25.5)
        StandIn.user(number)!!.name = "Karim"
        val home = open(MainActivity::class.java)
        waitFor { home.text(R.id.tvUserName) == "Karim" && home.text(R.id.tvNotice).contains("Cashback") }
        // The balance is the deposit plus the winnings: 100.0 + 25.5 shows as "125.50".
        assertEquals("125.50", home.text(R.id.tvBalance))
        assertTrue(home.text(R.id.tvNotice).startsWith(
            "Welcome: Play 1v1 Ludo and win real prizes     •     Cashback: Deposit 500 or more and get cashback     •     "))
        // The ticker starts at the bar's left edge, its repeated text covering the whole bar.
        val notice = home.findViewById<View>(R.id.tvNotice)
        // The ticker's width is set only after layout, so the test waits for it before checking
        // that the ticker covers the bar.
        waitFor { notice.layoutParams.width > 0 }
        assertTrue(notice.translationX <= 0f && notice.translationX + notice.layoutParams.width >= (notice.parent as View).width)

        // Next start: onCreate shows the cached copy before onResume asks the server.
        StandIn.user(number)!!.name = "Jamal"
        // Only onCreate runs here. The server now holds "Jamal", so seeing "Karim" proves the
        // values come from the cache.
        val again = Robolectric.buildActivity(MainActivity::class.java).create()
        assertEquals("Karim", again.get().text(R.id.tvUserName))
        assertEquals("125.50", again.get().text(R.id.tvBalance))
        again.start().resume().visible()
        waitFor { again.get().text(R.id.tvUserName) == "Jamal" }
    }

    @Test
    fun tabsOpenTheirScreensAndOnlyHomeStaysBeneath() {
        signIn()
        val home = open(MainActivity::class.java)
        // Tapping the current tab starts nothing.
        home.click(R.id.navHome)
        assertNull(shadowOf(app).peekNextStartedActivity())
        home.click(R.id.navCash)
        val cash = next()
        assertTrue(cash is AddCashActivity)
        assertFalse(home.isFinishing)
        cash.click(R.id.navReferral)
        val referral = next()
        assertTrue(referral is ReferralActivity)
        // Moving between tab screens finishes the one left, while home stays beneath.
        assertTrue(cash.isFinishing)
        referral.click(R.id.navWallet)
        val wallet = next()
        assertTrue(wallet is WalletActivity)
        assertTrue(referral.isFinishing)
        // Going back home finishes the wallet screen without starting a new activity, since home
        // is still there.
        wallet.click(R.id.navHome)
        assertTrue(wallet.isFinishing)
        assertNull(shadowOf(app).peekNextStartedActivity())
        assertFalse(home.isFinishing)
    }

    @Test
    fun profileShowsCountersAndLogoutEndsTheSession() {
        signIn(deposit = 50.0)
        // Five matches of the 10-taka table (prize 18) played and won.
        val api = ApiClient.instance
        // The matches are created straight through the API with the user's bearer token, then
        // marked finished and won in StandIn.
        val b = app.bearer()
        repeat(5) {
            api.joinMatch(b, 1).execute()
            val id = api.matchStatus(b).execute().body()!!.data!!.gameId!!
            api.startMatch(b, id).execute()
            StandIn.game(id)!!.apply { status = "finished"; winner = "me" }
        }
        open(MainActivity::class.java).click(R.id.profileArea)
        val profile = next()
        waitFor { profile.text(R.id.tvBattlePlayed) == "5" }
        assertEquals("2", profile.text(R.id.tvGameLevel))
        // Five wins of the 18 prize give 5 × 18 = 90 lifetime winnings, and the profile shows
        // level "2".
        assertEquals("90", profile.text(R.id.tvLifetimeWinning))

        val token = Auth.getToken(app)
        profile.click(R.id.btnLogout)
        assertTrue(next() is LoginActivity)
        assertFalse(Auth.isLoggedIn(app))
        // The old token is refused with 401 after logout, so logging out also ends the session on
        // the server.
        assertEquals(401, api.home("Bearer $token").execute().code())
    }

    @Test
    fun editProfileRefusesBadNamesSavesNameAndUploadsPickedPhoto() {
        signIn()
        StandIn.user(number)!!.name = "Rahima"
        open(ProfileActivity::class.java).click(R.id.btnEditPhoto)
        val edit = next()
        val name = edit.findViewById<EditText>(R.id.etEditName)
        waitFor { name.text.toString() == "Rahima" }

        // A one-letter name and a ten-letter name are both refused. The save button stays enabled,
        // which shows no request was sent.
        for (bad in listOf("A", "Abcdefghij")) {
            name.error = null
            edit.type(R.id.etEditName, bad)
            edit.click(R.id.btnSave)
            assertNotNull(bad, name.error)
            assertTrue(edit.findViewById<android.view.View>(R.id.btnSave).isEnabled)
        }

        edit.click(R.id.btnPickPhoto)
        val pick = shadowOf(edit).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        val file = File(app.cacheDir, "picked.png")
        file.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The pick result is fed back as the URI of an 8x8 PNG written to the cache directory.
        shadowOf(edit).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))

        edit.type(R.id.etEditName, "Karim")
        edit.click(R.id.btnSave)
        // Saving finishes the edit screen. The server then holds the new name and an image, and a
        // fresh profile screen shows the new name.
        waitFor { edit.isFinishing }
        assertEquals("Karim", StandIn.user(number)!!.name)
        assertNotNull(StandIn.user(number)!!.image)
        val profile = open(ProfileActivity::class.java)
        assertEquals("Karim", profile.text(R.id.tvProfileName))
    }
}
