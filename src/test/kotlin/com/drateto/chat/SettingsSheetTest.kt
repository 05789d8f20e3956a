/*
 * Checks the home settings sheet. Each group's control saves to AppPreferences and shows the saved
 * state when the sheet is opened again, chat style can return to automatic, and the support sheet
 * copies the device id. It also checks that SettingsActivity closes or clears the cache by
 * starting MainActivity. inSection opens a new MainActivity each time, so a reopened group can
 * only show state read back from preferences. Tests first set known values because preferences
 * outlive a test.
 */
package com.drateto.chat

import android.content.Intent
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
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
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class SettingsSheetTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()
    private val prefs = AppPreferences(context)

    /**
     * Matches a switch whose parent node carries the title; the substring match lets the title sit
     * inside a longer label.
     */
    private fun switchOf(title: String) = isToggleable() and hasParent(hasText(title, substring = true))

    /** Opens one group of the home settings sheet in a fresh MainActivity and runs [block] there. */
    private fun inSection(title: String, block: () -> Unit) = ActivityScenario.launch(MainActivity::class.java).use {
        compose.click(hasTestTag("home_settings"))
        compose.click(hasText(title))
        block()
    }

    @Test fun eachGroupsControlSavesAndShowsWhenReopenedWhileAiMemoryStaysLockedForAFreeUser() {
        // Starts signed out, with each value the opposite of what the later clicks set, so every
        // click shows as a change.
        runBlocking {
            StubBackend.pointAppAt(prefs); prefs.setIsFirstLaunch(false); AccountSessionManager(context).logout()
            prefs.setUserGender("MALE"); prefs.setEnableEmoji(false); prefs.setScreenshotQuickAnalysisEnabled(false)
            prefs.setAiMemoryEnabled(false); prefs.setInteractionReminderNotifEnabled(false)
        }
        inSection("个人资料") { compose.click(hasText("女")) }
        inSection("聊天偏好") { compose.click(switchOf("使用表情")) }
        inSection("使用设置") {
            compose.click(switchOf("最新截图快捷分析"))
            // The memory switch is tapped too; for a signed-out user it shows the members-only
            // notice, and the stored value stays false.
            compose.click(switchOf("AI 长期记忆"))
            compose.waitFor(hasText("开通会员后可用"))
        }
        inSection("通知功能") { compose.click(switchOf("互动提醒")) }
        // The last click's save may land after its scenario closes, so the test waits for it
        // before reading the values.
        compose.waitUntil(10_000) { runBlocking { prefs.interactionReminderNotifEnabled.first() } }
        runBlocking {
            assertEquals("FEMALE", prefs.userGender.first())
            assertTrue(prefs.enableEmoji.first())
            assertTrue(prefs.screenshotQuickAnalysisEnabled.first())
            assertFalse(prefs.aiMemoryEnabled.first())
        }
        // onFirst is used because a label may match more than one node.
        inSection("个人资料") { compose.waitFor(hasText("女")); compose.onAllNodes(hasText("女")).onFirst().assertIsSelected() }
        inSection("聊天偏好") { compose.waitFor(switchOf("使用表情")); compose.onAllNodes(switchOf("使用表情")).onFirst().assertIsOn() }
        inSection("使用设置") { compose.waitFor(switchOf("最新截图快捷分析")); compose.onAllNodes(switchOf("最新截图快捷分析")).onFirst().assertIsOn() }
        inSection("通知功能") { compose.waitFor(switchOf("互动提醒")); compose.onAllNodes(switchOf("互动提醒")).onFirst().assertIsOn() }
    }

    @Test fun autoChatStyleIsChosenAgainAfterAFixedStage() {
        runBlocking { StubBackend.pointAppAt(prefs); prefs.setIsFirstLaunch(false); prefs.setChatStyleMode("FIXED") }
        inSection("聊天偏好") {
            compose.click(hasText("聊天风格"))
            // scroll = false taps the option where it is, without scrolling first.
            compose.click(hasText("自动判断"), scroll = false)
            compose.waitUntil(10_000) { runBlocking { prefs.chatStyleMode.first() } == "AUTO" }
        }
    }

    @Test fun theSupportSheetCopiesTheDeviceId() {
        runBlocking { StubBackend.pointAppAt(prefs); prefs.setIsFirstLaunch(false) }
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.click(hasTestTag("home_settings"))
            compose.click(hasText("联系客服"))
            compose.waitFor(hasText("您的设备号"))
            compose.onAllNodes(hasText("您的设备号")).onFirst().performClick()
            compose.waitFor(hasText("已复制设备号"))
            val clip = context.getSystemService(android.content.ClipboardManager::class.java).primaryClip!!
            // The copied text must equal the stored deviceId exactly.
            assertEquals(prefs.deviceId, clip.getItemAt(0).text.toString())
        }
    }

    @Test fun closingOrClearingCacheOnTheSettingsScreenGoesOnToMainActivity() {
        runBlocking { StubBackend.pointAppAt(prefs); prefs.setIsFirstLaunch(false); prefs.setUserGender("FEMALE") }
        // The system's app settings reach the settings screen through the app's preferences action.
        val open = Intent(Intent.ACTION_APPLICATION_PREFERENCES).setPackage(context.packageName)
        ActivityScenario.launch<SettingsActivity>(open).use { scenario ->
            // Closing goes on to MainActivity and finishes the settings screen.
            lateinit var settings: android.app.Activity
            // The activity is kept so isFinishing can be checked after the close tap.
            scenario.onActivity { settings = it }
            compose.click(hasContentDescription("关闭"), scroll = false)
            assertTrue(settings.isFinishing)
            assertEquals(MainActivity::class.java.name, shadowOf(settings).nextStartedActivity.component!!.className)
        }
        ActivityScenario.launch<SettingsActivity>(open).use { scenario ->
            compose.waitFor(hasScrollToNodeAction())
            // The list is scrolled until the clear-cache row is composed, before it is tapped.
            compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText("清除缓存"))
            compose.click(hasText("清除缓存"))
            compose.waitFor(hasText("清除"))
            compose.onAllNodes(hasText("清除")).onFirst().performClick()
            // Clearing the cache resets stored values: gender leaves FEMALE and isFirstLaunch
            // becomes true again.
            compose.waitUntil(10_000) { runBlocking { prefs.userGender.first() } != "FEMALE" }
            assertTrue(runBlocking { prefs.isFirstLaunch.first() })
            var restarted: Intent? = null
            compose.waitUntil(10_000) { scenario.onActivity { restarted = shadowOf(it).nextStartedActivity }; restarted != null }
            assertEquals(MainActivity::class.java.name, restarted!!.component!!.className)
            // The restart must carry FLAG_ACTIVITY_CLEAR_TASK, so MainActivity begins a fresh
            // task.
            assertTrue(restarted!!.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        }
    }
}
