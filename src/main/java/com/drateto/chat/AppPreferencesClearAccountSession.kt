/*
 * Logs the account out by resetting the session, token, profile, entitlement and VIP values to
 * fixed defaults instead of removing the keys.
 */
package com.drateto.chat

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun clearAccountSession(preferences: MutablePreferences) {
    preferences[AppPreferences.PREF_IS_LOGGED_IN] = false
    // Credentials and cached JSON are blanked to empty strings, so these keys stay present after
    // logout.
    preferences[AppPreferences.PREF_ACCESS_TOKEN] = ""
    preferences[AppPreferences.PREF_ACCOUNT_IDENTIFIER] = ""
    preferences[AppPreferences.PREF_CURRENT_USER_JSON] = ""
    preferences[AppPreferences.PREF_ENTITLEMENTS_JSON] = ""
    preferences[AppPreferences.PREF_LICENSE_KEY] = ""
    preferences[AppPreferences.PREF_IS_VIP] = false
    preferences[AppPreferences.PREF_VIP_EXPIRE_TIME] = 0L
    // The use count is reset to 10, the same default that decrementRemainingUses assumes when the
    // key is missing.
    preferences[AppPreferences.PREF_REMAINING_USES] = 10
    preferences[AppPreferences.PREF_CAN_CLAIM_REGISTRATION_GIFT] = false
    preferences[AppPreferences.PREF_SHOW_VIP_VALUE_PROMO] = false
}
