/*
 * Returns an edit lambda that writes the relation string under whatever key the caller supplies.
 */
package com.drateto.chat

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences

fun contactRelationEdit(
    key: Preferences.Key<String>,
    relation: String,
): suspend (MutablePreferences) -> Unit = { preferences ->
    preferences[key] = relation
}
