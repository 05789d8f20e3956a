/*
 * Enables screenshot quick analysis, then checks the latest screenshot only when context is a
 * MainActivity.
 */
package com.drateto.chat

import android.content.Context

internal suspend fun enableScreenshotQuickAnalysis(
    appPreferences: AppPreferences,
    context: Context
) {
    appPreferences.setScreenshotQuickAnalysisEnabled(true)
    (context as? MainActivity)?.checkAndDetectLatestScreenshot()
}
