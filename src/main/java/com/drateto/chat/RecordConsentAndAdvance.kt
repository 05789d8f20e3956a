/*
 * Sends the device's consent to the API at the stored base URL, then records whether the
 * registration gift can be claimed.
 */
package com.drateto.chat

import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.flow.first

internal suspend fun recordConsentAndAdvance(
    preferences: AppPreferences,
    currentStep: MutableIntState
) {
    // Consent failures are ignored; onboarding advances either way.
    runCatching {
        val apiClient = ModelApiClient()
        // first() takes the current base URL once instead of collecting later changes.
        val baseUrl = preferences.apiBaseUrl.first()
        val response = apiClient.postConsent(preferences.deviceId, "android", baseUrl = baseUrl)
        // Runs only if postConsent returns; a failed request leaves the stored gift flag
        // unchanged.
        preferences.setCanClaimRegistrationGift(response.canClaimRegistrationGift)
    }
    currentStep.intValue = 1
}
