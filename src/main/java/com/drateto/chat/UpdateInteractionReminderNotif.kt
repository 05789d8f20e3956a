/*
 * Saves the interaction-reminder setting and asks for notification permission only when it is
 * enabled, then reschedules all reminders in either case.
 */
package com.drateto.chat

import android.content.Context

suspend fun updateInteractionReminderNotif(
    preferences: AppPreferences,
    enabled: Boolean,
    context: Context
) {
    preferences.setInteractionReminderNotifEnabled(enabled)
    if (enabled) {
        NotificationHelper.requestNotificationPermission(context)
    }
    NotificationHelper.scheduleAllInteractionReminders(context, preferences)
}
