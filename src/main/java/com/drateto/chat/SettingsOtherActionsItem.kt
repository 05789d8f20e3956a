/*
 * Connects the Other Actions card to settings screen state, reading only the login flag from
 * AccountUiState. Each callback just writes a shared MutableState: it sets a feedback, clear-cache
 * or logout flag to true, or switches the current section to About, and whoever owns that state
 * shows the matching sheet, dialog or page.
 */
package com.drateto.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Suppress("FunctionName")
@Composable
internal fun LazyItemScope.SettingsOtherActionsItem(
    accountUiState: AccountUiState,
    aboutTagLabel: String,
    showFeedbackSheet: MutableState<Boolean>,
    currentSection: MutableState<SettingsSection?>,
    showClearCacheDialog: MutableState<Boolean>,
    showLogoutDialog: MutableState<Boolean>
) {
    OtherActionsCard(
        isLoggedIn = accountUiState.isLoggedIn,
        aboutTagLabel = aboutTagLabel,
        onFeedback = remember {
            { showFeedbackSheet.value = true }
        },
        onAbout = remember {
            { currentSection.value = SettingsSection.About }
        },
        onClearCache = remember {
            { showClearCacheDialog.value = true }
        },
        onLogout = remember {
            { showLogoutDialog.value = true }
        }
    )
}
