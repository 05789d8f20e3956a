/*
 * Renders a centred footer of two small text lines in the secondary settings text colour. The
 * first line shows the version and the second a fixed string. The version text is normalised once
 * for each distinct versionName and cached with remember, so recomposing with the same name skips
 * the prefix check.
 */
package com.drateto.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Suppress("FunctionName")
@Composable
internal fun LazyItemScope.SettingsVersionItem(
    versionName: String
) {
    // Prefix the version with "v" unless it already starts with one
    val cleanVersion = remember(versionName) {
        // The check ignores case, so "1.4.2" becomes "v1.4.2" while "V1.4.2" is kept as is rather
        // than becoming "vV1.4.2".
        if (versionName.startsWith("v", ignoreCase = true)) versionName else "v$versionName"
    }
    Column(
        modifier = Modifier.fillMaxWidth().padding(top = 12.dp, bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // A fixed label is followed by a space and the normalised version string.
        Text(
            text = "\u5f53\u524d\u7248\u672c $cleanVersion",
            color = SettingsSecondaryTextColor,
            fontSize = 12.sp,
            style = MaterialTheme.typography.bodySmall
        )
        // This line is dimmer than the first: the same colour at 0.7 alpha and 11sp instead of
        // 12sp.
        Text(
            text = "\u4eacICP\u59072026013787\u53f7-2A",
            color = SettingsSecondaryTextColor.copy(alpha = 0.7f),
            fontSize = 11.sp,
            style = MaterialTheme.typography.bodySmall
        )
    }
}
