package com.drateto.chat

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Stores the entitlements JSON string exactly as passed in, without parsing it first.
 */
fun entitlementsJsonEdit(rawJson: String): suspend (MutablePreferences) -> Unit = { preferences ->
    preferences[AppPreferences.PREF_ENTITLEMENTS_JSON] = rawJson
}
