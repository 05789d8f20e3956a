/*
 * Holds fixed composable lambdas as fields of a singleton object, so each lambda instance is
 * created once and reused by every caller. Most fields only forward to a MembershipFragmentLambdaN
 * function, and the field number does not match the target number: lambda_3 calls
 * MembershipFragmentLambda10 and lambda_10 calls MembershipFragmentLambda2. Look up the call, not
 * the field name. The RowScope-typed fields can only be invoked inside a row scope. Two fields
 * draw text directly, and one draws a small bar.
 */
package com.drateto.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

object `ComposableSingletons$MembershipFragmentKt` {
  internal val lambda_1: @Composable () -> Unit = {
    MembershipFragmentLambda1()
  }

  /**
   * Modifier order matters here. Padding comes before clip and background, so the 8dp and 10dp
   * margins stay unpainted and only the inner 4dp by 44dp area is clipped and filled. The total
   * height is 8 + 4 + 10 = 22dp.
   */
  internal val lambda_2: @Composable () -> Unit = {
    // Small rounded black bar, 44dp wide and 4dp high
    Box(modifier = Modifier
        .padding(top = 8.dp, bottom = 10.dp)
        .clip(MaterialTheme.shapes.small)
        .height(4.dp)
        .width(44.dp)
        .background(Color.Black))
  }

  internal val lambda_3: @Composable () -> Unit = {
    MembershipFragmentLambda10()
  }

  internal val lambda_4: @Composable () -> Unit = {
    MembershipFragmentLambda11()
  }

  /**
   * The row receiver is passed on as this, so the helper runs in the same row scope it was invoked
   * from.
   */
  internal val lambda_5: @Composable RowScope.() -> Unit = {
    MembershipFragmentLambda12(this)
  }

  internal val lambda_6: @Composable RowScope.() -> Unit = {
    MembershipFragmentLambda13(this)
  }

  internal val lambda_7: @Composable RowScope.() -> Unit = {
    MembershipFragmentLambda14(this)
  }

  internal val lambda_8: @Composable () -> Unit = {
    MembershipFragmentLambda15()
  }

  internal val lambda_9: @Composable () -> Unit = {
    MembershipFragmentLambda16()
  }

  internal val lambda_10: @Composable () -> Unit = {
    MembershipFragmentLambda2()
  }

  internal val lambda_11: @Composable RowScope.() -> Unit = {
    MembershipFragmentLambda3(this)
  }

  internal val lambda_12: @Composable RowScope.() -> Unit = {
    MembershipFragmentLambda4(this)
  }

  internal val lambda_13: @Composable () -> Unit = {
    MembershipFragmentLambda5()
  }

  internal val lambda_14: @Composable () -> Unit = {
    MembershipFragmentLambda6()
  }

  /**
   * Fixed text drawn directly, with no helper function.
   */
  internal val lambda_15: @Composable RowScope.() -> Unit = {
    Text("粘贴")
  }

  internal val lambda_16: @Composable RowScope.() -> Unit = {
    Text("立即激活")
  }
}
