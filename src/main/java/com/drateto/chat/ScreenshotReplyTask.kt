/*
 * Takes a screenshot through the accessibility service and passes the Base64 image, contact name
 * and timestamp to ReplyPanelLauncher in serviceScope. The timeout Runnable is removed from
 * mainHandler on success and on error, so run() must come after the caller posts it. Every failure
 * path posts its recovery to mainHandler: it shows the floating ball, clears isProcessing and
 * toasts a message.
 */
package com.drateto.chat

import android.util.Log
import kotlinx.coroutines.launch

class ScreenshotReplyTask(
    private val accessibilityService: MyAccessibilityService,
    private val service: FloatingBallService,
    private val screenshotTimeoutRunnable: Runnable
) {
    fun run() {
        accessibilityService.takeScreenshotAndConvertToBase64(
            { imageBase64 ->
                service.mainHandler.removeCallbacks(screenshotTimeoutRunnable)
                // A blank contact name becomes the fixed fallback label before it is logged and
                // passed on.
                val contactName = accessibilityService.getCurrentChatContactName().ifBlank { "未知" }
                Log.d("FloatingBallService", "截图已转换为Base64，联系人: $contactName")
                // Captured before launching, so the value reflects when the Base64 result arrived.
                val timestamp = System.currentTimeMillis()
                service.serviceScope.launch {
                    try {
                        ReplyPanelLauncher.launchImageAnalysisWithBase64(service, imageBase64, contactName, timestamp, false)
                    } catch (e: Exception) {
                        Log.e("FloatingBallService", "启动回复面板失败", e)
                        service.mainHandler.post {
                            // Only this launch-failure path stops the loading animation; the
                            // screenshot-error path below does not call it.
                            service.stopLoadingAnimation()
                            service.showFloatingBall()
                            service.isProcessing = false
                            service.showToast("启动回复面板失败: ${e.message}")
                        }
                    }
                }
            },
            { error ->
                service.mainHandler.removeCallbacks(screenshotTimeoutRunnable)
                Log.e("FloatingBallService", "截图失败: $error")
                service.mainHandler.post {
                    service.showFloatingBall()
                    service.isProcessing = false
                    service.showToast(
                        when {
                            // The "permission" check comes first; an error mentioning both
                            // keywords gets the permission message.
                            error.contains("permission", ignoreCase = true) ->
                                "截图失败：无权限，请确保已授予悬浮窗权限"
                            error.contains("null", ignoreCase = true) ->
                                "截图失败：无法获取屏幕内容，请检查应用是否在前台"
                            else -> "截图失败: $error"
                        }
                    )
                }
            }
        )
    }
}
