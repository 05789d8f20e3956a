/*
 * Renders a loading state in a column: an indeterminate spinner with no progress value, a 16dp
 * gap, then centered body text saying the guide is opening.
 */
package com.drateto.chat

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

internal object OnboardingActivityLambda15 {
  @Composable
  operator fun invoke(columnScope: ColumnScope) {
    CircularProgressIndicator()
    Spacer(Modifier.height(16.dp))
    // bodyLarge is read from the enclosing MaterialTheme during composition, so the text follows
    // whatever theme wraps this call.
    val bodyLarge = MaterialTheme.typography.bodyLarge
    Text(
        text = "正在打开体验引导…",
        textAlign = TextAlign.Center,
        style = bodyLarge,
    )
  }
}
