/*
 * Adds noticeId to the value stored under the dismissed home notice ids key.
 */
package com.drateto.chat

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.dismissHomeNoticeCard(noticeId: String) {
  // An absent entry counts as empty, so the first dismissal stores only noticeId.
  this[AppPreferences.PREF_DISMISSED_HOME_NOTICE_IDS] =
    this[AppPreferences.PREF_DISMISSED_HOME_NOTICE_IDS].orEmpty() + noticeId
}
