/*
 * Builds and posts reminder notifications, and schedules the alarms that lead to them. Hook rows
 * come from DatabaseHelper. scheduleAllInteractionReminders sets or clears one broadcast alarm per
 * hook, aimed at ReminderAlarmReceiver and keyed by the hook id's hashCode.
 * checkAndSendInteractionReminders posts a notification for each overdue hook that has not been
 * notified, then marks it notified. The same hashCode is used as the notification id, so
 * cancelNotificationsForContact can remove both the posted notification and its alarm. Every
 * notification has a copy action, and those given a hook id also get a reschedule action; both
 * open NotificationActionActivity.
 */
package com.drateto.chat

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import com.drateto.chat.db.DatabaseHelper
import com.drateto.chat.db.DbContactMemoryHook
import java.util.Calendar
import kotlinx.coroutines.flow.first

/**
 * Has no mutable state; every call fetches the system services and database helper it needs.
 */
object NotificationHelper {
    /**
     * Shared by the channel created in sendNotification and by every builder; from Android O on, a
     * notification posted to a channel that does not exist is not shown.
     */
    private const val CHANNEL_ID = "drateto_reminders_channel"
    private const val CHANNEL_NAME = "策略备忘与互动提醒"

    /**
     * Asks only on Android 13 and later, where POST_NOTIFICATIONS is a runtime permission. A
     * context that is not an Activity is ignored. The answer comes back to the activity under
     * request code 1001.
     */
    fun requestNotificationPermission(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val activity = context as? Activity
            if (activity != null && activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                activity.requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1001)
            }
        }
    }

    /**
     * The default id is the current time modulo 100000, which lies in 0..99999. For example, a
     * time ending in 1234567 gives id 34567, copy request code 134567 and reschedule request code
     * 234567.
     */
    fun sendNotification(context: Context, title: String, content: String, notificationId: Int = (System.currentTimeMillis() % 100000).toInt(), hookId: String? = null, contactName: String? = null, greetingText: String? = null) {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
        
        // Creating a channel that already exists is allowed, so this runs on every send; the
        // platform keeps any settings the user has changed for that channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                CHANNEL_NAME,
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "发送回复策略备忘通知与互动提醒通知"
                enableVibration(true)
                setShowBadge(true)
            }
            notificationManager.createNotificationChannel(channel)
        }

        // Tapping the notification opens MainActivity on the hooks tab. CLEAR_TOP brings an
        // existing MainActivity in the task to the front instead of stacking a new one.
        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("EXTRA_OPEN_TAB", "hooks")
        }
        // notificationId is the request code, so each id gets its own PendingIntent.
        // FLAG_UPDATE_CURRENT replaces the extras when the same id is used again.
        val pendingIntent = PendingIntent.getActivity(
            context,
            notificationId,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(content)
            .setStyle(NotificationCompat.BigTextStyle().bigText(content))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)

        // This is the text the copy action carries: greetingText, unless it is null or blank, in
        // which case the notification body. For example, greetingText "  " falls back to content.
        val finalGreetingText = greetingText?.takeIf { it.isNotBlank() } ?: content
        
        val copyIntent = Intent(context, NotificationActionActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("EXTRA_ACTION_TYPE", "COPY")
            putExtra("EXTRA_COPY_TEXT", finalGreetingText)
            putExtra("EXTRA_NOTIFICATION_ID", notificationId)
        }
        // The copy and reschedule intents target the same activity with no action, and extras do
        // not count when PendingIntents are matched. The offsets of 100000 and 200000 therefore
        // keep the two actions from collapsing into one PendingIntent, whose extras
        // FLAG_UPDATE_CURRENT would overwrite.
        val copyPendingIntent = PendingIntent.getActivity(
            context,
            100000 + notificationId,
            copyIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        builder.addAction(R.mipmap.ic_launcher, "复制互动消息", copyPendingIntent)

        // Added only when hookId is non-blank. It carries the hook id, the body and the
        // notification id, and falls back to a default label when contactName is null.
        if (!hookId.isNullOrBlank()) {
            val rescheduleIntent = Intent(context, NotificationActionActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                putExtra("EXTRA_ACTION_TYPE", "RESCHEDULE")
                putExtra("EXTRA_HOOK_ID", hookId)
                putExtra("EXTRA_HOOK_CONTENT", content)
                putExtra("EXTRA_CONTACT_NAME", contactName ?: "联系人")
                putExtra("EXTRA_NOTIFICATION_ID", notificationId)
            }
            val reschedulePendingIntent = PendingIntent.getActivity(
                context,
                200000 + notificationId,
                rescheduleIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            builder.addAction(R.mipmap.ic_launcher, "换个时间", reschedulePendingIntent)
        }

        // Posting with an id that is already showing replaces that notification, so a hook
        // notified again under the same hashCode id appears only once.
        notificationManager.notify(notificationId, builder.build())
    }

    /**
     * Works only for notifications posted with hook.id.hashCode() as their id, as
     * checkAndSendInteractionReminders does. Hooks are read from the database, so this must run
     * while the contact's hooks still exist.
     */
    fun cancelNotificationsForContact(context: Context, contactId: String) {
        val notifManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
        val dbHelper = DatabaseHelper.getInstance(context)
        val hooks = dbHelper.getHooksForContact(contactId)
        for (hook in hooks) {
            notifManager.cancel(hook.id.hashCode())
            cancelHookReminder(context, hook.id)
        }
    }

    // --- Hook alarm scheduling (AlarmManager) ---
    fun scheduleHookReminder(context: Context, hookId: String, contactName: String, hookContent: String, triggerTimeStr: String?) {
        // A null, blank or unparseable trigger schedules nothing and leaves any existing alarm for
        // this hook untouched.
        if (triggerTimeStr.isNullOrBlank()) return
        val triggerDate = DatabaseHelper.parseTriggerDate(triggerTimeStr) ?: return

        // 判断如果是仅日期无小时（00:00），设定为当日 09:00:00 作为提醒时间
        val calendar = Calendar.getInstance()
        calendar.time = triggerDate
        // A time parsed as exactly midnight is treated as date-only and moved to 09:00, unless the
        // text itself contains "00:00". For example, text holding only a date parses to 00:00:00
        // and fires at 09:00, while text ending "00:00:00" keeps midnight.
        if (calendar.get(Calendar.HOUR_OF_DAY) == 0 && calendar.get(Calendar.MINUTE) == 0 && calendar.get(Calendar.SECOND) == 0 && !triggerTimeStr.contains("00:00")) {
            calendar.set(Calendar.HOUR_OF_DAY, 9)
        }
        
        val triggerMillis = calendar.timeInMillis
        val currentMillis = System.currentTimeMillis()

        // Past or present times are skipped rather than firing at once; overdue hooks are handled
        // by checkAndSendInteractionReminders.
        if (triggerMillis <= currentMillis) {
            return
        }

        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
        val intent = Intent(context, ReminderAlarmReceiver::class.java).apply {
            action = "com.drateto.chat.ACTION_TRIGGER_HOOK_REMINDER"
            putExtra("HOOK_ID", hookId)
            putExtra("CONTACT_NAME", contactName)
            putExtra("HOOK_CONTENT", hookContent)
        }
        // The request code is hookId.hashCode() and extras are ignored in matching, so calling
        // again for the same hook replaces its alarm instead of adding a second one.
        // cancelHookReminder finds the alarm by the same code and action.
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            hookId.hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        try {
            // From Android 12, exact alarms need permission. Without it, an inexact alarm that is
            // still allowed in doze is set, and it may fire later than triggerMillis. The catch
            // handles the permission being revoked between the check and the call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (alarmManager.canScheduleExactAlarms()) {
                    alarmManager.setExactAndAllowWhileIdle(
                        AlarmManager.RTC_WAKEUP,
                        triggerMillis,
                        pendingIntent
                    )
                } else {
                    alarmManager.setAndAllowWhileIdle(
                        AlarmManager.RTC_WAKEUP,
                        triggerMillis,
                        pendingIntent
                    )
                }
            } else {
                alarmManager.setAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    triggerMillis,
                    pendingIntent
                )
            }
        } catch (e: SecurityException) {
            alarmManager.setAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                triggerMillis,
                pendingIntent
            )
        }
    }

    /**
     * Builds an intent that matches the scheduled one: same component, action and request code,
     * and extras do not matter. FLAG_NO_CREATE returns null when no such PendingIntent exists, so
     * cancelling a hook that was never scheduled does nothing.
     */
    fun cancelHookReminder(context: Context, hookId: String) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
        val intent = Intent(context, ReminderAlarmReceiver::class.java).apply {
            action = "com.drateto.chat.ACTION_TRIGGER_HOOK_REMINDER"
        }
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            hookId.hashCode(),
            intent,
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
        )
        if (pendingIntent != null) {
            alarmManager.cancel(pendingIntent)
            // The PendingIntent itself is also cancelled, so a later FLAG_NO_CREATE lookup for
            // this hook returns null.
            pendingIntent.cancel()
        }
    }

    /**
     * Reads the preference once, then either schedules or cancels each hook's alarm. When the
     * preference is off, every hook's alarm is cancelled; when it is on, hooks already notified
     * lose theirs. A hook with a null trigger time that is not yet notified gets neither.
     */
    suspend fun scheduleAllInteractionReminders(context: Context, appPreferences: AppPreferences) {
        val notifEnabled = appPreferences.interactionReminderNotifEnabled.first()
        val dbHelper = DatabaseHelper.getInstance(context)
        val contacts = dbHelper.getAllHooksWithContacts()

        for (contact in contacts) {
            if (notifEnabled && !contact.isNotified) {
                val trigger = contact.triggerTime
                if (trigger != null) {
                    scheduleHookReminder(
                        context = context,
                        hookId = contact.id,
                        contactName = contact.contactName,
                        hookContent = contact.hookContent,
                        triggerTimeStr = trigger
                    )
                }
            } else {
                // 若互动提醒通知已关闭，或者已通知过，清除旧的定时信号
                cancelHookReminder(context, contact.id)
            }
        }
    }

    /**
     * Posts a notification for each hook that is not yet notified and whose trigger isHookOverdue
     * reports as past, then marks it notified so later runs skip it. The copy text prefers the
     * suggested reply and falls back to the hook content.
     */
    suspend fun checkAndSendInteractionReminders(context: Context, appPreferences: AppPreferences) {
        val notifEnabled = appPreferences.interactionReminderNotifEnabled.first()
        if (!notifEnabled) return

        val dbHelper = DatabaseHelper.getInstance(context)
        val contacts = dbHelper.getAllHooksWithContacts()

        for (contact in contacts) {
            if (!contact.isNotified) {
                val trigger = contact.triggerTime
                if (trigger != null && DatabaseHelper.isHookOverdue(trigger)) {
                    val message = "与 ${contact.contactName} 关于「${contact.hookContent}」的提醒时间已到，快去跟 TA 聊天吧！"
                    sendNotification(
                        context = context,
                        title = "互动提醒",
                        content = message,
                        notificationId = contact.id.hashCode(),
                        hookId = contact.id,
                        contactName = contact.contactName,
                        greetingText = contact.suggestedReply ?: contact.hookContent
                    )
                    dbHelper.markHookAsNotified(contact.id)
                }
            }
        }
    }

    /**
     * Inserts a test hook due delaySeconds from now, using the first contact or a fixed test
     * contact when there are none, and schedules its alarm. A delaySeconds of zero or less gives a
     * time that is not in the future, so no alarm is set. For example, a 30-second delay at
     * 12:00:00 shows "12:00:30" in the toast.
     */
    fun createTestHookReminder(context: Context, delaySeconds: Long, label: String, showToast: Boolean = true) {
        val dbHelper = DatabaseHelper.getInstance(context)
        val firstContact = dbHelper.getAllContacts().firstOrNull()
        val contactId = firstContact?.contactId ?: "test_contact_01"
        val contactName = firstContact?.name ?: "测试好友"

        val triggerMillis = System.currentTimeMillis() + delaySeconds * 1000L
        val sdf = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.CHINA)
        val triggerTimeStr = sdf.format(java.util.Date(triggerMillis))
        val createdTimeStr = sdf.format(java.util.Date())
        val hookId = "test_hook_" + System.currentTimeMillis()

        val testHook = DbContactMemoryHook(
            id = hookId,
            contactId = contactId,
            hookContent = "测试提醒（${label}后）",
            triggerTime = triggerTimeStr,
            suggestedReply = "嗨，测试提醒（${label}后）时间到啦！",
            createdAt = createdTimeStr,
            isNotified = false
        )
        // The hook is inserted before scheduling so that later runs of
        // scheduleAllInteractionReminders and checkAndSendInteractionReminders also see it.
        dbHelper.insertHook(testHook)

        scheduleHookReminder(
            context = context,
            hookId = hookId,
            contactName = contactName,
            hookContent = testHook.hookContent,
            triggerTimeStr = triggerTimeStr
        )

        // substring(11) drops the "yyyy-MM-dd " prefix and leaves HH:mm:ss.
        if (showToast) android.widget.Toast.makeText(context, "已创建 $label 后的测试提醒 (${triggerTimeStr.substring(11)})", android.widget.Toast.LENGTH_SHORT).show()
    }
}
