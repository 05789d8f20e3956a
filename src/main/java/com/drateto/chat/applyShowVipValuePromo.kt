/*
 * Sets the flag that controls whether the VIP value promo is shown.
 */
package com.drateto.chat

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.applyShowVipValuePromo(show: Boolean) {
    this[AppPreferences.PREF_SHOW_VIP_VALUE_PROMO] = show
}
