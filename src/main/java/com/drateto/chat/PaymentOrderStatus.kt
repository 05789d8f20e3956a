/*
 * Holds one payment order's reported state; isPaid is derived from the orderStatus text, not
 * stored.
 */
package com.drateto.chat

data class PaymentOrderStatus(
    val orderId: String,
    val outTradeNo: String,
    val orderStatus: String,
    val planId: String,
    val amount: String,
    val channel: String,
    val currency: String,
    val paidAt: Long? = null,
    val orderExpireAt: Long? = null,
    val rawJson: String = ""
) {
    /**
     * Case-insensitive, so "paid" also counts as paid.
     */
    val isPaid: Boolean
        get() = orderStatus.equals("PAID", ignoreCase = true)
}
