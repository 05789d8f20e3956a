/*
 * Suspends on captureWeChatRecognitionResult and returns its WeChatRecognizer.Result unchanged.
 */
package com.drateto.chat

class WeChatCaptureResult(
    private val accessibilityService: MyAccessibilityService
) {
    suspend fun run(): WeChatRecognizer.Result {
        return accessibilityService.captureWeChatRecognitionResult()
    }
}
