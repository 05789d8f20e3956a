/*
 * Draws copy feedback over a card: a rounded background, a bar whose width follows the progress
 * fraction, and a centered check icon with a one-line label. invoke emits the filled box and the
 * label row as two siblings into the caller's layout, so the row is drawn over the bar. Scale and
 * alpha are read inside the graphicsLayer block, so changes to them only update the layer. Blur is
 * read when the modifier chain is built, so its changes recompose the row.
 */
package com.drateto.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

internal class OptionCardOverlay(
    private val containerColor: Color,
    private val boxScope: BoxScope,
    private val overlayScale: State<Float>,
    private val overlayAlpha: State<Float>,
    private val progressColor: Color,
    private val progress: State<Float>,
    private val overlayBlur: State<Float>,
) {

    @Composable
    operator fun invoke() {
        // Clipping before the background makes the progress bar's corners follow the card's 16 dp
        // shape, and containerColor fills the part the bar has not reached yet.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .clip(RoundedCornerShape(16.dp))
                .background(containerColor),
        ) {
            // The width is a fraction of the clipped box, starting from its left edge. For
            // example, progress 0.25 on a 320 dp card gives an 80 dp bar, and progress 0 gives a
            // bar with no width.
            Box(
                modifier = Modifier
                    .fillMaxWidth(progress.value)
                    .fillMaxHeight()
                    .background(progressColor),
            )
        }
        // Centered within the outer card box, not only within the surface
        val centered = with(boxScope) { Modifier.align(Alignment.Center) }
        Row(
            modifier = centered
                .graphicsLayer {
                    scaleX = overlayScale.value
                    scaleY = overlayScale.value
                    alpha = overlayAlpha.value
                }
                .blur(overlayBlur.value.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Center,
        ) {
            Icon(
                imageVector = Icons.Filled.CheckCircle,
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = MaterialTheme.colorScheme.onSurface,
            )
            Spacer(Modifier.width(10.dp))
            // maxLines 1 with ellipsis keeps the label on a single line when the card is too
            // narrow for it.
            Text(
                text = "已复制到剪贴板",
                color = MaterialTheme.colorScheme.onSurface,
                fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.titleMedium,
            )
        }
    }
}
