/*
 * Stores the request timeout in a preferences edit exactly as given, without bounds checking.
 */
package com.drateto.chat

import androidx.datastore.preferences.core.MutablePreferences

suspend fun MutablePreferences.setRequestTimeout(timeout: Int) {
    set(AppPreferences.PREF_REQUEST_TIMEOUT, timeout)
}
