/*
 * Turns each preferences snapshot into one API base URL and passes it downstream. A missing or
 * zero mode gives the built-in default URL. Any other mode tries the trimmed explicit URL first,
 * then the first non-blank saved URL, then the default.
 */
package com.drateto.chat

import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences
import org.json.JSONArray

class ApiBaseUrlMapCollector<T>(
    private val downstream: FlowCollector<String>,
    private val appPreferences: AppPreferences
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val prefs = value as Preferences
        val mode =
            prefs[AppPreferences.PREF_API_BASE_URL_MODE] ?: 0
        // Example: mode 2, a blank explicit URL and saved list ["  ", " a "] emit "a".
        val usingCustom = mode != 0
        val explicit =
            prefs[AppPreferences.PREF_CUSTOM_API_BASE_URL]?.trim().orEmpty()
        val jsonArr = prefs[AppPreferences.PREF_CUSTOM_API_BASE_URLS] ?: "[]"
        val base = if (!usingCustom) {
            "https://app.chatservice.example"
        } else {
            // Saved URLs are a JSON array; unparsable data counts as no saved URLs
            val fromList = runCatching {
                val array = JSONArray(jsonArr)
                buildList<String> {
                    for (i in 0 until array.length()) {
                        val url = array.optString(i).trim()
                        if (url.isNotBlank()) add(url)
                    }
                }
            }.getOrDefault(emptyList())
            when {
                explicit.isNotBlank() -> explicit
                // Only the first usable saved entry is ever chosen, and only when the explicit URL
                // is blank.
                fromList.isNotEmpty() -> fromList.first()
                else -> "https://app.chatservice.example"
            }
        }
        downstream.emit(base)
    }
}
