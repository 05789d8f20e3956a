/*
 * Shows a developer-options settings card as a lazy list item and passes the coroutine scope,
 * preferences, context and API base URL state straight through to SettingsGroupCardContent. The
 * read-only states carry the current mode and the custom URL list, while the mutable states hold
 * the new URL and the localhost octet, which the content may write back.
 */
package com.drateto.chat

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

@Composable
fun LazyItemScope.DeveloperOptionsItem(
  scope: CoroutineScope,
  appPreferences: AppPreferences,
  context: Context,
  apiBaseUrlMode: State<Int>,
  customApiBaseUrls: State<List<String>>,
  customApiBaseUrl: State<String>,
  newApiBaseUrl: MutableState<String>,
  localhostOctet: MutableState<String>
) {
  // SettingsGroupCardContent returns a callable that is invoked with the card content's own
  // receiver, `this`.
  SettingsGroupCard(
    title = "开发者选项",
    icon = "code",
    content = { SettingsGroupCardContent(
      scope = scope,
      appPreferences = appPreferences,
      context = context,
      apiBaseUrlMode = apiBaseUrlMode,
      customApiBaseUrls = customApiBaseUrls,
      customApiBaseUrl = customApiBaseUrl,
      newApiBaseUrl = newApiBaseUrl,
      localhostOctet = localhostOctet
    )(this) }
  )
}
