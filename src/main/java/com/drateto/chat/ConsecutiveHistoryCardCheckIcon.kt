/*
 * Draws a white check mark only for a selected history card and emits nothing otherwise.
 */
package com.drateto.chat

import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun ConsecutiveHistoryCardCheckIcon(
    isSelected: Boolean,
) {
    if (isSelected) {
        Icon(
            imageVector = Icons.Default.Check,
            contentDescription = null,
            modifier = Modifier.padding(1.dp),
            tint = Color.White,
        )
    }
}
