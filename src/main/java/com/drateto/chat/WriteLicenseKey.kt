/*
 * Stores the license key string in the given mutable preferences as passed.
 */
package com.drateto.chat

import androidx.datastore.preferences.core.MutablePreferences

suspend fun writeLicenseKey(preferences: MutablePreferences, licenseKey: String) {
    preferences[AppPreferences.PREF_LICENSE_KEY] = licenseKey
}
