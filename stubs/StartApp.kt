/*
 * The README's start command runs this under Robolectric, which stands for the phone: it starts the
 * stand-in server (StandIn.kt), whose address the app's ApiClient then uses, starts the launcher
 * activity that the manifest names, follows each screen the app opens until one stays, and prints
 * that screen: its activity and visible texts. Screens holds the steps, which tests use as well.
 */
package stubs

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        StandIn.start()
        val screen = Screens.follow(Screens.launch())
        println(Screens.describe(screen))
        StandIn.shutdown()
    }
}

object Screens {
    /** Runs the main looper until [done] holds or [timeoutMs] pass; the server answers on its own threads. */
    fun waitFor(timeoutMs: Long = 5000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            if (System.currentTimeMillis() > end) return false
            Thread.sleep(10)
        }
    }

    /** Starts the launcher activity that the manifest names. */
    fun launch(): Activity {
        val app = RuntimeEnvironment.getApplication()
        return start(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
    }

    @Suppress("UNCHECKED_CAST")
    fun start(intent: Intent): Activity =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()

    /** The next activity the app started within [timeoutMs], started in turn; null if none. */
    fun next(timeoutMs: Long = 5000): Activity? {
        var intent: Intent? = null
        waitFor(timeoutMs) { intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity; intent != null }
        return intent?.let { start(it) }
    }

    /** Follows the screens that [from] opens, one after another, until one opens none. */
    fun follow(from: Activity, timeoutMs: Long = 3000): Activity {
        var screen = from
        while (true) screen = next(timeoutMs) ?: return screen
    }

    /** The activity's name and the texts (or, for empty fields, hints) of its visible text views. */
    fun describe(activity: Activity): String {
        val texts = mutableListOf<String>()
        fun walk(v: View) {
            if (!v.isShown) return
            if (v is TextView) (v.text.ifEmpty { if (v is EditText) v.hint ?: "" else "" }).toString().trim()
                .takeIf { it.isNotEmpty() }?.let { texts += it }
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(activity.window.decorView)
        return "Screen: ${activity.javaClass.simpleName}\n" + texts.joinToString("\n") { "  $it" }
    }
}
