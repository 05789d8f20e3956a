/*
 * Entitlement level; HomeAccountUiState.isVip is true only for Vip.
 */
package com.drateto.chat

enum class HomeEntitlementStatus {
    Free,
    Vip,
}
