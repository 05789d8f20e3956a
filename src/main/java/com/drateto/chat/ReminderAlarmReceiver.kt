/*
 * Handles reminder alarms and system broadcasts, either posting one interaction reminder or
 * rebuilding the whole reminder schedule. For a hook reminder, it reads the enabled preference,
 * looks the hook up in the database, posts the notification and then marks the hook as notified.
 * Both branches run on an IO coroutine, and goAsync keeps the broadcast alive until finish is
 * called in the finally block.
 */
package com.drateto.chat

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.drateto.chat.db.DatabaseHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class ReminderAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Broadcasts without an action are ignored.
        val action = intent.action ?: return
        when (action) {
            "com.drateto.chat.ACTION_TRIGGER_HOOK_REMINDER" -> {
                // A missing hook id aborts, because the id keys both the notification and the
                // database update, while a missing name or content falls back to a default label.
                val hookId = intent.getStringExtra("HOOK_ID") ?: return
                val contactName = intent.getStringExtra("CONTACT_NAME") ?: "联系人"
                val hookContent = intent.getStringExtra("HOOK_CONTENT") ?: "互动事项"
                
                // The pending result must be finished on every path, including exceptions, which
                // is why finish sits in the finally block.
                val pendingResult = goAsync()
                CoroutineScope(Dispatchers.IO).launch {
                    try {
                        val preferences = AppPreferences(context)
                        val isReminderEnabled = preferences.interactionReminderNotifEnabled.first()
                        if (isReminderEnabled) {
                            // 检查该事项是否已发送过提醒
                            val dbHelper = DatabaseHelper.getInstance(context)
                            val hookItem = dbHelper.getAllHooksWithContacts().find { it.id == hookId }
                            // A hook missing from the database is still notified, and only an
                            // existing hook with isNotified set is skipped.
                            if (hookItem == null || !hookItem.isNotified) {
                                val body = "与 $contactName 关于「$hookContent」的提醒时间已到，快去跟 TA 聊天吧！"
                                NotificationHelper.sendNotification(
                                    context = context,
                                    title = "互动提醒",
                                    content = body,
                                    notificationId = hookId.hashCode(),
                                    hookId = hookId,
                                    greetingText = hookItem?.suggestedReply ?: hookContent
                                )
                                // 发布通知后，标记该事项已通知
                                dbHelper.markHookAsNotified(hookId)
                            }
                        }
                    } finally {
                        pendingResult.finish()
                    }
                }
            }
            "com.drateto.chat.ACTION_RESCHEDULE_REMINDERS",
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_MY_PACKAGE_REPLACED -> {
                // Boot, app replacement and explicit reschedule requests all rebuild the full
                // reminder schedule.
                val pendingResult = goAsync()
                CoroutineScope(Dispatchers.IO).launch {
                    try {
                        val preferences = AppPreferences(context)
                        NotificationHelper.scheduleAllInteractionReminders(context, preferences)
                    } finally {
                        pendingResult.finish()
                    }
                }
            }
        }
    }
}
