/*
 * Saves the theme mode string as given; no check limits its values.
 */
package com.drateto.chat

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.applyThemeMode(mode: String) {
    this[AppPreferences.PREF_THEME_MODE] = mode
}
