/*
 * Exercises the contacts feature against a real DatabaseHelper and StubBackend. Some tests work
 * through the Compose UI of MainActivity: they open the contacts tab, act on a contact's detail,
 * and poll the database until the change lands. Others trigger memory work directly:
 * ReplyGenerator starts an extraction task, MainActivity syncs pending tasks when it resumes, and
 * MemoryService merges results into the contact. Task bookkeeping, such as pending task ids and
 * the history sent for each task, lives in AppPreferences. Contacts are created straight in the
 * database with the id "c-" plus the name.
 */
package com.drateto.chat

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.drateto.chat.db.DatabaseHelper
import com.drateto.chat.db.DbContact
import com.drateto.chat.db.DbContactMemory
import com.drateto.chat.db.DbContactSummary
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import kotlinx.coroutines.launch

// A tall screen, so the contact list and the detail sheet are laid out whole.
@Config(qualifiers = "h2000dp")
@RunWith(AndroidJUnit4::class)
class ContactsTest {
    /**
     * The rule launches nothing by itself; each test starts its activity with ActivityScenario,
     * and the rule finds that activity's composition.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()
    private val prefs = AppPreferences(context)
    private val db = DatabaseHelper.getInstance(context)

    /**
     * Screens here also wait on the database or the stub, so waits get 15 s instead of the
     * helper's 10 s default.
     */
    private fun waitFor(matcher: SemanticsMatcher) = compose.waitFor(matcher, 15_000)

    /**
     * Clicks without scrolling first.
     */
    private fun click(matcher: SemanticsMatcher) = compose.click(matcher, scroll = false, timeoutMillis = 15_000)

    /**
     * The row tag is "contact_" plus the display name, so the name must match the one saved with
     * newContact or seeded.
     */
    private fun openContactFromTheTab(name: String) {
        click(hasContentDescription("联系人"))
        click(hasTestTag("contact_$name"))
    }

    /**
     * Logs in through the stub and clears the first-launch flag, so later steps start from a
     * signed-in user.
     */
    private fun signIn(phone: String) = runBlocking {
        StubBackend.pointAppAt(prefs); prefs.setIsFirstLaunch(false)
        AccountSessionManager(context).run { sendLoginCode(phone); loginWithSms(phone, StubBackend.smsCodeFor(phone)) }
    }

    /**
     * The id comes from the name, so lookups by id need only the name, as in "Rui" giving "c-Rui".
     */
    private fun newContact(name: String): String {
        db.saveContact(DbContact(contactId = "c-$name", name = name, createdAt = "2026-12-01", updatedAt = "2026-12-01"))
        return "c-$name"
    }

    /**
     * Each pair becomes a TEXT message with that role and the contact's name as sender. For
     * example, ("Me", "在吗") and ("Me", "还在忙吗") are later stored as the sending history
     * "我：在吗\n我：还在忙吗".
     */
    private fun extractFor(name: String, vararg lines: Pair<String, String>) = runBlocking {
        ReplyGenerator(ModelApiClient(), prefs).performBackgroundMemoryExtraction(
            context, name, lines.map { (role, text) -> WeChatMessage(MsgType.TEXT, role, name, text) }
        )
    }

    @Test fun seededContactsShowInTheTabAndOpenTheirDetailWithTheUpgradePromptForAFreeUser() {
        // Logging out makes the user a free one, which is the case whose upgrade prompt the test
        // expects.
        runBlocking { StubBackend.pointAppAt(prefs); prefs.setIsFirstLaunch(false); AccountSessionManager(context).logout() }
        // The seeding action ends with a toast on the main thread, which is this test's thread.
        kotlinx.coroutines.GlobalScope.launch(kotlinx.coroutines.Dispatchers.IO) { seedSampleContactsAndMemories(context) }
        ActivityScenario.launch(MainActivity::class.java).use {
            // The toast is used as the signal that seeding on the IO thread has finished, so the
            // contact exists before the tab is opened.
            compose.waitUntil(10_000) { ShadowToast.getLatestToast() != null }
            openContactFromTheTab("林婉清")
            waitFor(hasText("开通会员，开启 AI 长期记忆"))
        }
    }

    @Test fun editingAProfileFieldAndDeletingTheContactReachTheDatabase() {
        runBlocking { StubBackend.pointAppAt(prefs); prefs.setIsFirstLaunch(false) }
        val id = newContact("Rui")
        ActivityScenario.launch(MainActivity::class.java).use {
            openContactFromTheTab("Rui")
            // "+city" is the chip shown for the empty city field, and tapping it opens the edit
            // dialog.
            click(hasText("+city"))
            waitFor(hasText("编辑城市"))
            // The match is limited to text fields inside the dialog, so the input cannot land in a
            // field behind it.
            compose.onAllNodes(hasSetTextAction() and hasAnyAncestor(isDialog())).onFirst().performTextInput("成都")
            click(hasText("保存"))
            // The check is the stored row itself, polled until the save reaches it.
            compose.waitUntil(10_000) { db.getContactById(id)?.city == "成都" }
            // A cancelled delete leaves the detail open.
            click(hasText("删除"))
            click(hasText("取消"))
            compose.waitForIdle()
            // Seeing "+age" again proves the detail is still open after the cancel.
            waitFor(hasText("+age"))
            click(hasText("删除"))
            click(hasText("确认删除"))
            // A confirmed delete removes the row, so lookup returns null rather than a flagged
            // contact.
            compose.waitUntil(10_000) { db.getContactById(id) == null }
        }
    }

    @Test fun extractionAndSyncAgainstTheServerAddTheContactsMemoriesAndAHook() {
        signIn("13800000040")
        val id = newContact("Lin")
        // One history row is stored beforehand, so the count check after the merge shows that
        // history survived the rewrite.
        db.saveChatHistory(id, null, "对方：我下周去杭州出差", null, "好的，注意安全")
        extractFor("Lin", "Other" to "我下周去杭州出差", "Me" to "好的，注意安全")
        // Extraction does not produce memories at once. It marks the contact "updating", and the
        // results arrive only through the later sync.
        assertEquals("updating", db.getContactById(id)!!.memoryTaskStatus)
        // The main screen syncs the memory tasks when it resumes.
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitUntil(15_000) { db.getMemoriesForContact(id).isNotEmpty() && db.getHooksForContact(id).isNotEmpty() }
        }
        assertTrue(db.getMemoriesForContact(id).any { it.content.contains("杭州") })
        // The merge rewrites the contact and keeps its chat history.
        assertEquals(1, db.getChatHistoryForContact(id).size)
        // Ends signed out so the next test does not inherit this user.
        runBlocking { AccountSessionManager(context).logout() }
    }

    /**
     * The stub is expected to fail this task. The sync must then move the task's sending history
     * back into the contact's pending history, leaving no memories.
     */
    @Test fun aFailedTaskRollsItsSentHistoryBackIntoThePendingHistory() {
        signIn("13800000041")
        val id = newContact("Mo")
        extractFor("Mo", "Me" to "在吗", "Me" to "还在忙吗")
        // The extraction records its task id on the contact, and that id keys the sending history
        // in prefs.
        val taskId = db.getContactById(id)!!.memoryTaskId!!
        assertEquals("我：在吗\n我：还在忙吗", runBlocking { prefs.getSendingHistory(taskId).first() })
        ActivityScenario.launch(MainActivity::class.java).use {
            // The set is re-read on every poll. The task leaving it marks the end of the sync for
            // this task.
            compose.waitUntil(15_000) { taskId !in runBlocking { prefs.pendingMemoryTaskIds.first() } }
        }
        assertEquals("", runBlocking { prefs.getSendingHistory(taskId).first() })
        // Only containment is checked, so any other text around the restored history does not
        // matter.
        assertTrue(db.getContactById(id)!!.pendingMemoryHistory!!.contains("我：在吗\n我：还在忙吗"))
        assertNull(db.getMemoriesForContact(id).firstOrNull())
        runBlocking { AccountSessionManager(context).logout() }
    }

    /**
     * Needs no login and no activity. It seeds one memory and a pending history, then merges a
     * result that carries only a profile city.
     */
    @Test fun aProfileOnlyResultKeepsTheMemoriesAndThePendingHistory() {
        val id = newContact("Yu")
        // The empty summary and the empty hook list leave the stored memory as the only content to
        // check.
        db.mergeContactData(db.getContactById(id)!!, listOf(DbContactMemory("m-Yu", id, "喜欢爬山", "2026-12-01")), emptyList(), DbContactSummary(id, "", "2026-12-01"))
        db.updateContactPendingMemoryHistory(id, "对方：明天见")
        runBlocking { MemoryService.mergeMemoryResult(context, "Yu", "t-Yu", JSONObject().put("profile", JSONObject().put("city", "成都")), prefs) }
        // The profile part of the result is applied, while the memories and the pending history,
        // which the result does not mention, stay as they were.
        assertEquals("成都", db.getContactById(id)!!.city)
        assertEquals(listOf("喜欢爬山"), db.getMemoriesForContact(id).map { it.content })
        assertEquals("对方：明天见", db.getContactById(id)!!.pendingMemoryHistory)
    }
}
