/*
 * Snapshot of account and entitlement status, identifier and VIP expire time. The flags only
 * compare enums, so isGuest and isLoggedIn never agree, and isVip ignores vipExpireTime.
 */
package com.drateto.chat

data class HomeAccountUiState(
    val accountStatus: HomeAccountStatus,
    val entitlementStatus: HomeEntitlementStatus,
    val identifier: String,
    val vipExpireTime: Long,
) {
    val isGuest: Boolean
        get() = accountStatus == HomeAccountStatus.Guest
    val isLoggedIn: Boolean
        get() = accountStatus == HomeAccountStatus.LoggedIn
    val isVip: Boolean
        get() = entitlementStatus == HomeEntitlementStatus.Vip
}
