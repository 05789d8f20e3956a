package com.drateto.chat

import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class SettingsSheetTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()
    private val prefs = AppPreferences(context)

    private fun click(matcher: androidx.compose.ui.test.SemanticsMatcher) {
        compose.waitUntil(10_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(matcher)[0].performScrollTo().performClick()
        compose.waitForIdle()
    }

    private fun switchOf(title: String) = isToggleable() and hasParent(hasText(title, substring = true))

    @Test fun aSwitchSavesAndShowsWhenReopenedWhileAiMemoryStaysLockedForAFreeUser() {
        runBlocking {
            StubBackend.pointAppAt(prefs); prefs.setIsFirstLaunch(false); AccountSessionManager(context).logout()
            prefs.setAiMemoryEnabled(false); prefs.setInteractionReminderNotifEnabled(false)
        }
        ActivityScenario.launch(MainActivity::class.java).use {
            click(hasTestTag("home_settings"))
            click(hasText("使用设置"))
            click(switchOf("AI 长期记忆"))
            compose.waitUntil(10_000) { compose.onAllNodes(hasText("开通会员后可用")).fetchSemanticsNodes().isNotEmpty() }
            assertFalse(runBlocking { prefs.aiMemoryEnabled.first() })
        }
        ActivityScenario.launch(MainActivity::class.java).use {
            click(hasTestTag("home_settings"))
            click(hasText("通知功能"))
            click(switchOf("互动提醒"))
            compose.waitUntil(10_000) { runBlocking { prefs.interactionReminderNotifEnabled.first() } }
        }
        ActivityScenario.launch(MainActivity::class.java).use {
            click(hasTestTag("home_settings"))
            click(hasText("通知功能"))
            compose.waitUntil(10_000) { compose.onAllNodes(switchOf("互动提醒")).fetchSemanticsNodes().isNotEmpty() }
            compose.onAllNodes(switchOf("互动提醒"))[0].assertIsOn()
        }
    }
}
