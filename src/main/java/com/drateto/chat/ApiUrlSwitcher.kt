package com.drateto.chat

/** 把 API 地址模式设为 1，添加 fullUrl 并设为当前地址 */
suspend fun apiUrlSwitcher(preferences: AppPreferences, fullUrl: String) {
    preferences.setApiBaseUrlMode(1)
    preferences.addCustomApiBaseUrl(fullUrl)
    // Added before being set, so the new current URL is already listed.
    preferences.setCustomApiBaseUrl(fullUrl)
}
