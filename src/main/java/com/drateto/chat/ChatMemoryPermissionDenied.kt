/*
 * Disables screenshot quick analysis, then reruns the latest-screenshot check when the context is
 * MainActivity; other contexts skip it.
 */
package com.drateto.chat

import android.content.Context

suspend fun chatMemoryPermissionDenied(appPreferences: AppPreferences, context: Context) {
    appPreferences.setScreenshotQuickAnalysisEnabled(false)
    (context as? MainActivity)?.checkAndDetectLatestScreenshot()
}
