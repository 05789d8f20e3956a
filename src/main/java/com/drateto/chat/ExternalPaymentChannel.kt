/*
 * Immutable value for one external payment channel: display text, icon and optional badge, plus
 * nullable app package, deep link, web URL and copy-command targets.
 */
package com.drateto.chat

data class ExternalPaymentChannel(
    val id: String,
    val name: String,
    val platformType: String,
    val iconUrl: String,
    val title: String,
    val subtitle: String,
    val badge: String? = null,
    val jumpMode: String = "schema_preferred",
    val packageName: String? = null,
    val deepLinkUrl: String? = null,
    val webUrl: String? = null,
    val copyCommand: String? = null,
    val sortOrder: Int = 0,
    val enabled: Boolean = true,
)
