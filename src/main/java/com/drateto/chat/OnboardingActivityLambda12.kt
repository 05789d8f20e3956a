/*
 * Wraps lambda5 as the content of a StepSectionCard and leaves the card's leading parameter at its
 * default.
 */
package com.drateto.chat

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

internal object OnboardingActivityLambda12 {
  @Composable
  operator fun invoke(columnScope: ColumnScope) {
    StepSectionCard(content = lambda5)
  }
}
