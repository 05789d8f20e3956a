package com.drateto.chat

/** 把 API 地址模式设为 1。 */
suspend fun sheetApiModeSetterAlt(preferences: AppPreferences) {
    // Identical to sheetApiModeSetter; change both together to keep them matching.
    preferences.setApiBaseUrlMode(1)
}
