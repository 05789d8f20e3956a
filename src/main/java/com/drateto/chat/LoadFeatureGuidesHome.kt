/*
 * Fetches the feature guide home data, sending both limits as query parameters and mapping the
 * unwrapped payload into featured and recent lists plus an optional archived entry.
 */
package com.drateto.chat

import org.json.JSONObject

internal suspend fun ModelApiClient.loadFeatureGuidesHome(
    baseUrl: String,
    platform: String,
    versionCode: Int,
    featuredLimit: Int,
    recentLimit: Int
): FeatureGuidesHomeResponse {
    val url = "${baseUrl.trimEnd(*charArrayOf())}/feature-guides/home?platform=${urlEncode(platform)}&versionCode=$versionCode&featuredLimit=$featuredLimit&recentLimit=$recentLimit"
    val body = executeRequest(url, "GET", timeout = 15)
    val root = unwrapPayload(JSONObject(body))
    return FeatureGuidesHomeResponse(
        featured = root.optJSONArray("featured").toFeatureGuideSummaries(),
        archivedFeatured = root.optJSONObject("archivedFeatured")?.toFeatureGuideSummary(),
        recent = root.optJSONArray("recent").toFeatureGuideSummaries(),
        hasMore = root.optBoolean("hasMore", false)
    )
}
