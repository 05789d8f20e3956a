/*
 * Writes the remaining-uses count into a preferences edit with no range check.
 */
package com.drateto.chat

import androidx.datastore.preferences.core.MutablePreferences

suspend fun MutablePreferences.setRemainingUses(uses: Int) {
    set(AppPreferences.PREF_REMAINING_USES, uses)
}
