/*
 * Covers interaction reminders for one contact hook due a day ahead, saved again before every
 * test. Scheduling puts one alarm on AlarmManager, ReminderAlarmReceiver turns that broadcast into
 * at most one notification and marks the hook notified, and the notification opens the contacts
 * tab. Other tests cover the disabled setting, the developer options test hook, and moving a hook
 * through NotificationActionActivity and calculateRescheduleOptions. Notifications and database
 * rows outlive a test, so counts are compared with a count taken just before.
 */
package com.drateto.chat

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.os.Looper
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.drateto.chat.db.DatabaseHelper
import com.drateto.chat.db.DbContact
import com.drateto.chat.db.DbContactMemoryHook
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class RemindersTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()
    private val prefs = AppPreferences(context)
    private val db = DatabaseHelper.getInstance(context)
    /**
     * Local-time pattern used for hook trigger times; rescheduleMovesTheTriggerTime looks for its
     * "09:30:00" ending.
     */
    private val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)

    @Before fun contactWithAHookTomorrow() {
        db.saveContact(DbContact(contactId = "c1", name = "Anna", createdAt = "x", updatedAt = "x"))
        // 86,400,000 ms is 24 hours, so the hook falls due at this time tomorrow.
        db.insertHook(DbContactMemoryHook("h1", "c1", "问问面试结果", format.format(Date(System.currentTimeMillis() + 86_400_000)), "面试怎么样？", "x"))
    }

    private fun notifications() = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications

    private fun fireAlarm() {
        // An explicit broadcast to ReminderAlarmReceiver with the hook's id, contact name and
        // content as extras.
        context.sendBroadcast(Intent("com.drateto.chat.ACTION_TRIGGER_HOOK_REMINDER").setClass(context, ReminderAlarmReceiver::class.java)
            .putExtra("HOOK_ID", "h1").putExtra("CONTACT_NAME", "Anna").putExtra("HOOK_CONTENT", "问问面试结果"))
        // The receiver's work may finish later than the send, so the main looper is drained 40
        // times with 25 ms pauses, about a second in all.
        repeat(40) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(25) }
    }

    @Test fun aHookGetsAnAlarmWhoseBroadcastNotifiesOnce() {
        runBlocking { NotificationHelper.scheduleAllInteractionReminders(context, prefs) }
        val alarms = shadowOf(context.getSystemService(AlarmManager::class.java)).scheduledAlarms
        // Alarms are matched through their PendingIntent's saved intent; exactly one must carry
        // h1.
        assertEquals(1, alarms.count { shadowOf(it.operation).savedIntent.getStringExtra("HOOK_ID") == "h1" })
        val before = notifications().size
        fireAlarm()
        assertEquals(before + 1, notifications().size)
        assertTrue(db.getAllHooksWithContacts().single { it.id == "h1" }.isNotified)
        // Firing again once isNotified is set must post nothing new.
        fireAlarm()
        assertEquals(before + 1, notifications().size)
        // A cold start from the notification opens the contacts tab.
        runBlocking { prefs.setIsFirstLaunch(false) }
        // Launches the notification's own content intent, as a tap from a cold start would; the
        // wait passes once the contacts fragment exists and is not hidden.
        ActivityScenario.launch<MainActivity>(shadowOf(notifications().last().contentIntent).savedIntent).use { main ->
            compose.waitUntil(10_000) { var shown = false; main.onActivity { shown = it.supportFragmentManager.findFragmentByTag("fragment_contacts")?.isHidden == false }; shown }
        }
    }

    @Test fun theDeveloperOptionsTestReminderNotifiesWhenItsAlarmFires() {
        // Sets the debuggable flag on the app's ApplicationInfo before MainActivity starts and
        // developer options are opened.
        context.applicationInfo.flags = context.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        runBlocking { StubBackend.pointAppAt(prefs); prefs.setIsFirstLaunch(false) }
        val alarms = shadowOf(context.getSystemService(AlarmManager::class.java))
        // The newest alarm whose hook id starts with test_hook_; the !! throws if any scheduled
        // alarm lacks a HOOK_ID extra.
        fun testAlarm() = alarms.scheduledAlarms.lastOrNull { shadowOf(it.operation).savedIntent.getStringExtra("HOOK_ID")!!.startsWith("test_hook_") }
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.click(hasTestTag("home_settings"))
            compose.click(hasText("开发者选项"))
            compose.click(hasText("重新插入测试任务"))
            compose.waitUntil(10_000) { testAlarm() != null }
        }
        val before = notifications().size
        // Sends the alarm's PendingIntent directly, which is what AlarmManager does when the alarm
        // goes off.
        testAlarm()!!.operation!!.send()
        repeat(40) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(25) }
        assertEquals(before + 1, notifications().size)
    }

    @Test fun aDisabledSettingPostsNone() {
        runBlocking { prefs.setInteractionReminderNotifEnabled(false) }
        val before = notifications().size
        fireAlarm()
        // With the setting off, firing posts nothing.
        assertEquals(before, notifications().size)
        runBlocking { prefs.setInteractionReminderNotifEnabled(true) }
    }

    @Test fun rescheduleMovesTheTriggerTime() {
        val intent = Intent(context, NotificationActionActivity::class.java).putExtra("EXTRA_ACTION_TYPE", "RESCHEDULE")
            .putExtra("EXTRA_HOOK_ID", "h1").putExtra("EXTRA_HOOK_CONTENT", "问问面试结果").putExtra("EXTRA_CONTACT_NAME", "Anna")
        ActivityScenario.launch<NotificationActionActivity>(intent).use {
            compose.waitUntil(5_000) { compose.onAllNodes(hasText("明天早上", substring = true)).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("明天早上", substring = true).performClick()
            // Polls up to 40 times until the stored trigger time ends with 09:30:00, the
            // tomorrow-morning slot.
            repeat(40) { if (!db.getHooksForContact("c1").single { it.id == "h1" }.triggerTime!!.endsWith("09:30:00")) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(25) } }
        }
        // The last reschedule option is tomorrow at 09:30:00, as the next test checks.
        assertEquals(calculateRescheduleOptions().last().targetTimeString, db.getHooksForContact("c1").single { it.id == "h1" }.triggerTime)
    }

    @Test fun rescheduleOptionsLeaveOutPastSlotsAndEndTomorrowMorning() {
        val options = calculateRescheduleOptions()
        val now = System.currentTimeMillis()
        // Every offered slot lies after now and the list is sorted by time; run at 10:00, no slot
        // before 10:00 appears, and the last is tomorrow's date followed by 09:30:00.
        assertTrue(options.all { it.targetMs > now })
        val tomorrow = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, 1) }
        assertEquals(SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(tomorrow.time) + " 09:30:00", options.last().targetTimeString)
        assertEquals(options.sortedBy { it.targetMs }, options)
    }
}
