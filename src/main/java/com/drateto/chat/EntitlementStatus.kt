package com.drateto.chat

/**
 * Free or VIP, as the account state shows it.
 */
internal enum class EntitlementStatus {
    Free,
    Vip
}
