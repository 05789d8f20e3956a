/*
 * Draws one quick tag chip inside a lazy list item, taking its text from the list by position and
 * wrapping it in a rounded surface tinted with the primary color at 10% alpha.
 */
package com.drateto.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// One quick tag chip; tapping it sends the tag unless a reply is being generated.
@Composable
private fun LazyItemScope.SessionQuickTagItem(
    items: List<String>,
    index: Int,
    isGenerating: Boolean,
    onQuickTagSend: (String) -> Unit,
) {
    // index must be within the bounds of items, or this throws IndexOutOfBoundsException.
    val tag = items[index]
    // With enabled set to false, the chip stays visible but does not respond to taps.
    Surface(
        modifier = Modifier.clickable(enabled = !isGenerating) {
            // Sends the tag read when this item was composed.
            onQuickTagSend(tag)
        },
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.primary.copy(alpha = 0.1f),
        content = {
            Text(text = tag)
        },
    )
}
