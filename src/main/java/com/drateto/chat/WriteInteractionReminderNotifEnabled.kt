/*
 * Sets the interaction reminder notification enabled flag in the given mutable preferences.
 */
package com.drateto.chat

import androidx.datastore.preferences.core.MutablePreferences

suspend fun writeInteractionReminderNotifEnabled(
    preferences: MutablePreferences,
    enabled: Boolean
) {
    preferences[AppPreferences.PREF_INTERACTION_REMINDER_NOTIF_ENABLED] = enabled
}
