/*
 * Stores the VIP expiry time as a Long, replacing any earlier value.
 */
package com.drateto.chat

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.applyVipExpireTime(time: Long) {
    this[AppPreferences.PREF_VIP_EXPIRE_TIME] = time
}
