/*
 * Immutable session view returned by refreshSession and getPersistedSessionSnapshot.
 */
package com.drateto.chat

data class AccountSessionSnapshot(
    val isLoggedIn: Boolean,
    val accessToken: String,
    val currentUser: CurrentUser?,
    val entitlements: EntitlementInfo?,
    val deviceId: String,
    val canClaimRegistrationGift: Boolean = false
)
