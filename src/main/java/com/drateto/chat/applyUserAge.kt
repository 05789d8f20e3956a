/*
 * Stores the user's age as given, with no range check applied.
 */
package com.drateto.chat

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.applyUserAge(age: Int) {
    this[AppPreferences.PREF_USER_AGE] = age
}
