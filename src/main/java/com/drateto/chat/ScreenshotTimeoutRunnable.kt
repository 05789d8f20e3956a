/*
 * The screenshot callbacks cancel this on mainHandler; if it fires first, it restores the ball,
 * clears isProcessing and shows a retry toast.
 */
package com.drateto.chat

import android.util.Log

class ScreenshotTimeoutRunnable(
    private val service: FloatingBallService
) : Runnable {
    override fun run() {
        Log.w("FloatingBallService", "截图超时，可能卡住了")
        service.mainHandler.post {
            service.showFloatingBall()
            service.isProcessing = false
            service.showToast("截图超时，请重试")
        }
    }
}
