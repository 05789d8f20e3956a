/*
 * Copies one full set of update details into a single preferences edit: latest version code and
 * name, download URL, force flag, minimum supported code and changelog.
 */
package com.drateto.chat

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.applyVersionInfo(
    latestVersionCode: Int,
    latestVersionName: String,
    downloadUrl: String,
    force: Boolean,
    minSupportedVersionCode: Int,
    changelog: String
) {
    // All six keys are written on every call, so none keeps a value from an earlier update.
    this[AppPreferences.PREF_LATEST_VERSION_CODE] = latestVersionCode
    this[AppPreferences.PREF_LATEST_VERSION_NAME] = latestVersionName
    this[AppPreferences.PREF_UPDATE_DOWNLOAD_URL] = downloadUrl
    this[AppPreferences.PREF_FORCE_UPDATE] = force
    this[AppPreferences.PREF_MIN_SUPPORTED_VERSION_CODE] = minSupportedVersionCode
    this[AppPreferences.PREF_CHANGELOG] = changelog
}
