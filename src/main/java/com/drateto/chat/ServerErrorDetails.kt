/*
 * Turns failed server responses into user-facing text. It takes a title and message out of a JSON
 * error body and supplies Chinese default texts per HTTP status. It also sorts errors into
 * unauthorized, wait-it-out or license-related, using the status code and the text.
 */
package com.drateto.chat

import org.json.JSONObject

data class ServerErrorDetails(
    val title: String? = null,
    val message: String? = null
)

/** Title and message of a JSON error body, also when the JSON stands inside other text. */
fun extractServerErrorDetails(raw: String?): ServerErrorDetails {
    val start = raw?.indexOf('{') ?: -1
    /**
     * The JSON runs from the first '{' to the last '}'. A body with no '}' or with invalid JSON is
     * caught and yields empty details. For example, 'Error: {"title":"t"}' gives the title t.
     */
    val json = (if (start < 0) null else runCatching { JSONObject(raw!!.substring(start, raw.lastIndexOf('}') + 1)) }.getOrNull())
        ?: return ServerErrorDetails()
    /**
     * Fields come from a nested error object when present, else from the top level. The message
     * falls back to detail, then to a top-level error string, and a blank result becomes null.
     */
    val payload = json.optJSONObject("error") ?: json
    return ServerErrorDetails(
        title = payload.optString("title").ifBlank { null },
        message = payload.optString("message").ifBlank { payload.optString("detail") }
            .ifBlank { json.optString("error") }.ifBlank { null }
    )
}

fun extractServerErrorMessage(body: String?): String? = parseErrorMessage(body)

fun getDefaultTitleForStatus(code: Int?): String? = when (code) {
    401 -> "未授权访问"
    402 -> "免费额度已用尽"
    429 -> "请求过于频繁"
    in 500..599 -> "服务暂时不可用"
    else -> null
}

fun getDefaultMessageForStatus(code: Int?): String? = when (code) {
    401 -> "登录态已失效或缺少凭证，请重新登录"
    402 -> "解锁更多生成次数"
    429 -> "请稍后再试"
    in 500..599 -> "服务器繁忙，请稍后再试"
    else -> null
}

fun isUnauthorizedError(code: Int?, message: String?, body: String? = null): Boolean =
    code == 401 || listOfNotNull(message, body).any {
        it.contains("401") || it.contains("unauthorized", ignoreCase = true) || it.contains("未登录")
    }

/** Server-side trouble the user can only wait out: rate limits and 5xx answers. */
fun isDismissableError(code: Int?, message: String?, body: String? = null): Boolean =
    code == 429 || (code != null && code in 500..599) || (code == null && listOfNotNull(message, body).any {
        Regex("\\b(429|5\\d\\d)\\b").containsMatchIn(it) || it.contains("繁忙")
    })

fun isLicenseKeyRelatedError(code: Int, message: String?): Boolean =
    message != null && listOf("license", "卡密", "激活码").any { message.contains(it, ignoreCase = true) }
