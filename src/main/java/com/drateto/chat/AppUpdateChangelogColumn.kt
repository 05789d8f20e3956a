/*
 * Renders the changelog section of the update sheet as its own padded column, with a fixed heading
 * above text read from the changelog State.
 */
package com.drateto.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun ColumnScope.AppUpdateChangelogColumn(
    changelog: State<String>,
) {
    Column(
        modifier = Modifier.padding(horizontal = 18.dp, vertical = 18.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = "更新内容",
            color = UpdatePrimaryText,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleMedium,
        )
        // Reading changelog.value here subscribes this composable to the State, so a new changelog
        // recomposes it. An empty or whitespace-only changelog, such as "  ", falls back to a
        // fixed default message.
        val text = changelog.value.ifBlank { "请更新到最新版本以获得更好的体验。" }
        Text(
            text = text,
            color = UpdateSecondaryText,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
