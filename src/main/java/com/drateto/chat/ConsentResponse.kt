/*
 * Holds a device id and a gift-eligibility flag, kept alongside the raw JSON text.
 */
package com.drateto.chat

data class ConsentResponse(
    val deviceId: String,
    val canClaimRegistrationGift: Boolean,
    val rawJson: String
)
