/*
 * Base of the screen tests: each runs under Robolectric against the stand-in server, reset before
 * every test, and drives the app's screens as a person does (fields typed, views clicked).
 */
package com.syvodex.app

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast
import stubs.Screens
import stubs.StandIn

@RunWith(RobolectricTestRunner::class)
abstract class ScreenTest {
    protected val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun resetServer() {
        StandIn.start()
        StandIn.reset()
    }

    /** A user on the stand-in whose session is stored, as after a login. */
    protected fun signIn(number: String = "01712345678", name: String = "Rahim", deposit: Double = 0.0, winnings: Double = 0.0) {
        StandIn.createUser(name, number, "secret1", deposit, winnings)
        Auth.saveSession(app, StandIn.tokenFor(number), name, number, "1")
    }

    @Suppress("UNCHECKED_CAST")
    protected fun <T : Activity> open(cls: Class<T>, intent: Intent = Intent(app, cls)): T = Screens.start(intent) as T

    /** The next screen the app opened, started. */
    protected fun next(): Activity = Screens.next() ?: throw AssertionError("no screen opened")

    protected fun waitFor(done: () -> Boolean) = check(Screens.waitFor(done = done)) { "timed out" }

    protected fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    protected fun Activity.type(id: Int, s: String) = findViewById<TextView>(id).setText(s)
    protected fun Activity.click(id: Int) = check(findViewById<View>(id).performClick())
    protected fun toast(): String? = ShadowToast.getTextOfLatestToast()
}
