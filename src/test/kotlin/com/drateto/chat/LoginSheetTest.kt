package com.drateto.chat

import android.content.Intent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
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

@RunWith(AndroidJUnit4::class)
class LoginSheetTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()
    private val prefs = AppPreferences(context)

    private fun waitFor(text: String) = compose.waitUntil(10_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    private fun openLoginSheetAndSendCode(phone: String, shortFirst: String? = null) {
        // Preferences outlive a test in this JVM, so each test starts signed out.
        runBlocking { StubBackend.pointAppAt(prefs); prefs.setIsFirstLaunch(false); AccountSessionManager(context).logout() }
        val refreshes = StubBackend.log.count { it.contains("/entitlements") }
        ActivityScenario.launch<MainActivity>(Intent(context, MainActivity::class.java).putExtra(MainActivity.EXTRA_OPEN_LOGIN_SHEET, true))
        // A resumed main screen refreshes the signed-out session; a login racing that refresh
        // could be overwritten by it, so the login starts after it (when there is one).
        runCatching { compose.waitUntil(3_000) { StubBackend.log.count { it.contains("/entitlements") } > refreshes } }
        waitFor("请输入 11 位手机号")
        if (shortFirst != null) {
            // A number that isn't 11 digits from 1 is refused on the spot, with no request.
            compose.onAllNodes(hasSetTextAction())[0].performTextInput(shortFirst)
            compose.onNodeWithText("获取验证码").performClick()
            waitFor("请输入正确的手机号")
            assertFalse(StubBackend.log.any { it.contains(shortFirst) })
            compose.onAllNodes(hasSetTextAction())[0].performTextClearance()
        }
        compose.onAllNodes(hasSetTextAction())[0].performTextInput(phone)
        compose.onNodeWithText("获取验证码").performClick()
        waitFor("验证码已发送")
    }

    private fun enterCode(code: String) = compose.onAllNodes(hasSetTextAction())[1].performTextInput(code)

    @Test fun theCodeTheServerMadeLogsIn() {
        openLoginSheetAndSendCode("13800000010", shortFirst = "2380000")
        enterCode(StubBackend.smsCodeFor("13800000010"))
        compose.waitUntil(10_000) { compose.onAllNodesWithText("请输入 11 位手机号").fetchSemanticsNodes().isEmpty() }
        assertTrue(runBlocking { prefs.isLoggedIn.first() })
        assertTrue(runBlocking { prefs.accessToken.first() }.isNotBlank())
        // Free uses come from the stand-in; a request still running from an earlier test may spend one.
        assertTrue(runBlocking { prefs.remainingUses.first() } in 1..10)
        assertFalse(runBlocking { prefs.isVip.first() })
    }

    @Test fun aWrongCodeShowsTheErrorAndStoresNothing() {
        openLoginSheetAndSendCode("13800000011")
        val right = StubBackend.smsCodeFor("13800000011")
        enterCode(if (right == "000000") "111111" else "000000")
        waitFor("验证码不正确")
        assertFalse(runBlocking { prefs.isLoggedIn.first() })
        assertEquals("", runBlocking { prefs.accessToken.first() })
    }
}
