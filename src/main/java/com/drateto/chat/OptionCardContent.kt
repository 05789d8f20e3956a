/*
 * Renders an option card whose body is shown through ContentRevealBlock, with a copy overlay
 * stacked on top when needed. The body is always composed. Once progress is above zero or isCopied
 * is true, a Surface sized to the card is layered over it and hosts OptionCardOverlay. Every
 * animated value arrives as a State, so the caller owns and drives the animation. Both layers
 * share the 16 dp rounded shape and container color so the overlay hides the body edge to edge.
 */
package com.drateto.chat

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

internal class OptionCardContent(
    private val revealKey: String,
    private val containerColor: Color,
    private val isCopied: Boolean,
    private val border: BorderStroke,
    private val contentHorizontalPadding: Dp,
    private val model: OptionModel,
    private val textColor: Color,
    private val smallTextColor: Color,
    private val progress: State<Float>,
    private val overlayScale: State<Float>,
    private val overlayAlpha: State<Float>,
    private val progressColor: Color,
    private val overlayBlur: State<Float>,
) {

    @Composable
    operator fun invoke() {
        // The Box stacks the overlay above the body and gives matchParentSize a parent to size
        // against.
        Box(Modifier.fillMaxWidth()) {
            ContentRevealBlock(
                revealKey,
                modifier = Modifier.fillMaxWidth(),
                containerColor = containerColor,
                shape = RoundedCornerShape(16.dp),
            ) {
                // The body is composed inside the reveal block, so it takes whatever reveal
                // treatment ContentRevealBlock applies for revealKey.
                OptionCardBody(
                    contentHorizontalPadding = contentHorizontalPadding,
                    model = model,
                    textColor = textColor,
                    smallTextColor = smallTextColor,
                )
            }
            // The overlay covers the card while the progress runs and once the text is copied
            if (progress.value > 0f || isCopied) {
                // matchParentSize does not take part in measuring, so the Box's size comes from
                // the reveal block alone, and adding or removing the overlay never shifts the
                // card's layout.
                Surface(
                    modifier = Modifier.matchParentSize(),
                    shape = RoundedCornerShape(16.dp),
                    color = containerColor,
                    border = border,
                    tonalElevation = 0.dp,
                    shadowElevation = 0.dp,
                ) {
                    // this@Box is passed because the Surface content lambda has no BoxScope
                    // receiver, and the overlay needs one to build its align modifier.
                    OptionCardOverlay(
                        containerColor = containerColor,
                        boxScope = this@Box,
                        overlayScale = overlayScale,
                        overlayAlpha = overlayAlpha,
                        progressColor = progressColor,
                        progress = progress,
                        overlayBlur = overlayBlur,
                    ).invoke()
                }
            }
        }
    }
}
