package com.drateto.chat

/** 把 url 设为当前自定义 API 地址。 */
suspend fun customApiUrlSetter(preferences: AppPreferences, url: String) {
    // Only sets the current URL; apiUrlSwitcher also adds it to the list.
    preferences.setCustomApiBaseUrl(url)
}
