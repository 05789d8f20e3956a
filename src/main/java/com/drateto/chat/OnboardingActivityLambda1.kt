/*
 * Emits one fixed Text label into a row slot and never reads the RowScope argument.
 */
package com.drateto.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object OnboardingActivityLambda1 {
  @Composable
  operator fun invoke(rowScope: RowScope) {
    Text(text = "同意并继续")
  }
}
