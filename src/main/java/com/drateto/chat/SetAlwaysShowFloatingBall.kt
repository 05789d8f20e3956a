/*
 * Records whether the floating ball should always be shown, replacing any earlier value.
 */
package com.drateto.chat

import androidx.datastore.preferences.core.MutablePreferences

internal fun setAlwaysShowFloatingBall(preferences: MutablePreferences, alwaysShow: Boolean) {
    preferences[AppPreferences.PREF_ALWAYS_SHOW_FLOATING_BALL] = alwaysShow
}
