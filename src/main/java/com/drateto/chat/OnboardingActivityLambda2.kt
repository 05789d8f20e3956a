/*
 * Places lambda9 in a StepSectionCard and passes CenterHorizontally positionally as the argument
 * ahead of the content.
 */
package com.drateto.chat

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment

internal object OnboardingActivityLambda2 {
  @Composable
  operator fun invoke(columnScope: ColumnScope) {
    val horizontal = Alignment.CenterHorizontally
    StepSectionCard(horizontal, lambda9)
  }
}
