/*
 * Suspending action that asks the reply generator to clear its license key.
 */
package com.drateto.chat

import kotlinx.coroutines.CoroutineScope

internal class ClearLicenseKeyAction(
    private val replyGenerator: ReplyGenerator
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        replyGenerator.clearLicenseKey()
    }
}
