/*
 * Effect cleanup that hides the floating-ball preview when its settings section is disposed.
 */
package com.drateto.chat

import androidx.compose.runtime.DisposableEffectResult

private class SectionDisposable(
    private val section: HomeSettingsSection,
) : DisposableEffectResult {
    override fun dispose() {
        // Other sections leave the preview's visibility unchanged.
        if (section == HomeSettingsSection.FloatingBall) {
            FloatingBallVisibilityManager.setFloatingBallPreviewVisible(false)
        }
    }
}
