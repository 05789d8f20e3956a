package com.drateto.chat

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (see README): Robolectric stands in for the phone. Starts the backend stand-in,
 * points the app at it, launches MainActivity as the launcher does, follows the activity it hands
 * on to (onboarding on a first start), and prints and draws what the screen shows.
 * -Dstart.onboarded=true starts as after onboarding.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    /**
     * An empty rule creates no activity itself, so it can query the Compose content of whichever
     * activity the scenarios below launch.
     */
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun start() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val prefs = AppPreferences(context)
        // The first-launch flag stays true unless the property is exactly "true", so any other
        // value still goes through onboarding.
        runBlocking { StubBackend.pointAppAt(prefs); prefs.setIsFirstLaunch(System.getProperty("start.onboarded") != "true") }
        var intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(context, MainActivity::class.java)
        // Typed as Activity rather than MainActivity because the same variable may later hold a
        // scenario for the activity MainActivity hands on to.
        var scenario = ActivityScenario.launch<Activity>(intent)
        // Settling first gives the launch logic time to run, so isFinishing and the started intent
        // are set before they are read.
        settle()
        // The next started intent is taken only when the activity is finishing; otherwise intent
        // keeps the launcher intent.
        scenario.onActivity { a -> if (a.isFinishing) shadowOf(a).nextStartedActivity?.let { intent = it } }
        // A second scenario is launched only when the intent now names a class other than
        // MainActivity. When MainActivity stayed, the first scenario is reused.
        if (intent.component?.className != MainActivity::class.java.name) scenario = ActivityScenario.launch<Activity>(intent).also { settle() }
        scenario.onActivity { activity ->
            println("== ${activity.javaClass.simpleName} (backend stand-in at ${StubBackend.baseUrl})")
            printViews(activity.window.decorView)
            // Int.MAX_VALUE as the depth prints every level of every root's semantics tree.
            println(compose.onAllNodes(isRoot()).printToString(Int.MAX_VALUE))
            val root = activity.window.decorView
            val png = File("target/start-screen.png")
            runCatching {
                // A decor view that was never laid out has zero width or height, and createBitmap
                // throws on that; runCatching turns it into the printed message.
                val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
                root.draw(Canvas(bitmap))
                png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("screen drawn to ${png.absolutePath}")
            }.onFailure { println("no screen picture: $it") }
        }
    }

    /**
     * Forty rounds of idle plus a 50 ms sleep give about two seconds for background work to post
     * back to the main looper before it is drained again.
     */
    private fun settle() = repeat(40) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50) }

    private fun printViews(view: View) {
        // Returning on a non-visible view skips its whole subtree, so text under a hidden group is
        // never printed.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) println("view ${view.javaClass.simpleName}: ${view.text}")
        if (view is ViewGroup) for (i in 0 until view.childCount) printViews(view.getChildAt(i))
    }
}
