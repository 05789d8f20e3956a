/*
 * Saves the state's text as a custom API base URL, then empties the state.
 */
package com.drateto.chat

import androidx.compose.runtime.MutableState

suspend fun addNewApiBaseUrl(
    preferences: AppPreferences,
    newApiBaseUrl: MutableState<String>,
) {
    preferences.addCustomApiBaseUrl(newApiBaseUrl.value)
    newApiBaseUrl.value = ""
}
