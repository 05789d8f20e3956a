/*
 * Holds three composable lambdas as fields of one object, so each is built once and reused. One is
 * a confirmation label; the other two are RowScope labels for a pair of choice buttons.
 */
package com.drateto.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

object `ComposableSingletons$MembershipValueConversionViewKt` {
  internal val lambda_1: @Composable () -> Unit = { Text(text = "确认转换暖玉") }
  internal val lambda_2: @Composable RowScope.() -> Unit =
      { Text(text = "继续维护这些记忆", fontSize = 15.sp, fontWeight = FontWeight.Medium) }
  internal val lambda_3: @Composable RowScope.() -> Unit =
      { Text(text = "暂时不用", color = Color.White.copy(alpha = 0.6f), fontSize = 14.sp) }
}
