/*
 * Entitlement state: VIP flag, nullable expiry, remaining and total free uses, raw JSON.
 */
package com.drateto.chat

data class EntitlementInfo(
    val isVip: Boolean,
    val expiresAt: Long?,
    val remainingUses: Int,
    val totalFreeUses: Int,
    val rawJson: String = ""
)
