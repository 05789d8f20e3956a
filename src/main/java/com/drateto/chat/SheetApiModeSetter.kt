package com.drateto.chat

/** 把 API 地址模式设为 1。 */
suspend fun sheetApiModeSetter(preferences: AppPreferences) {
    // Same mode value apiUrlSwitcher sets before adding a custom URL.
    preferences.setApiBaseUrlMode(1)
}
