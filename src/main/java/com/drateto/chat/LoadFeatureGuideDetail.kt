/*
 * Loads one feature guide by id, building its summary from the unwrapped payload and attaching
 * optional detail and playback sections.
 */
package com.drateto.chat

import org.json.JSONObject

internal suspend fun ModelApiClient.loadFeatureGuideDetail(
    baseUrl: String,
    featureId: String,
    platform: String,
    versionCode: Int
): FeatureGuideFull {
    val url = "${baseUrl.trimEnd(*charArrayOf())}/feature-guides/${urlEncode(featureId)}?platform=${urlEncode(platform)}&versionCode=$versionCode"
    val body = executeRequest(url, "GET", timeout = 15)
    val root = unwrapPayload(JSONObject(body))
    val summary = root.toFeatureGuideSummary()
    // optJSONObject gives null for a missing or non-object key, which leaves that section null in
    // the result.
    val detailObj = root.optJSONObject("detail")
    val playbackObj = root.optJSONObject("playback")
    return FeatureGuideFull(
        summary = summary,
        detail = detailObj?.toFeatureGuideDetail(),
        playback = playbackObj?.toFeatureGuidePlayback()
    )
}
