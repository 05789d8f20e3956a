/*
 * Account state for the UI, built from login status, entitlement status, identifier and VIP
 * expiry.
 */
package com.drateto.chat

internal data class AccountUiState(
    val accountStatus: AccountStatus,
    val entitlementStatus: EntitlementStatus,
    val identifier: String,
    val vipExpireTime: Long,
) {
    val isLoggedIn: Boolean get() = accountStatus == AccountStatus.LoggedIn
    val isGuest: Boolean get() = accountStatus == AccountStatus.Guest

    fun isVip(): Boolean {
        return entitlementStatus == EntitlementStatus.Vip
    }

    /**
     * An expiry still in the future grants access even when the entitlement status is not Vip.
     */
    val hasVipAccess: Boolean get() = isVip() || vipExpireTime > System.currentTimeMillis()
}
