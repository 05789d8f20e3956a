/*
 * Forwards the latest version code from every preferences snapshot, emitting 0 when none is
 * stored, even if unchanged.
 */
package com.drateto.chat

import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class LatestVersionCodeCollector<T>(
    private val downstream: FlowCollector<Int>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val prefs = value as Preferences
        downstream.emit(prefs[AppPreferences.PREF_LATEST_VERSION_CODE] ?: 0)
    }
}
