/*
 * Keeps four fixed composable lambdas as single shared instances. Three are row-scoped text
 * labels. The fourth is a headset icon, and its content description is the label screen readers
 * announce.
 */
package com.drateto.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.HeadsetMic
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object `ComposableSingletons$MembershipSupportSheetsKt` {
  internal val lambda_1: @Composable RowScope.() -> Unit = {
    Text("关闭")
  }

  internal val lambda_2: @Composable RowScope.() -> Unit = {
    Text("我知道了")
  }

  internal val lambda_3: @Composable () -> Unit = {
    Icon(imageVector = Icons.Outlined.HeadsetMic, contentDescription = "联系客服")
  }

  internal val lambda_4: @Composable RowScope.() -> Unit = {
    Text("完成")
  }
}
