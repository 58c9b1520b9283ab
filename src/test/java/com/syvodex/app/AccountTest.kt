/*
 * Drives the account screens end to end: login, registration with a sent code, password reset, the
 * support button, an expired session and ApiClient.errorMessage. Each test seeds or reads users
 * and sent codes in StandIn, acts on real activities and dialogs through the helpers of
 * ScreenTest, then checks errors, toasts, started intents and the session Auth has stored. Replies
 * arrive asynchronously, so the tests wait for them with waitFor instead of assuming they have
 * come.
 */
package com.syvodex.app

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.widget.CheckBox
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import retrofit2.Response
import stubs.StandIn
import java.time.Duration

class AccountTest : ScreenTest() {
    /**
     * This number is 11 digits starting with 01, the shape the screens accept; the ten-digit
     * variant typed later drops its last digit.
     */
    private val number = "01712345678"

    /**
     * Returns null when the layout shows no error, which the tests use to tell a passed check from
     * a failed one.
     */
    private fun Activity.error(id: Int) = findViewById<TextInputLayout>(id).error?.toString()
    private fun Dialog.type(id: Int, s: String) = findViewById<TextView>(id).setText(s)
    /**
     * nextStartedActivity removes the intent it returns, so each call sees a later start, or null
     * when nothing else was started.
     */
    private fun started(): Intent? = shadowOf(app).nextStartedActivity

    private fun logIn(password: String): Activity = open(LoginActivity::class.java).apply {
        type(R.id.etNumber, number); type(R.id.etPassword, password); click(R.id.btnLogin)
    }

    @Test
    fun loginOpensMainWithTheServersName() {
        StandIn.createUser("Karim", number, "secret1", deposit = 50.0)
        logIn("secret1")
        val main = next()
        assertTrue(main is MainActivity)
        assertTrue(Auth.isLoggedIn(app))
        assertEquals("Karim", main.text(R.id.tvUserName))
        // The balance is awaited because it may be filled in after the screen is first shown. It
        // is formatted with two decimals, so a deposit of 50.0 reads "50.00".
        waitFor { main.text(R.id.tvBalance) == "50.00" }
    }

    @Test
    fun loginRefusesBadInputAndShowsTheServersMessage() {
        StandIn.createUser("Karim", number, "secret1")
        val login = open(LoginActivity::class.java)
        login.type(R.id.etNumber, "0171234567")
        login.type(R.id.etPassword, "secret1")
        login.click(R.id.btnLogin)
        assertTrue(login.error(R.id.layoutNumber) != null)
        assertTrue(login.findViewById<TextView>(R.id.btnLogin).isEnabled) // no request sent
        login.type(R.id.etNumber, number)
        // This password has five characters, so the check fails on the password while the number
        // now passes.
        login.type(R.id.etPassword, "12345")
        login.click(R.id.btnLogin)
        assertNull(login.error(R.id.layoutNumber))
        assertTrue(login.error(R.id.layoutPassword) != null)
        login.type(R.id.etPassword, "wrong12")
        login.click(R.id.btnLogin)
        // The server's refusal is shown both as the password field's error and as a toast; no
        // screen is started and no session is stored.
        waitFor { login.error(R.id.layoutPassword) == "Invalid number or password." }
        assertEquals("Invalid number or password.", toast())
        assertNull(started())
        assertFalse(Auth.isLoggedIn(app))
    }

    @Test
    fun signUpWithTheSentCodeOpensMain() {
        open(LoginActivity::class.java).click(R.id.tvRegister)
        val reg = next()
        reg.type(R.id.etName, "Rahim")
        reg.type(R.id.etNumber, number)
        reg.type(R.id.etPassword, "secret1")
        reg.findViewById<CheckBox>(R.id.cbAge).isChecked = true
        reg.click(R.id.btnRegister)
        val otp = next()
        assertTrue(otp is OtpActivity)
        assertTrue(otp.text(R.id.tvSentTo).contains(number))
        val resend = otp.findViewById<TextView>(R.id.tvResendOtp)
        assertFalse(resend.isEnabled)
        // The resend link starts disabled and must be enabled once 61 seconds of main-looper time
        // have passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        assertTrue(resend.isEnabled)

        val code = StandIn.sentOtps[number]!!
        // The wrong code is chosen to differ from the sent one whatever that is: "0000", or "1111"
        // when the sent code is "0000".
        val wrong = if (code == "0000") "1111" else "0000"
        otp.type(R.id.etOtp, wrong)
        assertEquals(wrong.take(1), otp.text(R.id.tvBox1))
        otp.click(R.id.btnVerifyOtp)
        waitFor { otp.text(R.id.tvOtpError) == "Invalid OTP code." }
        // A rejected code creates no user; the account exists only after a correct code.
        assertNull(StandIn.user(number))

        otp.type(R.id.etOtp, code)
        otp.click(R.id.btnVerifyOtp)
        assertTrue(next() is MainActivity)
        assertEquals("Rahim", StandIn.user(number)!!.name)
        assertTrue(Auth.isLoggedIn(app))
        assertEquals(number, Auth.getNumber(app))
    }

    @Test
    fun registerChecksStopAtTheFirstFailure() {
        val reg = open(RegisterActivity::class.java)
        val fields = listOf(R.id.layoutName, R.id.layoutNumber, R.id.layoutPassword)
        // failsAt clicks Register and asserts that exactly the named field shows an error, or that
        // none does when null. It also asserts that no screen was started.
        fun failsAt(field: Int?) {
            reg.click(R.id.btnRegister)
            for (f in fields) assertEquals(f == field, reg.error(f) != null)
            assertNull(started())
        }
        reg.type(R.id.etName, "A")
        reg.type(R.id.etNumber, "123")
        reg.type(R.id.etPassword, "1")
        failsAt(R.id.layoutName)
        // The name check rejects "A" but accepts " Al ", so the next failure is the number.
        reg.type(R.id.etName, " Al ")
        failsAt(R.id.layoutNumber)
        reg.type(R.id.etNumber, number)
        failsAt(R.id.layoutPassword)
        // A nine-character password is refused, while eight characters pass.
        reg.type(R.id.etPassword, "123456789")
        failsAt(R.id.layoutPassword)
        reg.type(R.id.etPassword, "12345678")
        failsAt(null)
        // With every field valid, the unchecked age box alone stops registration with this toast,
        // and no code is requested.
        assertEquals("Please confirm you are 18 or older", toast())
        assertTrue(StandIn.sentOtps.isEmpty())
    }

    @Test
    fun forgotPasswordResetsAndTheNewOneLogsIn() {
        StandIn.createUser("Karim", number, "secret1")
        open(LoginActivity::class.java).click(R.id.tvForgotPassword)
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog is PasswordResetDialog && dialog.isShowing)
        dialog.type(R.id.etResetNumber, number)
        dialog.findViewById<TextView>(R.id.btnSendResetOtp).performClick()
        // The code request is asynchronous, so the test waits until StandIn has recorded a code
        // for the number.
        waitFor { StandIn.sentOtps[number] != null }
        dialog.type(R.id.etOtp, StandIn.sentOtps[number]!!)
        dialog.type(R.id.etNewPassword, "newpass")
        // The confirmation differs in its last letter, so the update stops at the match check
        // before any request.
        dialog.type(R.id.etConfirmPassword, "newpasz")
        dialog.findViewById<TextView>(R.id.btnUpdatePassword).performClick()
        val confirm = dialog.findViewById<TextInputLayout>(R.id.layoutConfirmPassword)
        assertEquals("Passwords do not match", confirm.error)
        dialog.type(R.id.etConfirmPassword, "newpass")
        dialog.findViewById<TextView>(R.id.btnUpdatePassword).performClick()
        assertNull(confirm.error)
        // The error is gone after the second attempt, and the dialog closes once the reset
        // finishes. Logging in with the new password then proves the change reached the server.
        waitFor { !dialog.isShowing }
        logIn("newpass")
        assertTrue(next() is MainActivity)
    }

    @Test
    fun supportButtonOpensTheServersLinkOrSaysNoneIsSet() {
        val login = open(LoginActivity::class.java)
        var intent: Intent? = null
        // The click is repeated until an intent starts, since early clicks may find no link loaded
        // yet.
        waitFor { login.click(R.id.fabChat); intent = started(); intent != null }
        assertEquals(Intent.ACTION_VIEW, intent!!.action)
        assertEquals(StandIn.operator.supportUrl, intent!!.dataString)

        signIn()
        for (url in listOf(StandIn.operator.supportUrl, null)) {
            StandIn.operator.supportUrl = url
            // A distinct name per round lets the test wait for that round's home data before
            // clicking, once with the operator's link and once with none.
            StandIn.user(number)!!.name = "Home$url"
            val main = open(MainActivity::class.java)
            waitFor { main.text(R.id.tvUserName) == "Home$url" }
            main.click(R.id.fabChat)
            if (url != null) assertEquals(url, started()!!.dataString)
        }
        // With no link set, nothing is started and the fixed message checked below is shown as a
        // toast.
        assertNull(started())
        assertEquals("সাপোর্ট লিংক এখনো সেট হয়নি", toast())

        shadowOf(app).checkActivities(true) // no installed app handles the link
        login.click(R.id.fabChat)
        assertEquals("লিংকটি খোলা যায়নি", toast())
    }

    @Test
    fun staleTokenOnAProtectedScreenEndsTheSession() {
        // A session is stored directly with a token the server does not know, so the first
        // protected call is refused.
        Auth.saveSession(app, "stale-token", "Rahim", number, "1")
        open(MainActivity::class.java)
        assertTrue(next() is LoginActivity)
        assertFalse(Auth.isLoggedIn(app))
    }

    @Test
    fun errorMessageTakesFieldErrorThenMessageThenHttpCode() {
        // msg builds a Retrofit error response from a status code and body, then returns the text
        // errorMessage derives from it.
        fun msg(code: Int, body: String) =
            ApiClient.errorMessage(Response.error<Any>(code, body.toResponseBody("application/json".toMediaType())))
        // The first entry of the first error list wins over the message. An empty list falls back
        // to the message, and a non-JSON body falls back to a text that carries the status code.
        assertEquals("Too small", msg(422, """{"message":"m","errors":{"amount":["Too small","x"],"b":["y"]}}"""))
        assertEquals("m", msg(422, """{"message":"m","errors":{"amount":[]}}"""))
        assertEquals("সার্ভার এরর (502)", msg(502, "<html>Bad gateway</html>"))
    }
}
