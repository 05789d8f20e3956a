/*
 * Renders one lazy-list item with a header row, made of a bold white title and a small info
 * button, above a SummaryCard for the given contact summary. The summary and theme colour pass
 * straight through to SummaryCard. The info button reports the fixed key "context" through
 * onInfoClick, so the caller decides what to show.
 */
package com.drateto.chat

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.drateto.chat.db.DbContactSummary

/**
 * As a LazyItemScope extension, this can only be called inside an item block of a lazy list.
 */
@Composable
fun LazyItemScope.MemoryTabItemContent(
    summary: DbContactSummary,
    themeColor: Color,
    onInfoClick: (String) -> Unit
) {
    Column(Modifier.padding(horizontal = 16.dp)) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                "近期近况",
                color = Color.White,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium
            )
            Spacer(Modifier.width(4.dp))
            // The 20.dp size keeps the button close to the title's height, so the vertically
            // centred row stays compact.
            IconButton(
                onClick = { onInfoClick("context") },
                Modifier.size(20.dp)
            ) { InfoIcon() }
        }
        SummaryCard(summary, themeColor)
    }
}
