/*
 * Forwards the latest version name from every preferences snapshot, emitting an empty string when
 * none is stored.
 */
package com.drateto.chat

import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class LatestVersionNameCollector<T>(
    private val downstream: FlowCollector<String>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val prefs = value as Preferences
        downstream.emit(prefs[AppPreferences.PREF_LATEST_VERSION_NAME].orEmpty())
    }
}
