/*
 * Turns dismissing a home-tab feature guide card into a plain no-argument callback. Each
 * invocation launches a coroutine in the given scope that passes the guide's id to the
 * preferences.
 */
package com.drateto.chat

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class AutoCleanAction(
    private val coroutineScope: CoroutineScope,
    private val appPreferences: AppPreferences,
    private val guide: FeatureGuideSummary,
) : () -> Unit {

    override fun invoke() {
        // Returns at once, and the dismissal runs asynchronously.
        coroutineScope.launch(
            block = AutoCleanLaunchBlock(
                appPreferences = appPreferences,
                guide = guide,
            ),
        )
    }
}

/** Hides a feature guide card on the home tab for good. */
private fun AutoCleanLaunchBlock(appPreferences: AppPreferences, guide: FeatureGuideSummary): suspend CoroutineScope.() -> Unit = {
    appPreferences.dismissHomeFeatureCard(guide.id)
}
