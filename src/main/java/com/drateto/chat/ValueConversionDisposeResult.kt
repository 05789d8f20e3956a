/*
 * Sends a trial-expired analytics event carrying how long a sheet was open and the current
 * value-conversion stats, and sends a close event on disposal unless some event was already sent.
 * The shared trackedState flag links the two paths: each send sets it, and dispose checks it
 * first.
 */
package com.drateto.chat

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import com.drateto.chat.db.ValueConversionStats
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

private class ValueConversionDisposeResult(
    private val trackedState: MutableState<Boolean>,
    private val openedAt: Long,
    private val latestTokenState: MutableState<String?>,
    private val latestBaseUrlState: MutableState<String?>,
    private val statsState: MutableState<ValueConversionStats>,
) : DisposableEffectResult {
    // Reports a close event when the sheet leaves without a user action having been reported.
    override fun dispose() {
        if (!trackedState.value) {
            sendAnalyticsEvent(
                trackedState,
                openedAt,
                latestTokenState,
                latestBaseUrlState,
                statsState,
                "membership_value_close"
            )
        }
    }
}

/** Reports one trial-expired sheet event (E23) with how long the sheet was open, once. */
private fun sendAnalyticsEvent(
    trackedState: MutableState<Boolean>,
    openedAt: Long,
    tokenState: MutableState<String?>,
    baseUrlState: MutableState<String?>,
    statsState: MutableState<ValueConversionStats>,
    event: String,
) {
    // Set before the base-URL check, so a send skipped for lack of a URL still stops a later
    // dispose from reporting close.
    trackedState.value = true
    // Clamped so a clock set backwards gives 0 instead of a negative duration, e.g. openedAt 5000
    // and now 4000 gives 0.
    val duration = (System.currentTimeMillis() - openedAt).coerceAtLeast(0L)
    val stats = statsState.value
    // A blank or whitespace-only token is sent as null.
    val token = tokenState.value?.trim()?.takeIf { it.isNotBlank() }
    val baseUrl = baseUrlState.value ?: return
    // Runs detached from the composition being disposed, and runCatching drops any failure of the
    // request.
    GlobalScope.launch(Dispatchers.IO) {
        runCatching {
            ModelApiClient().postTrialExpiredEvent(
                event, duration, stats.analyzedChatsCount, stats.newMemoriesCount, stats.smartRemindersCount, token, baseUrl
            )
        }
    }
}
