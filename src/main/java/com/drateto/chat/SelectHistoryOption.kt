/*
 * Records the option index chosen for a history request in the home history store.
 */
package com.drateto.chat

internal suspend fun selectHistoryOption(appPreferences: AppPreferences, historyRequestId: Long, index: Int) {
    HomeHistoryStore.updateSelectedOption(appPreferences, historyRequestId, index)
}
