/*
 * Stores the gender string unchanged into the preferences edit.
 */
package com.drateto.chat

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.applyUserGender(gender: String) {
    this[AppPreferences.PREF_USER_GENDER] = gender
}
