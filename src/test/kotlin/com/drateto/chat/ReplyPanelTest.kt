package com.drateto.chat

import android.content.Intent
import android.graphics.Bitmap
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ReplyPanelTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()
    private val prefs = AppPreferences(context)

    @Before fun pointAtBackend() = runBlocking {
        StubBackend.pointAppAt(prefs)
        ReplyRepository.clear(true)
    }

    private fun panelIntent(timestamp: Long) = Intent(context, ReplyPanelActivity::class.java)
        .putExtra(ReplyPanelActivity.EXTRA_CONTACT_NAME, "Anna")
        .putExtra(ReplyPanelActivity.EXTRA_TIMESTAMP, timestamp)

    private fun waitForText(text: String) = compose.waitUntil(20_000) {
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test fun chatTextGetsThreeOptionsAndCopyPutsOneOnTheClipboard() {
        ActivityScenario.launch<ReplyPanelActivity>(
            panelIntent(1L).putExtra(ReplyPanelActivity.EXTRA_CHAT_MESSAGES, "other: 周末去爬山吗？")
        ).use {
            waitForText("我认真想了想")
            compose.onNodeWithText("【局势】对方说：周末去爬山吗？", substring = true).assertExists()
            compose.onNodeWithText("这个我得好好回你一下", substring = true).performClick()
            val clip = context.getSystemService(android.content.ClipboardManager::class.java).primaryClip!!
            assertEquals("哈哈，「周末去爬山吗？」这个我得好好回你一下", clip.getItemAt(0).text.toString())
        }
    }

    @Test fun screenshotGoesThroughTheSessionWithTheImage() {
        val file = File(context.cacheDir, "shot.jpg")
        file.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, it) }
        ImageReplyContextStore.put(2L, android.net.Uri.fromFile(file).toString(), false)
        ActivityScenario.launch<ReplyPanelActivity>(
            panelIntent(2L).putExtra(ReplyPanelActivity.EXTRA_CHAT_MESSAGES, "[图片聊天]")
                .putExtra(ReplyPanelActivity.EXTRA_IMAGE_URI, android.net.Uri.fromFile(file).toString())
        ).use {
            waitForText("根据截图")
            assertEquals(true, ReplyRepository.freeRemainingFlow.value?.toInt()?.let { it < 10 })
        }
    }
}
