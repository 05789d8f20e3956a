/*
 * Turns an Alipay result status into a user-facing Chinese message.
 */
@file:JvmName("AlipayPaymentKt")

package com.drateto.chat

internal fun AlipayPayResult.toUserMessage(): String {
    // Unknown codes show the memo, or the raw code when the memo is blank.
    return when (resultStatus) {
        "9000" -> "支付成功"
        "8000" -> "支付结果确认中，请稍后在会员状态中查看"
        "6001" -> "你已取消支付"
        "6002" -> "网络异常，支付未完成"
        "4000" -> "支付失败，请稍后重试"
        "6004" -> "支付结果未知，请稍后刷新会员状态"
        else -> memo.ifBlank { "支付未完成，状态码：$resultStatus" }
    }
}
