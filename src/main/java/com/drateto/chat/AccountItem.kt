/*
 * Renders the account section as a lazy list item and turns its login and VIP-expiry clicks into
 * flags that open the matching sheets.
 */
package com.drateto.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun LazyItemScope.AccountItem(
  accountUiState: AccountUiState,
  showLoginSheet: MutableState<Boolean>,
  showVipExpireSheet: MutableState<Boolean>,
) {
  // The callbacks only ever set the flags to true, never back to false.
  AccountSectionCard(
    state = accountUiState,
    onLoginClick = { showLoginSheet.value = true },
    onVipExpireClick = { showVipExpireSheet.value = true }
  )
}
