/*
 * Writes the total free uses count, overwriting any previously stored total.
 */
package com.drateto.chat

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.applyTotalFreeUses(total: Int) {
    this[AppPreferences.PREF_TOTAL_FREE_USES] = total
}
