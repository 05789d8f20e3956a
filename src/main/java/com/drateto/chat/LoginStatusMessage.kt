/*
 * Renders the status text in small body style, colored with the theme error color while the shared
 * error flag is set and the on-surface variant color otherwise.
 */
package com.drateto.chat

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The AnimatedVisibilityScope receiver means this can only be called inside AnimatedVisibility
 * content.
 */
@Composable
internal fun AnimatedVisibilityScope.LoginStatusMessage(
    statusMessage: MutableState<String?>,
    statusIsError: MutableState<Boolean>
) {
    // A null message renders as empty text.
    Text(
        text = statusMessage.value.orEmpty(),
        modifier = Modifier.padding(start = 4.dp),
        color = if (statusIsError.value) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall
    )
}
