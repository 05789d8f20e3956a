/*
 * Fetches app version information from the server's version endpoint and maps it into VersionInfo.
 */
package com.drateto.chat

import org.json.JSONObject

internal suspend fun ModelApiClient.loadVersion(baseUrl: String): VersionInfo {
    val url = "${baseUrl.trimEnd(*charArrayOf())}/version"
    val body = executeRequest(url, "GET", timeout = 10)
    // Fields are read from the top-level object without unwrapping, and any missing one falls back
    // to a zero, false or empty default.
    val json = JSONObject(body)
    return VersionInfo(
        latestVersionCode = json.optInt("latestVersionCode", 0),
        latestVersionName = json.optString("latestVersionName", ""),
        force = json.optBoolean("force", false),
        minSupportedVersionCode = json.optInt("minSupportedVersionCode", 0),
        downloadUrl = json.optString("downloadUrl", ""),
        changelog = json.optString("changelog", "")
    )
}
