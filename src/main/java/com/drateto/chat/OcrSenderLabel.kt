/*
 * Shows a centered, padded label that names which side a message came from. isMe chooses both the
 * text and the color: onPrimaryContainer when it is true, onSecondaryContainer otherwise.
 */
package com.drateto.chat

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

class OcrSenderLabel(
    private val isMe: Boolean
) {
    @Composable
    operator fun invoke() {
        Text(
            text = if (isMe) "我" else "对方",
            color = if (isMe) MaterialTheme.colorScheme.onPrimaryContainer else MaterialTheme.colorScheme.onSecondaryContainer,
            style = MaterialTheme.typography.labelMedium,
            modifier = Modifier.padding(vertical = 10.dp),
            textAlign = TextAlign.Center
        )
    }
}
