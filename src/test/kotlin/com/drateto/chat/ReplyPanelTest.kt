/*
 * Runs ReplyPanelActivity against StubBackend with different inputs: chat text, a screenshot
 * passed through ShareReceiverActivity, spent free uses, a licence-key refusal from a local
 * HttpServer, and a VIP with AI memory. Each run waits for text to appear, then checks the
 * clipboard, the stored home history, StubBackend.log or the intent the panel started. Before each
 * test, preferences are pointed at StubBackend and ReplyRepository.clear(true) runs. The last
 * three tests call ModelApiClient error classification, copyTextToClipboard and OcrSenderToggle
 * directly, with no activity.
 */
package com.drateto.chat

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class ReplyPanelTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()
    private val prefs = AppPreferences(context)

    @Before fun pointAtBackend() = runBlocking {
        StubBackend.pointAppAt(prefs)
        ReplyRepository.clear(true)
    }

    /**
     * Each test passes its own timestamp (1, 3, 4 or 5) together with the contact name Anna.
     */
    private fun panelIntent(timestamp: Long) = Intent(context, ReplyPanelActivity::class.java)
        .putExtra(ReplyPanelActivity.EXTRA_CONTACT_NAME, "Anna")
        .putExtra(ReplyPanelActivity.EXTRA_TIMESTAMP, timestamp)

    /**
     * Matches by substring and allows up to 20 seconds.
     */
    private fun waitForText(text: String) = compose.waitUntil(20_000) {
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun screenshotFile(): Uri {
        // Every call overwrites the same cache file with an 8×8 bitmap compressed to JPEG at
        // quality 80, and returns its file Uri.
        val file = File(context.cacheDir, "shot.jpg")
        file.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, it) }
        return Uri.fromFile(file)
    }

    @Test fun chatTextGetsThreeOptionsAndCopyPutsOneOnTheClipboard() {
        ActivityScenario.launch<ReplyPanelActivity>(
            panelIntent(1L).putExtra(ReplyPanelActivity.EXTRA_CHAT_MESSAGES, "other: 周末去爬山吗？")
        ).use {
            // Waits for both an option and the remaining-free-uses line before checking anything.
            waitForText("这个我得好好回你一下")
            waitForText("剩余免费次数")
            compose.onNodeWithText("【局势】对方说：周末去爬山吗？", substring = true).assertExists()
            // Tapping an option copies it; the clipboard then holds the whole option text, not
            // only the matched part.
            compose.onNodeWithText("这个我得好好回你一下", substring = true).performClick()
            val clip = context.getSystemService(android.content.ClipboardManager::class.java).primaryClip!!
            assertEquals("哈哈，「周末去爬山吗？」这个我得好好回你一下", clip.getItemAt(0).text.toString())
        }
    }

    @Test fun sharedImageGetsOptionsSavedToHistoryAndAFollowUpKeepsTheSession() {
        val share = Intent(context, ShareReceiverActivity::class.java).setAction(Intent.ACTION_SEND).setType("image/jpeg")
            .putExtra(Intent.EXTRA_STREAM, screenshotFile())
        var panel: Intent? = null
        ActivityScenario.launch<ShareReceiverActivity>(share).use { scenario ->
            repeat(40) { if (panel == null) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50); scenario.onActivity { panel = shadowOf(it).nextStartedActivity } } }
        }
        assertEquals(ReplyPanelActivity::class.java.name, panel!!.component!!.className)
        // The captured intent is launched by hand to get the panel running.
        ActivityScenario.launch<ReplyPanelActivity>(panel).use {
            waitForText("根据截图")
            // A length of at least 3 rules out an empty JSON array or object, which takes two
            // characters.
            compose.waitUntil(10_000) { runBlocking { prefs.homeHistoryJson.first() }.length >= 3 }
            assertEquals(3, HomeHistoryStore.parseRecords(runBlocking { prefs.homeHistoryJson.first() }).first().options.size)

            compose.onNodeWithTag("session_input").performTextInput("她喜欢爬山")
            // The test waits for the send node to be enabled before clicking it.
            compose.waitUntil(10_000) { compose.onAllNodes(hasTestTag("session_send") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithTag("session_send").performClick()
            compose.waitUntil(10_000) { StubBackend.log.any { it.matches(Regex("session \\S+ turn 2")) } }
            val turns = StubBackend.log.filter { it.startsWith("session ") }
            // The second word of a session log entry is the session id; the last two entries must
            // share it, so the follow-up went to the same session.
            assertEquals(turns.last().split(" ")[1], turns[turns.size - 2].split(" ")[1])
        }
    }

    @Test fun spentFreeUsesLeadToTheMembershipSheet() {
        val account = AccountSessionManager(context)
        runBlocking {
            account.sendLoginCode("13800000402")
            account.loginWithSms("13800000402", StubBackend.smsCodeFor("13800000402"))
            val token = prefs.accessToken.first()
            // Ten sessions are streamed straight through ModelApiClient before the panel opens,
            // and toList runs each one to the end, so the panel's own request meets spent free
            // uses.
            repeat(10) { ModelApiClient().streamV2Session(context = "x", scene = "s", stage = "t", baseUrl = StubBackend.baseUrl, accessToken = token).toList() }
        }
        ActivityScenario.launch<ReplyPanelActivity>(panelIntent(3L).putExtra(ReplyPanelActivity.EXTRA_CHAT_MESSAGES, "[图片聊天]")
            .putExtra(ReplyPanelActivity.EXTRA_IMAGE_URI, screenshotFile().toString())).use { scenario ->
            waitForText("解锁会员")
            compose.onNodeWithText("解锁会员").performClick()
            scenario.onActivity { assertTrue(shadowOf(it).nextStartedActivity.getBooleanExtra(MainActivity.EXTRA_OPEN_MEMBERSHIP_SHEET, false)) }
        }
        runBlocking { account.logout() }
    }

    @Test fun aLicenceKeyErrorClearsTheKeyAndItsDialogLeadsToTheMembershipSheet() {
        // A server of the test's own that refuses every reply request over the licence key.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { exchange ->
                val body = """{"message":"激活码已失效，请重新激活"}""".toByteArray()
                exchange.sendResponseHeaders(403, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            start()
        }
        runBlocking { prefs.setCustomApiBaseUrl("http://127.0.0.1:${server.address.port}"); prefs.setLicenseKey("K-1") }
        try {
            ActivityScenario.launch<ReplyPanelActivity>(panelIntent(5L).putExtra(ReplyPanelActivity.EXTRA_CHAT_MESSAGES, "other: 在吗")).use { scenario ->
                waitForText("激活码已失效")
                // The stored licence key must be cleared on this error, and the test waits for
                // that before using the dialog.
                compose.waitUntil(10_000) { runBlocking { prefs.licenseKey.first() }.isEmpty() }
                // The one clickable node inside the dialog must start MainActivity with the
                // membership-sheet extra set.
                compose.onNode(hasAnyAncestor(isDialog()) and hasClickAction()).performClick()
                scenario.onActivity { assertTrue(shadowOf(it).nextStartedActivity.getBooleanExtra(MainActivity.EXTRA_OPEN_MEMBERSHIP_SHEET, false)) }
            }
        } finally {
            // stop(0) shuts the server at once, even when the test failed.
            server.stop(0)
        }
    }

    @Test fun aVipWithMemoryGoesThroughVisionAndTheMemoryBranch() {
        runBlocking { prefs.setIsVip(true); prefs.setAiMemoryEnabled(true) }
        // Counted before launch so the assertion sees only this run: exactly one more vision
        // request.
        val visionCalls = StubBackend.log.count { it == "POST /v1/vision-understanding" }
        ActivityScenario.launch<ReplyPanelActivity>(panelIntent(4L).putExtra(ReplyPanelActivity.EXTRA_CHAT_MESSAGES, "[图片聊天]")
            .putExtra(ReplyPanelActivity.EXTRA_IMAGE_URI, screenshotFile().toString())).use {
            waitForText("根据文字")
            assertEquals(visionCalls + 1, StubBackend.log.count { it == "POST /v1/vision-understanding" })
        }
        runBlocking { prefs.setIsVip(false); prefs.setAiMemoryEnabled(false) }
    }

    @Test fun clientErrorsAndQuotaWordsAreNotRetried() {
        // A 401 is not retried; a 503 is.
        assertTrue(ModelApiClient.ApiException(401, "HTTP 401", "").isNonRetryableError())
        assertFalse(ModelApiClient.ApiException(503, "HTTP 503", "").isNonRetryableError())
        assertTrue(ErrorModel("免费额度已用尽", 0).isNonRetryableError())
        assertFalse(ErrorModel("server busy", 500).isNonRetryableError())
    }

    @Test fun copyReplacesPunctuationWithSpacesWhenSet() {
        runBlocking { prefs.setReplacePunctuationWithSpace(true) }
        // With the setting on, the comma becomes a space and the trailing exclamation mark is
        // dropped rather than left as a trailing space: "好的，明天见！" is copied as "好的 明天见".
        copyTextToClipboard(context, "好的，明天见！")
        val clip = context.getSystemService(android.content.ClipboardManager::class.java).primaryClip!!
        assertEquals("好的 明天见", clip.getItemAt(0).text.toString())
        runBlocking { prefs.setReplacePunctuationWithSpace(false) }
    }

    @Test fun theSenderToggleMovesARecognisedMessageToTheOtherSide() {
        val messages = listOf(WeChatMessage(MsgType.TEXT, "Other", "Lin", "在吗"))
        var edited = messages
        // OcrSenderToggle returns an action that the trailing () runs at once; it passes the
        // edited list to the callback, here with message 0's sender changed from Other to Me.
        OcrSenderToggle(messages, 0, messages[0], isMe = false) { edited = it }()
        assertEquals(WeChatMessage(MsgType.TEXT, "Me", "Lin", "在吗"), edited[0])
    }
}
