/*
 * Runs an Alipay SDK payment on the IO dispatcher and returns its result map as an
 * AlipayPayResult.
 */
package com.drateto.chat

import android.app.Activity
import com.alipay.sdk.app.PayTask
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object AlipayPayment {
    suspend fun pay(activity: Activity, orderString: String): AlipayPayResult = withContext(Dispatchers.IO) {
        val result = PayTask(activity).payV2(orderString, true)
        // Keys absent from the map become empty strings.
        AlipayPayResult(
            resultStatus = result["resultStatus"].orEmpty(),
            memo = result["memo"].orEmpty(),
            result = result["result"].orEmpty()
        )
    }
}
