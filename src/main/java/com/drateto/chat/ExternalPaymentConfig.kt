/*
 * Groups an on/off flag, an optional notice and a channel list, empty by default.
 */
package com.drateto.chat

data class ExternalPaymentConfig(
    val enabled: Boolean = true,
    val notice: ExternalPaymentNotice? = null,
    val channels: List<ExternalPaymentChannel> = emptyList(),
)
