/*
 * Replaces the whole stored set of allowed packages with the given set.
 */
package com.drateto.chat

import androidx.datastore.preferences.core.MutablePreferences

internal fun setAllowedPackages(preferences: MutablePreferences, packages: Set<String>) {
    preferences[AppPreferences.PREF_ALLOWED_PACKAGES] = packages
}
