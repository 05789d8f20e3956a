/*
 * Bundles an access token, a nullable gift-claim flag and the raw JSON text.
 */
package com.drateto.chat

data class LoginSmsResult(
    val accessToken: String,
    val canClaimRegistrationGift: Boolean?,
    val rawJson: String
)
