/*
 * Carries an Alipay order string plus optional order metadata. Other fields default to empty
 * strings, CNY, alipay_app or a null expiry.
 */
package com.drateto.chat

data class AlipayOrderInfo(
    val orderString: String,
    val orderId: String = "",
    val outTradeNo: String = "",
    val orderStatus: String = "",
    val amount: String = "",
    val currency: String = "CNY",
    val channel: String = "alipay_app",
    val planId: String = "",
    val orderExpireAt: Long? = null
)
