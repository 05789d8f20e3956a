/*
 * Carries an account's VIP flag, an optional expiry, a remaining count and an optional license
 * key.
 */
package com.drateto.chat

data class IdentityInfo(
    val isVip: Boolean,
    val expiresAt: Long?,
    val remaining: Int,
    val licenseKey: String? = null
)
