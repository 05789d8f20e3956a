package com.drateto.chat

/** 从自定义 API 列表里删除 url。 */
suspend fun customApiUrlRemover(preferences: AppPreferences, url: String) {
    // Removal alone; this function leaves the mode and current URL untouched.
    preferences.removeCustomApiBaseUrl(url)
}
