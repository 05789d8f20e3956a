/*
 * Holds one tag string and draws it as a composable label in primary-colored labelMedium text,
 * padded 12dp horizontally and 6dp vertically. Invoking the instance inside a composition emits
 * the Text.
 */
package com.drateto.chat

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class SessionInputAreaTagLabel(private val tag: String) {
    @Composable
    operator fun invoke() {
        Text(
            text = tag,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.primary
        )
    }
}
