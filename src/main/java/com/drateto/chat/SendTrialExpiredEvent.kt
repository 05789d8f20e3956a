/*
 * Posts a trial-expired analytics event with usage counts and reports whether the send succeeded.
 * Every exception is caught and logged, so callers get false instead of an error.
 */
package com.drateto.chat

import android.util.Log
import org.json.JSONObject

internal suspend fun ModelApiClient.sendTrialExpiredEvent(
    baseUrl: String,
    accessToken: String?,
    event: String,
    durationMs: Long,
    analyzedChatCount: Int,
    memoryCount: Int,
    reminderCount: Int
): Boolean {
    return try {
        val url = "${baseUrl.trimEnd(*charArrayOf())}/v1/events"
        val timestamp = System.currentTimeMillis()
        val json = JSONObject().apply {
            put("source", "trial_expired")
            put("event", event)
            put("timestamp", timestamp)
            // Negative durations are clamped, so -5 is sent as 0.
            put("duration", durationMs.coerceAtLeast(0))
            put(
                "properties",
                JSONObject().apply {
                    put("analyzedChatCount", analyzedChatCount)
                    put("memoryCount", memoryCount)
                    put("reminderCount", reminderCount)
                }
            )
        }
        val headers = mutableMapOf<String, String>()
        // The bearer header is added only for a non-blank token; otherwise the event is sent
        // without authorization.
        if (!accessToken.isNullOrBlank()) {
            headers["Authorization"] = "Bearer $accessToken"
        }
        val result = executeRequest(
            url = url,
            method = "POST",
            requestBody = json.toString(),
            timeout = 15,
            headers = headers
        )
        // The response body is only logged; success means executeRequest returned without
        // throwing.
        Log.d("ModelApiClient", "postTrialExpiredEvent success ($event): $result")
        true
    } catch (e: Exception) {
        Log.e("ModelApiClient", "postTrialExpiredEvent failed ($event)", e)
        false
    }
}
