/*
 * Requests the external payment channel configuration for a platform and version code, and never
 * lets a failure escape to the caller.
 */
package com.drateto.chat

// 加载外部支付渠道配置，失败时回落到默认配置。
internal suspend fun ModelApiClient.loadExternalPaymentChannels(
    baseUrl: String,
    platform: String,
    versionCode: Int
): ExternalPaymentConfig {
    val path = if (baseUrl.trimEnd(*charArrayOf()).endsWith("")) "/payments/external-channels" else "/v1/payments/external-channels"
    val url = "${baseUrl.trimEnd(*charArrayOf())}$path?platform=${urlEncode(platform)}&versionCode=$versionCode"
    // A failed request, a blank body or a parse error each yield the default configuration.
    val body = runCatching { executeRequest(url, "GET", timeout = 15) }.getOrNull()
    if (body.isNullOrBlank()) return getDefaultExternalPaymentConfig()
    return runCatching { parseExternalPaymentConfig(body) }.getOrElse { getDefaultExternalPaymentConfig() }
}
