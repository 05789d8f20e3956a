/*
 * Captures the claim flag now and writes it to the registration-gift preference when the returned
 * edit block runs.
 */
package com.drateto.chat

import androidx.datastore.preferences.core.MutablePreferences

fun canClaimRegistrationGiftEdit(canClaim: Boolean): suspend (MutablePreferences) -> Unit = { preferences ->
    preferences[AppPreferences.PREF_CAN_CLAIM_REGISTRATION_GIFT] = canClaim
}
