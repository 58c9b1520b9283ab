/*
 * Checks where a launch leads with and without a stored session, the update prompt for a newer
 * server version, and that every R reference in the app's sources resolves to the resource of that
 * name.
 */
package com.syvodex.app

import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import stubs.Screens
import stubs.StandIn
import java.io.File

class StartTest : ScreenTest() {

    @Test
    fun loggedOutStartReachesLogin() {
        assertTrue(Screens.follow(Screens.launch()) is LoginActivity)
    }

    @Test
    fun storedSessionStartReachesMain() {
        signIn()
        assertTrue(Screens.follow(Screens.launch()) is MainActivity)
    }

    @Test
    fun newerServerVersionAsksToUpdateAndCloseGoesOn() {
        // Above the app's own versionCode of 1, so the splash shows the prompt.
        StandIn.operator.latestVersionCode = 2
        val splash = Screens.launch()
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(StandIn.operator.updateTitle, dialog.findViewById<TextView>(R.id.tvUpdateTitle)!!.text.toString())
        dialog.findViewById<TextView>(R.id.btnUpdateClose)!!.performClick()
        assertTrue(splash.isFinishing)
        assertTrue(next() is LoginActivity)
    }

    /** Every resource the code names through R has the id that R.java gives it in the compiled table. */
    @Test
    fun rFieldsNameTheirResources() {
        // The lookbehind skips qualified uses such as android.R.id.x, so only the app's own R is
        // collected, as (type, name) pairs.
        val used = File("src/main/java").walk().filter { it.extension == "kt" }
            .flatMap { Regex("""(?<![\w.])R\.(\w+)\.(\w+)""").findAll(it.readText()).map { m -> m.groupValues[1] to m.groupValues[2] } }
            .toSet()
        assertTrue(used.size > 100)
        for ((type, name) in used) {
            val field = Class.forName("com.syvodex.app.R\$$type").getField(name).getInt(null)
            // getResourceName gives package:type/name, so a field pointing at another resource
            // fails here.
            assertEquals("$type/$name", "${app.packageName}:$type/$name", app.resources.getResourceName(field))
        }
    }
}
