/*
 * Dismisses one notice card by passing its fixed key to dismissHomeNoticeCard.
 */
package com.drateto.chat

internal suspend fun AppPreferences.dismissInteractionReminderNotice() {
    dismissHomeNoticeCard("interaction-reminder-notice")
}
