/*
 * Saves whether vibration is enabled into a preferences edit.
 */
package com.drateto.chat

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.applyVibrationEnabled(enabled: Boolean) {
    this[AppPreferences.PREF_VIBRATION_ENABLED] = enabled
}
