/*
 * Holds the three string fields of an Alipay payment result.
 */
package com.drateto.chat

data class AlipayPayResult(
    val resultStatus: String,
    val memo: String,
    val result: String
) {
    /**
     * Only status 9000 counts as success.
     */
    val isSuccess: Boolean get() = resultStatus == "9000"
}
