/*
 * Provides one close-icon composable in a top-level value, so every caller reuses the same lambda
 * instance.
 */
package com.drateto.chat

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal val MembershipValueConversionCloseIcon: @Composable () -> Unit = {
  Icon(imageVector = Icons.Default.Close, contentDescription = "关闭", modifier = Modifier.size(18.dp),
      tint = Color.White.copy(0.7f))
}
