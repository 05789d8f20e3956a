/*
 * Forwards the minimum supported version code from every preferences snapshot downstream, emitting
 * 0 when none is stored.
 */
package com.drateto.chat

import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class MinSupportedVersionCodeCollector<T>(
    private val downstream: FlowCollector<Int>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val prefs = value as Preferences
        downstream.emit(prefs[AppPreferences.PREF_MIN_SUPPORTED_VERSION_CODE] ?: 0)
    }
}
