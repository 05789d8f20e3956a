/*
 * Writes a reply count under an Int key chosen by the caller, within a preferences edit.
 */
package com.drateto.chat

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences

internal suspend fun MutablePreferences.setReplyCount(key: Preferences.Key<Int>, count: Int) {
    set(key, count)
}
