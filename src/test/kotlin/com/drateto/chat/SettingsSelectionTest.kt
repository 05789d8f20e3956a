/*
 * Tests two settings screens. AppSelectionActivity saves its choice to allowedPackages, which
 * drives the floating ball's visibility. Developer options keep a list of custom API base URLs.
 * The ball test builds MyAccessibilityService and FloatingBallService with Robolectric, makes a
 * launcher app named Talk the foreground package, and reads the ball's view from
 * WindowManagerGlobal. settle drives the main looper between checks, because a tap's effects show
 * up only after main-looper work runs.
 */
package com.drateto.chat

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import android.os.Looper
import android.view.View
import android.view.accessibility.AccessibilityEvent
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

@RunWith(AndroidJUnit4::class)
class SettingsSelectionTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()
    private val prefs = AppPreferences(context)

    /**
     * Runs up to 200 rounds of idle, check and 25 ms sleep, about 5 seconds, and returns early
     * once until is true; it never fails by itself, so each call is followed by an assertion.
     */
    private fun settle(until: () -> Boolean) {
        repeat(200) { shadowOf(Looper.getMainLooper()).idle(); if (until()) return; Thread.sleep(25) }
    }

    @Test fun choosingAnAppSavesTheWhitelistAndTheBallFollowsIt() {
        val talk = ResolveInfo().apply {
            nonLocalizedLabel = "Talk"
            activityInfo = ActivityInfo().apply {
                packageName = "org.example.talk"; name = "org.example.talk.Main"
                applicationInfo = ApplicationInfo().apply { packageName = "org.example.talk" }
            }
        }
        // Registers Talk as a launcher activity so it appears in the app list and can be the
        // foreground package.
        shadowOf(context.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), talk)
        ShadowSettings.setCanDrawOverlays(true)
        runBlocking { prefs.setFloatingBallEnabled(true); prefs.setAllowedPackages(setOf("com.tencent.mm")) }
        val accessibility = Robolectric.buildService(MyAccessibilityService::class.java).create().get()
        // onServiceConnected is protected on AccessibilityService, so it is called through
        // reflection.
        MyAccessibilityService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(accessibility)
        // A window change to Talk, which is not yet on the whitelist.
        accessibility.onAccessibilityEvent(AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply { packageName = "org.example.talk" })
        Robolectric.buildService(FloatingBallService::class.java).create()
        FloatingBallVisibilityManager.setReplyPanelVisible(false)
        val global = Class.forName("android.view.WindowManagerGlobal")
        @Suppress("UNCHECKED_CAST")
        val views = global.getDeclaredField("mViews").apply { isAccessible = true }.get(global.getMethod("getInstance").invoke(null)) as List<View>
        val ball = views.last { it.findViewById<View>(R.id.floatingBallBackground) != null }
        // settle { false } always runs all 200 rounds, giving the services time to set the ball's
        // visibility before the check.
        settle { false }
        assertEquals(View.GONE, ball.visibility)

        ActivityScenario.launch(AppSelectionActivity::class.java).use {
            compose.click(hasText("Talk"))
            settle { runBlocking { prefs.allowedPackages.first() }.contains("org.example.talk") }
            // The new package is added to the whitelist rather than replacing it.
            assertEquals(setOf("com.tencent.mm", "org.example.talk"), runBlocking { prefs.allowedPackages.first() })
            settle { ball.visibility == View.VISIBLE }
            assertEquals(View.VISIBLE, ball.visibility)
        }
        // Destroys the accessibility service so it does not outlive the test.
        accessibility.onDestroy()
    }

    @Test fun developerOptionsAddSelectAndRemoveACustomBaseUrl() {
        // The debuggable flag is set before MainActivity starts and developer options are opened.
        context.applicationInfo.flags = context.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        runBlocking { StubBackend.pointAppAt(prefs); prefs.setIsFirstLaunch(false) }
        // Both use port 9 on loopback; only their paths tell the two addresses apart.
        val first = "http://127.0.0.1:9/first"
        val second = "http://127.0.0.1:9/second"
        try {
            ActivityScenario.launch(MainActivity::class.java).use {
                compose.click(hasTestTag("home_settings"))
                compose.click(hasText("开发者选项"))
                for (url in listOf(first, second)) {
                    compose.waitUntil(10_000) { compose.onAllNodes(hasSetTextAction() and hasText("新地址")).fetchSemanticsNodes().isNotEmpty() }
                    compose.onAllNodes(hasSetTextAction() and hasText("新地址"))[0].apply { performTextClearance(); performTextInput(url) }
                    compose.click(hasText("添加自定义地址"))
                    // Each added address becomes the current apiBaseUrl at once.
                    settle { runBlocking { prefs.apiBaseUrl.first() } == url }
                    assertEquals(url, runBlocking { prefs.apiBaseUrl.first() })
                }
                compose.click(hasText(first))
                settle { runBlocking { prefs.apiBaseUrl.first() } == first }
                assertEquals(first, runBlocking { prefs.apiBaseUrl.first() })

                // The delete icon is matched together with a sibling showing the first address, so
                // only that row's icon is hit.
                compose.click(hasContentDescription("删除") and hasAnySibling(hasText(first)))
                settle { first !in runBlocking { prefs.customApiBaseUrls.first() } }
                assertFalse(first in runBlocking { prefs.customApiBaseUrls.first() })
                // Removing the current address moves the base URL off it.
                assertTrue(runBlocking { prefs.apiBaseUrl.first() } != first)
            }
        } finally {
            // Both addresses are removed and StubBackend.pointAppAt runs again, even after a
            // failure, so later tests do not see them.
            runBlocking { prefs.removeCustomApiBaseUrl(first); prefs.removeCustomApiBaseUrl(second); StubBackend.pointAppAt(prefs) }
        }
    }
}
