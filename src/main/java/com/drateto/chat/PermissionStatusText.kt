/*
 * Shows a small bold status tag for one permission, choosing the text and color from a single
 * flag. Granted uses a fixed green; not granted uses the theme's onErrorContainer color.
 */
package com.drateto.chat

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
private fun PermissionStatusText(isGranted: Boolean) {
    Text(
        text = if (isGranted) "已开启" else "未开启",
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
        style = MaterialTheme.typography.labelSmall,
        fontWeight = FontWeight.Bold,
        color = if (isGranted) Color(0xFF29B562) else MaterialTheme.colorScheme.onErrorContainer
    )
}
