/*
 * Stores the edited text as a custom API address.
 */
package com.drateto.chat

import androidx.compose.runtime.MutableState

/** 把正在编辑的 url 添加到自定义 API 列表，保存后把输入框清空。 */
suspend fun newApiUrlSaver(preferences: AppPreferences, state: MutableState<String>) {
    val url = state.value
    preferences.addCustomApiBaseUrl(url)
    // The input is cleared only after the add call returns.
    state.value = ""
}
