package com.drateto.chat

import androidx.datastore.preferences.core.MutablePreferences

/**
 * The flag is written directly under PREF_OMIT_PERIOD, with no conversion.
 */
suspend fun MutablePreferences.setOmitPeriod(omit: Boolean) {
    set(AppPreferences.PREF_OMIT_PERIOD, omit)
}
