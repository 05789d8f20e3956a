/*
 * Saves the strategy-memo setting and requests notification permission only when it is enabled;
 * nothing is rescheduled.
 */
package com.drateto.chat

import android.content.Context

suspend fun updateStrategyMemoNotif(
    preferences: AppPreferences,
    enabled: Boolean,
    context: Context
) {
    preferences.setStrategyMemoNotifEnabled(enabled)
    if (enabled) {
        NotificationHelper.requestNotificationPermission(context)
    }
}
