/*
 * Drives MainActivity under Robolectric into the membership sheet, the trial offer on the home
 * screen and the membership value sheet. After each tap it checks what is left behind: the intent
 * the activity started, the clipboard, the latest toast, the stored VIP flag or an entry in
 * StubBackend.log. AppPreferences and the session outlive a test, so each test signs out first,
 * signs in through signIn before launching, or puts VIP back in a finally block.
 */
package com.drateto.chat

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
class MembershipTest {
    // The v2 rule runs the screens' coroutines on the main thread, as a device does; the
    // refusal is a toast, which needs it.
    @get:Rule val compose = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val prefs = AppPreferences(context)
    /**
     * One session manager, built on the same application context as prefs, is shared by signIn and
     * every logout call.
     */
    private val account = AccountSessionManager(context)

    /**
     * Returns the scenario still open; each caller wraps it in use so the activity is torn down at
     * the end of the test.
     */
    private fun openMembershipSheet() = ActivityScenario.launch<MainActivity>(
        Intent(context, MainActivity::class.java).putExtra(MainActivity.EXTRA_OPEN_MEMBERSHIP_SHEET, true)
    )

    /**
     * Requests a code and then verifies it with the code StubBackend.smsCodeFor reports for that
     * number, the same order the login sheet follows. This all happens before any activity starts,
     * so the screen opens on a signed-in session.
     */
    private fun signIn(phone: String) = runBlocking {
        StubBackend.pointAppAt(prefs); prefs.setIsFirstLaunch(false)
        account.sendLoginCode(phone)
        account.loginWithSms(phone, StubBackend.smsCodeFor(phone))
    }

    @Test fun theSheetListsTheServersChannelsAndATapFollowsEachChannelsJumpMode() {
        runBlocking { StubBackend.pointAppAt(prefs); prefs.setIsFirstLaunch(false); account.logout() }
        openMembershipSheet().use { scenario ->
            compose.click(hasTestTag("channel_taobao"))
            // nextStartedActivity hands back the oldest intent not yet read, so it is read after
            // each tap to pair the intent with the channel that made it.
            scenario.onActivity {
                val opened = shadowOf(it).nextStartedActivity
                assertEquals("taobao://shop.m.taobao.com/shop", opened.dataString)
                // This channel's tap opens its link in one named app package; the next channel
                // opens a web link and puts text on the clipboard instead.
                assertEquals("com.taobao.taobao", opened.`package`)
            }
            compose.click(hasTestTag("channel_jd"))
            scenario.onActivity {
                assertEquals("https://item.m.jd.com/product/1.html", shadowOf(it).nextStartedActivity.dataString)
                val clipboard = it.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                assertEquals("会员卡", clipboard.primaryClip!!.getItemAt(0).text)
            }
        }
    }

    @Test fun aVipUserSeesTheMemberState() {
        // Only this test makes a user VIP, and it keeps the session refresh from undoing that by
        // pointing the app at a closed local port.
        runBlocking {
            account.logout(); prefs.setIsFirstLaunch(false)
            prefs.setCustomApiBaseUrl("http://127.0.0.1:9"); prefs.setApiBaseUrlMode(1)
            prefs.setIsVip(true)
        }
        try {
            openMembershipSheet().use {
                compose.waitFor(hasText("会员权益已开通"))
                compose.waitFor(hasText("已开通会员"))
                // No node with the purchase-channel heading means the channel list is not shown to
                // a VIP user.
                assertEquals(0, compose.onAllNodes(hasText("选择购买渠道")).fetchSemanticsNodes().size)
            }
        } finally {
            // Runs even when an assertion fails, so later tests start with a free user.
            runBlocking { prefs.setIsVip(false) }
        }
    }

    @Test fun theTrialClaimIsRefusedAndTheUserStaysFree() {
        signIn("13800000030")
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitFor(hasText("领取 7 天体验会员"))
            compose.click(hasText("领取"))
            // The refusal arrives only as a toast, so the test polls ShadowToast for the latest
            // text rather than looking for a node.
            compose.waitUntil(10_000) { ShadowToast.getTextOfLatestToast() == "体验会员活动暂不可领取" }
            assertFalse(runBlocking { prefs.isVip.first() })
        }
        runBlocking { account.logout() }
    }

    @Test fun theValueSheetPostsItsCloseEventWhenItGoes() {
        signIn("13800000031")
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.click(hasTestTag("home_settings"))
            // The tapped label ends with the last four digits of the signed-in number,
            // 13800000031.
            compose.click(hasText("用户0031"))
            compose.waitFor(hasText("继续保留服务"))
        }
        // The wait sits after the use block: the close event is expected once the scenario has
        // torn down the activity and its sheet.
        compose.waitUntil(10_000) { StubBackend.log.any { it == "event trial_expired/membership_value_close" } }
        runBlocking { account.logout() }
    }
}
