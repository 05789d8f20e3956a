package com.drateto.chat

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Returns at once; the clean runs in a coroutine on coroutineScope, never blocking the caller.
 */
private class AutoCleanAction(
    private val coroutineScope: CoroutineScope,
    private val appPreferences: AppPreferences,
    private val guide: FeatureGuideSummary,
) : () -> Unit {

    override fun invoke() {
        coroutineScope.launch(
            block = AutoCleanLaunchBlock(
                appPreferences = appPreferences,
                guide = guide,
            ),
        )
    }
}
