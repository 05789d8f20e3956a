/*
 * Writes the on or off flag for screenshot quick analysis into a preferences edit.
 */
package com.drateto.chat

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.applyScreenshotQuickAnalysisEnabled(enabled: Boolean) {
    this[AppPreferences.PREF_SCREENSHOT_QUICK_ANALYSIS_ENABLED] = enabled
}
