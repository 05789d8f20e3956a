package com.drateto.chat

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Returns an edit lambda that stores the floating ball alpha without clamping its range.
 */
fun floatingBallAlphaEdit(alpha: Float): suspend (MutablePreferences) -> Unit = { preferences ->
    preferences[AppPreferences.PREF_FLOATING_BALL_ALPHA] = alpha
}
