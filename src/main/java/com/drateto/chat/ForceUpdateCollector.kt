/*
 * Forwards the force-update flag from each preferences snapshot downstream, emitting false when
 * the flag was never stored.
 */
package com.drateto.chat

import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class ForceUpdateCollector<T>(
    private val downstream: FlowCollector<Boolean>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val prefs = value as Preferences
        downstream.emit(prefs[AppPreferences.PREF_FORCE_UPDATE] ?: false)
    }
}
