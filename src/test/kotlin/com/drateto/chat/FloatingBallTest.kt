/*
 * Runs the floating ball's services under Robolectric and drives them the way the system would.
 * The ball is located among the app's windows by its floatingBallBackground child. Its visibility
 * follows FloatingBallVisibilityManager, which receives the foreground app and whether the reply
 * panel is open. Gestures are synthetic MotionEvents dispatched to the ball's view, and settle
 * pumps the main looper until a condition holds. Two shadows supply a screenshot and its bitmap,
 * so a tap can run the whole capture path to ReplyPanelActivity.
 */
package com.drateto.chat

import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.graphics.ColorSpace
import android.hardware.HardwareBuffer
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.WindowManager
import android.view.accessibility.AccessibilityNodeInfo
import android.view.View
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAccessibilityService
import org.robolectric.shadows.ShadowLegacyBitmap
import org.robolectric.shadows.ShadowSettings
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.time.Duration
import java.util.concurrent.Executor

@RunWith(AndroidJUnit4::class)
class FloatingBallTest {
    private val prefs = AppPreferences(ApplicationProvider.getApplicationContext())

    /** The windows the app has added, read from the platform's window list. */
    @Suppress("UNCHECKED_CAST")
    private fun windows(): List<View> {
        // WindowManagerGlobal is the process-wide record of added windows, and mViews holds their
        // root views. It is private, so reflection is the only way to read it.
        val global = Class.forName("android.view.WindowManagerGlobal")
        val instance = global.getMethod("getInstance").invoke(null)
        // toList returns a copy, so windows added or removed later do not change the list a caller
        // is scanning.
        return (global.getDeclaredField("mViews").apply { isAccessible = true }.get(instance) as List<View>).toList()
    }

    /**
     * Runs at most 200 rounds of looper idle and a 25 ms sleep, about 5 s in total, and returns
     * early once the condition is true. It never fails by itself, so callers assert afterwards,
     * and settle { false } simply waits the full time for delayed work.
     */
    private fun settle(until: () -> Boolean) {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (until()) return
            Thread.sleep(25)
        }
    }

    @Test fun ballShowsOverAllowedAppsOnly() {
        // Grants overlay permission before the service starts. The preferences enable the ball and
        // allow one package.
        ShadowSettings.setCanDrawOverlays(true)
        runBlocking {
            prefs.setFloatingBallEnabled(true)
            prefs.setAllowedPackages(setOf("com.tencent.mm"))
        }
        val service = Robolectric.buildService(FloatingBallService::class.java).create()
        var ball: View? = null
        // The ball's window appears only after the service has started, so the search is repeated
        // inside settle.
        settle { ball = windows().firstOrNull { it.findViewById<View>(R.id.floatingBallBackground) != null }; ball != null }

        // The same ball window is then shown or hidden by visibility changes alone. It is visible
        // over the allowed package, gone while the reply panel is open, and gone over any other
        // package.
        FloatingBallVisibilityManager.updateForegroundApp("com.tencent.mm")
        settle { ball!!.visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, ball!!.visibility)

        FloatingBallVisibilityManager.setReplyPanelVisible(true)
        settle { ball!!.visibility == View.GONE }
        assertEquals(View.GONE, ball!!.visibility)
        FloatingBallVisibilityManager.setReplyPanelVisible(false)
        settle { ball!!.visibility == View.VISIBLE }

        FloatingBallVisibilityManager.updateForegroundApp("com.android.settings")
        settle { ball!!.visibility == View.GONE }
        assertEquals(View.GONE, ball!!.visibility)
        // Destroys the service so it does not remain running.
        service.destroy()
    }

    private fun showBallOverWeChat(): View {
        ShadowSettings.setCanDrawOverlays(true)
        runBlocking {
            prefs.setFloatingBallEnabled(true)
            prefs.setAllowedPackages(setOf("com.tencent.mm"))
        }
        Robolectric.buildService(FloatingBallService::class.java).create()
        var ball: View? = null
        // Takes the last matching window, the most recently added, in case an earlier ball window
        // is still listed.
        settle { ball = windows().lastOrNull { it.findViewById<View>(R.id.floatingBallBackground) != null }; ball != null }
        // Clears the panel flag so a value left from earlier cannot keep the ball hidden.
        FloatingBallVisibilityManager.setReplyPanelVisible(false)
        FloatingBallVisibilityManager.updateForegroundApp("com.tencent.mm")
        settle { ball!!.visibility == View.VISIBLE }
        return ball!!
    }

    private fun touch(ball: View, action: Int, x: Float, y: Float) {
        // Down time 0 and meta state 0. Callers pass screen-style positions, such as the window's
        // x plus half its width, and the event carries them as given.
        ball.dispatchTouchEvent(MotionEvent.obtain(0L, SystemClock.uptimeMillis(), action, x, y, 0))
    }

    @Test fun droppingOnTheCloseTargetHidesTheBallUntilTheAppOpens() {
        val ball = showBallOverWeChat()
        val params = ball.layoutParams as WindowManager.LayoutParams
        val metrics = ball.resources.displayMetrics
        // The target centre is computed from density-scaled sizes with the same resolve functions,
        // so the drag ends exactly on the close target.
        val targetX = resolveCloseTargetSlotCenterX(metrics.widthPixels, 112 * metrics.density, isLeft = true)
        val targetY = resolveCloseTargetCenterY(metrics.heightPixels, (82 * metrics.density).toInt(), (100 * metrics.density).toInt())
        val startX = params.x + params.width / 2f
        val startY = params.y + params.height / 2f
        touch(ball, MotionEvent.ACTION_DOWN, startX, startY)
        touch(ball, MotionEvent.ACTION_MOVE, targetX, targetY)
        touch(ball, MotionEvent.ACTION_UP, targetX, targetY)
        settle { false }
        // The full wait in settle gives any delayed show a chance to run, so GONE here is the
        // settled state.
        assertEquals(View.GONE, ball.visibility)

        // Switching to another app and back to the allowed one is not enough to bring the ball
        // back after a close.
        for (app in listOf("com.android.settings", "com.tencent.mm")) {
            FloatingBallVisibilityManager.updateForegroundApp(app)
            shadowOf(Looper.getMainLooper()).idle()
        }
        settle { false }
        assertEquals(View.GONE, ball.visibility)

        // Only after the app's own package has been in the foreground does a return to the allowed
        // package show the ball again.
        FloatingBallVisibilityManager.updateForegroundApp("com.drateto.chat")
        shadowOf(Looper.getMainLooper()).idle()
        FloatingBallVisibilityManager.updateForegroundApp("com.tencent.mm")
        settle { ball.visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, ball.visibility)
    }

    @Test fun theStoredAlphaSurvivesAMinimiseAndRestore() {
        // The stored alpha is 0.4, so a restore that fell back to the default would fail the final
        // check.
        runBlocking { prefs.setFloatingBallAlpha(0.4f) }
        val ball = showBallOverWeChat()
        val params = ball.layoutParams as WindowManager.LayoutParams
        // Advances the main looper's clock 40 × 50 ms, 2 s in all, so minimise and restore
        // animations can finish.
        fun animate() = repeat(40) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) }
        val y = params.y + params.height / 2f
        touch(ball, MotionEvent.ACTION_DOWN, params.x + params.width / 2f, y)
        // Dragging to x = -width puts the whole ball past the left edge, which is the gesture
        // expected to minimise it.
        touch(ball, MotionEvent.ACTION_MOVE, -params.width.toFloat(), y)
        touch(ball, MotionEvent.ACTION_UP, -params.width.toFloat(), y)
        animate()
        assertTrue(runBlocking { prefs.floatingBallRuntimeMinimized.first() })
        // A tap with no movement between down and up is expected to restore the minimised ball.
        touch(ball, MotionEvent.ACTION_DOWN, params.x + params.width / 2f, y)
        touch(ball, MotionEvent.ACTION_UP, params.x + params.width / 2f, y)
        animate()
        assertEquals(false, runBlocking { prefs.floatingBallRuntimeMinimized.first() })
        assertEquals(0.4f, ball.alpha, 0.01f)
        // Puts the default alpha back so a later test does not start with 0.4.
        runBlocking { prefs.setFloatingBallAlpha(AppPreferences.DEFAULT_FLOATING_BALL_ALPHA) }
    }

    /** Hands the screenshot over in a GPU-sampled buffer, as a device does. */
    @Implements(AccessibilityService::class)
    class DeviceScreenshotShadow : ShadowAccessibilityService() {
        @Implementation
        override fun takeScreenshot(displayId: Int, executor: Executor, callback: AccessibilityService.TakeScreenshotCallback) {
            // An 8×8 RGBA buffer with GPU-sampled usage, which is the kind of buffer a device's
            // screenshot delivers.
            val buffer = HardwareBuffer.create(8, 8, HardwareBuffer.RGBA_8888, 1, HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE)
            val result = ReflectionHelpers.callConstructor(
                AccessibilityService.ScreenshotResult::class.java,
                ClassParameter(HardwareBuffer::class.java, buffer),
                ClassParameter(ColorSpace::class.java, ColorSpace.get(ColorSpace.Named.SRGB)),
                ClassParameter(Long::class.javaPrimitiveType, 0L)
            )
            // The result is delivered through the caller's executor, as the platform API does,
            // rather than on the calling thread.
            executor.execute { callback.onSuccess(result) }
        }
    }

    /** Reads that buffer into a bitmap, as a device's graphics driver does. */
    @Implements(Bitmap::class)
    class DeviceBitmapShadow : ShadowLegacyBitmap() {
        companion object {
            /**
             * Bitmap.wrapHardwareBuffer reaches this native hook. Here it returns a blank
             * ARGB_8888 bitmap of the buffer's size and ignores the colour space, so the
             * screenshot turns into a real bitmap.
             */
            @JvmStatic @Implementation
            fun nativeWrapHardwareBufferBitmap(buffer: HardwareBuffer, colorSpace: Long): Bitmap =
                Bitmap.createBitmap(buffer.width, buffer.height, Bitmap.Config.ARGB_8888)
        }
    }

    @Config(shadows = [DeviceScreenshotShadow::class, DeviceBitmapShadow::class])
    @Test fun aTapCapturesTheScreenAndOpensTheReplyPanelWithTheContact() {
        val ball = showBallOverWeChat()
        val accessibility = Robolectric.buildService(MyAccessibilityService::class.java).create().get()
        // onServiceConnected is protected, and create() does not call it, so it is invoked
        // reflectively to finish the service's setup.
        MyAccessibilityService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(accessibility)
        // The window's only node is a title spanning the screen width. From "张三(3)" the panel is
        // expected to receive the contact name "张三", without the "(3)" suffix.
        val title = AccessibilityNodeInfo.obtain().apply {
            text = "张三(3)"
            setBoundsInScreen(Rect(0, 10, ball.resources.displayMetrics.widthPixels, 40))
        }
        shadowOf(accessibility).setRootInActiveWindow(title)

        val params = ball.layoutParams as WindowManager.LayoutParams
        val app = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>())
        var panel: Intent? = null
        // A touch that the system cancels is no tap: nothing is captured.
        touch(ball, MotionEvent.ACTION_DOWN, params.x + params.width / 2f, params.y + params.height / 2f)
        touch(ball, MotionEvent.ACTION_CANCEL, params.x + params.width / 2f, params.y + params.height / 2f)
        // Polling for a started activity after the cancel gives the capture path the full settle
        // time to show up if it ran.
        settle { panel = app.nextStartedActivity; panel != null }
        assertEquals(null, panel)
        touch(ball, MotionEvent.ACTION_DOWN, params.x + params.width / 2f, params.y + params.height / 2f)
        touch(ball, MotionEvent.ACTION_UP, params.x + params.width / 2f, params.y + params.height / 2f)
        settle { panel = app.nextStartedActivity; panel != null }
        assertEquals(ReplyPanelActivity::class.java.name, panel!!.component!!.className)
        assertEquals("张三", panel!!.getStringExtra("extra_contact_name"))
        // The image extra is a file URI, and the file must decode, which proves the shadowed
        // screenshot was written out as an image.
        val image = Uri.parse(panel!!.getStringExtra("extra_image_uri")).path!!
        assertTrue(BitmapFactory.decodeFile(image) != null)
    }

    @Test fun tileTogglesTheSetting() {
        runBlocking { prefs.setFloatingBallEnabled(true) }
        // setupService creates the tile service and runs its start-up steps before the test's own
        // onStartListening call.
        val tile = Robolectric.setupService(FloatingBallTileService::class.java)
        tile.onStartListening()
        // Listening reads the enabled setting into the tile, which should then show as active.
        settle { tile.qsTile?.state == android.service.quicksettings.Tile.STATE_ACTIVE }
        tile.onClick()
        // A click is expected to flip the stored setting, not only the tile's state.
        settle { !runBlocking { prefs.floatingBallEnabled.first() } }
        assertEquals(false, runBlocking { prefs.floatingBallEnabled.first() })
    }
}
