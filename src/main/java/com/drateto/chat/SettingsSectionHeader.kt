/*
 * Draws the header row of the settings list: a close or back button, a title and an info button.
 * All three read the shared currentSection state, where null means the top level and any value
 * means a section is open. The left button either finishes the activity or resets currentSection
 * to null, which returns to the top level. The info button shows a fixed hint snackbar in the
 * caller's coroutine scope.
 */
package com.drateto.chat

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun LazyItemScope.SettingsSectionHeader(
    activity: ComponentActivity?,
    scope: CoroutineScope,
    currentSection: MutableState<SettingsSection?>,
    snackbarHostState: SnackbarHostState
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        FilledTonalIconButton(
            onClick = {
                // On the top level the button closes the screen, inside a section it goes back
                if (currentSection.value == null) {
                    // activity is nullable, so without an activity this tap does nothing.
                    activity?.finish()
                } else {
                    currentSection.value = null
                }
            }
        ) {
            // The icon uses the same null check as onClick, so it always matches the action the
            // tap performs.
            MaterialSymbolIcon(
                if (currentSection.value == null) "close" else "arrow_back",
                contentDescription = "返回"
            )
        }
        Text(
            text = currentSection.value?.title ?: "设置",
            style = MaterialTheme.typography.headlineSmall
        )
        FilledTonalIconButton(
            onClick = {
                scope.launch {
                    snackbarHostState.showSnackbar("可以在这里调整回复风格、悬浮球和权限设置")
                }
            }
        ) {
            MaterialSymbolIcon("info", contentDescription = "说明")
        }
    }
}
