/*
 * Fills a column slot with two BulletItem entries in a fixed order. Each entry gets an icon, a
 * short title and a one-line description, and a spacer separates the two.
 */
package com.drateto.chat

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Speed
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object OnboardingActivityLambda11 {
  @Composable
  operator fun invoke(columnScope: ColumnScope) {
    BulletItem(
        Icons.Default.CheckCircle,
        "推荐先开启",
        "这样后续可以直接在聊天界面触发悬浮球。",
    )
    // The 14dp spacer sets the vertical gap between the two items.
    Spacer(Modifier.height(14.dp))
    BulletItem(
        Icons.Default.Speed,
        "权限用途",
        "仅用于展示交互入口和回复面板，不会影响正常使用。",
    )
  }
}
