/*
 * Drives the home tab of MainActivity over history records that are written into AppPreferences as
 * JSON before the activity starts. Each test resets the app to a logged-out user on StubBackend,
 * with first launch done and a chosen chat-cleanup mode and option. It then checks the UI or the
 * records stored afterwards. Tests that relaunch the activity several times show that dismissals
 * and saved records persist between launches.
 */
package com.drateto.chat

import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

// A tall screen, so the whole home list is laid out at once.
@Config(qualifiers = "h2000dp")
@RunWith(AndroidJUnit4::class)
class HomeHistoryTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val prefs = AppPreferences(context)
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private val day = 24L * 60 * 60 * 1000

    /**
     * The timestamp is now minus ageDays days, so record(2, 5) is five days old. Every other field
     * is empty or zero, and only the id, the age and the optional contact name differ.
     */
    private fun record(id: Long, ageDays: Int, contactName: String = "") = HomeHistoryRecordPayload(
        id, "", System.currentTimeMillis() - ageDays * day, "", "", false, null, emptyList(), 0, 0, contactName = contactName
    )

    private fun storedIds() = HomeHistoryStore.parseRecords(runBlocking { prefs.homeHistoryJson.first() }).map { it.id }.toSet()

    /**
     * Matches nodes with no test tag, text or content description, which is how the icon-only edit
     * button is singled out.
     */
    private val unlabelled = SemanticsMatcher.keyNotDefined(SemanticsProperties.TestTag) and
        SemanticsMatcher.keyNotDefined(SemanticsProperties.Text) and SemanticsMatcher.keyNotDefined(SemanticsProperties.ContentDescription)

    private fun shown(matcher: SemanticsMatcher) = compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()

    private fun waitFor(matcher: SemanticsMatcher) = compose.waitFor(matcher, 15_000)

    private fun click(matcher: SemanticsMatcher) = compose.click(matcher, timeoutMillis = 15_000)

    /**
     * The cleanup setting and the records are written before any activity starts, so the first
     * composition already sees them.
     */
    private fun startWith(vararg records: HomeHistoryRecordPayload, mode: String = "OFF", option: String = "从不") = runBlocking {
        StubBackend.pointAppAt(prefs); prefs.setIsFirstLaunch(false); AccountSessionManager(context).logout()
        prefs.setChatCleanupMode(mode); prefs.setChatCleanupOption(option)
        prefs.setHomeHistoryJson(HomeHistoryStore.toJson(records.toList()))
    }

    /** Opens the home tab with these records and the given cleanup setting; returns the ids kept. */
    private fun openHomeWith(mode: String, option: String): Set<Long> {
        // The records are 1, 5 and 40 days old.
        startWith(record(1, 1), record(2, 5), record(3, 40), mode = mode, option = option)
        ActivityScenario.launch(MainActivity::class.java).use {
            waitFor(hasTestTag("history_1"))
            // About a second of extra idle time, so cleanup on open can finish before the stored
            // ids are read.
            repeat(20) { compose.waitForIdle(); Thread.sleep(50) }
        }
        return storedIds()
    }

    @Test fun autoCleanRemovesOnlyRecordsPastTheChosenAge() {
        // With FIXED and "3天", the 5- and 40-day records are removed and only the 1-day record
        // remains. "从不" keeps everything, and OFF keeps everything regardless of its option.
        assertEquals(setOf(1L), openHomeWith("FIXED", "3天"))
        assertEquals(setOf(1L, 2L, 3L), openHomeWith("FIXED", "从不"))
        assertEquals(setOf(1L, 2L, 3L), openHomeWith("OFF", "一天"))
    }

    @Test fun aRecordTheReplyPanelSavedShowsAndOpensInThePanelWithItsStoredOptions() {
        startWith()
        val shot = File(context.cacheDir, "home-shot.jpg")
        // An 8×8 JPEG at quality 80, written to the cache, stands as the shared screenshot.
        shot.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, it) }
        // The launcher starts ReplyPanelActivity rather than returning it. The intent is then
        // taken from the application's shadow and launched here.
        runBlocking { ReplyPanelLauncher.launchImageAnalysis(context, Uri.fromFile(shot), "Mia", System.currentTimeMillis()) }
        ActivityScenario.launch<ReplyPanelActivity>(shadowOf(context).nextStartedActivity).use {
            waitFor(hasText("根据截图", substring = true))
            // Waits until the panel has saved its record, since the home tab shows stored records
            // only.
            compose.waitUntil(15_000) { storedIds().isNotEmpty() }
        }
        // From here on no server can be reached: the panel must show what the record stored.
        runBlocking { prefs.setCustomApiBaseUrl("http://127.0.0.1:9") }
        var opened: Intent? = null
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            click(hasText("Mia"))
            // Clicking the record starts the panel from MainActivity, so the intent is read from
            // that activity's shadow.
            scenario.onActivity { opened = shadowOf(it).nextStartedActivity }
        }
        assertEquals(ReplyPanelActivity::class.java.name, opened!!.component!!.className)
        // The reopened panel shows the stored text while the server is unreachable, so the
        // record's stored options are used.
        ActivityScenario.launch<ReplyPanelActivity>(opened).use { waitFor(hasText("根据截图", substring = true)) }
    }

    @Test fun searchNarrowsTheListAndBatchDeleteRemovesOnlyTheSelectedRecords() {
        startWith(record(1, 0, "Anna"), record(2, 0, "Bob"), record(3, 0, "Cleo"))
        ActivityScenario.launch(MainActivity::class.java).use {
            waitFor(hasTestTag("history_3"))
            // Typing "Bob" should hide records 1 and 3 and leave record 2.
            compose.onAllNodes(hasTestTag("history_search")).onFirst().performTextInput("Bob")
            compose.waitUntil(10_000) { !shown(hasTestTag("history_1")) && !shown(hasTestTag("history_3")) }
            assertTrue(shown(hasTestTag("history_2")))
            compose.onAllNodes(hasTestTag("history_search")).onFirst().performTextClearance()
            waitFor(hasTestTag("history_1"))
            // The edit button sits beside the search field.
            click(hasClickAction() and hasAnySibling(hasAnyDescendant(hasTestTag("history_search"))) and unlabelled)
            click(hasTestTag("history_1"))
            click(hasTestTag("history_3"))
            // The button's label carries the selected count, here 2 for records 1 and 3.
            click(hasText("删除 (2)"))
            // hasText matches the whole text, so this waits for the confirm button "删除" and not
            // the "删除 (2)" button behind it.
            waitFor(hasText("删除"))
            compose.onAllNodes(hasText("删除")).onFirst().performClick()
            // Only record 2, which was not selected, is left in storage.
            compose.waitUntil(10_000) { storedIds() == setOf(2L) }
        }
    }

    @Test fun aGuestsGiftNoticeOpensTheLoginSheetAndTheReminderNoticeStaysDismissed() {
        startWith()
        // A claimable gift and enabled reminders make both the gift and reminder notices eligible
        // to show.
        runBlocking { prefs.setCanClaimRegistrationGift(true); prefs.setInteractionReminderNotifEnabled(true) }
        ActivityScenario.launch(MainActivity::class.java).use {
            // As a guest, claiming opens the login sheet and shows a toast instead of granting the
            // gift.
            click(hasText("领取"))
            waitFor(hasText("请输入 11 位手机号"))
            assertEquals("必须绑定手机号或 Apple 账号后方可领取", ShadowToast.getTextOfLatestToast())
        }
        // A fresh launch must remember the reminder dismissal, while the gift notice, which was
        // never dismissed, still shows.
        ActivityScenario.launch(MainActivity::class.java).use {
            click(hasText("不再提醒"))
            compose.waitUntil(10_000) { !shown(hasText("开启通知")) }
        }
        ActivityScenario.launch(MainActivity::class.java).use {
            waitFor(hasText("注册礼包"))
            assertTrue(!shown(hasText("开启通知")))
        }
    }

    @Test fun aDismissedNoticeStaysDismissedAndAFeatureGuidesDetailComesFromTheServer() {
        startWith()
        // A version code one above the build's own makes the update notice appear.
        runBlocking { prefs.setVersionInfo(BuildConfig.VERSION_CODE + 1, "new", "", false, 1, "") }
        ActivityScenario.launch(MainActivity::class.java).use {
            waitFor(hasText("发现新版本"))
            click(hasContentDescription("关闭"))
            compose.waitUntil(10_000) { !shown(hasText("发现新版本")) }
            // The guide's detail text is expected to come from the stub server.
            click(hasText("分享截图即可获得回复"))
            waitFor(hasText("打开相册，选择聊天截图，点分享。"))
        }
        // After a relaunch the closed update notice stays hidden, while the feature guide entry is
        // still there.
        ActivityScenario.launch(MainActivity::class.java).use {
            waitFor(hasText("分享截图即可获得回复"))
            assertTrue(!shown(hasText("发现新版本")))
        }
    }
}
