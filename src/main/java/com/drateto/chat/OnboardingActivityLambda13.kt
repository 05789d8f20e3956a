/*
 * A stateless singleton whose invoke takes the ColumnScope receiver only to fit column-slot
 * signatures.
 */
package com.drateto.chat

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

internal object OnboardingActivityLambda13 {
  // Empty shell content: renders nothing.
  @Composable
  operator fun invoke(columnScope: ColumnScope) {
  }
}
