/*
 * Switches screenshot quick analysis off and rechecks the latest screenshot, but only for a
 * MainActivity context.
 */
package com.drateto.chat

import android.content.Context

suspend fun chatMemoryScreenshotOff(appPreferences: AppPreferences, context: Context) {
    appPreferences.setScreenshotQuickAnalysisEnabled(false)
    (context as? MainActivity)?.checkAndDetectLatestScreenshot()
}
