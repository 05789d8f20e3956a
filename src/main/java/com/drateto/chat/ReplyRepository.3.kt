package com.drateto.chat

/**
 * A 4xx ApiException is never retried; other errors fall back to matching their message text.
 */
fun isNonRetryableError(throwable: Throwable): Boolean {
  val apiException = throwable as? ModelApiClient.ApiException
  if (apiException != null && apiException.code in 400..499) {
    return true
  }
  // A throwable with no message counts as retryable unless it is a 4xx ApiException.
  return isNonRetryableErrorText(throwable.message ?: return false)
}

fun isNonRetryableError(model: ErrorModel): Boolean {
  if (model.code in 400..499) {
    return true
  }
  return isNonRetryableErrorText(model.message)
}

private fun isNonRetryableErrorText(raw: String): Boolean {
  // Lowercased so the English keywords match in any case; codes and keywords match as substrings
  // anywhere in the text.
  val text = raw.lowercase()
  val codes = listOf("401", "402", "403", "404", "405", "409", "410", "422", "429")
  if (codes.any { text.contains(it) }) {
    return true
  }
  val keywords =
      listOf(
          "unauthorized",
          "forbidden",
          "quota",
          "payment",
          "license",
          "未登录",
          "额度",
          "用尽",
          "已满",
          "无效",
          "过期",
          "卡密",
          "激活码",
          "权限",
      )
  return keywords.any { text.contains(it) }
}
