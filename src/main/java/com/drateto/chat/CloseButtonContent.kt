/*
 * Draws a round close button inside an AnimatedVisibility block. Tapping it calls only the
 * supplied performDismissAnimation callback, and the button keeps no state of its own, so the
 * caller decides what dismissal does.
 */
package com.drateto.chat

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * CloseButtonContent —— AnimatedVisibility 中的圆形关闭按钮，点击执行关闭动画。
 */
internal class CloseButtonContent(
    private val performDismissAnimation: () -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedVisibilityScope,
    ) {
        // Surface with onClick makes the whole 42dp circle the touch target; the fill is a dark
        // colour at 0.92 alpha, edged by a 1dp white border at 0.15 alpha.
        Surface(
            onClick = { performDismissAnimation() },
            modifier = Modifier.size(42.dp),
            shape = CircleShape,
            color = Color(0xFF16181F).copy(alpha = 0.92f),
            border = BorderStroke(1.dp, Color.White.copy(alpha = 0.15f)),
        ) {
            // Centers the close glyph from ReplyPanelStrings in the circle, in white at the size
            // set by ReplyPanelTypography.
            Box(contentAlignment = Alignment.Companion.Center) {
                Text(
                    ReplyPanelStrings.CLOSE_ICON,
                    color = Color.White,
                    fontSize = ReplyPanelTypography.CLOSE_TEXT_SIZE,
                    modifier = Modifier
                )
            }
        }
    }
}
