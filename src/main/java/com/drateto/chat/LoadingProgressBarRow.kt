/*
 * Renders one row of a loading indicator: an icon from getIconForSymbol, text through
 * CharacterTicker and an optional trailing AnimatingEllipsis, all tinted with the animated theme
 * color. The row only reads the state holders the caller passes in, so changes to them recompose
 * it. The animate flag picks an animated or a static icon and also gates the ellipsis.
 */
package com.drateto.chat

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlin.Pair

class LoadingProgressBarRow(
    private val animate: Boolean,
    private val currentIconName: String,
    private val currentText: String,
    private val animatedThemeColor: androidx.compose.runtime.State<androidx.compose.ui.graphics.Color>,
    private val currentStepId: androidx.compose.runtime.MutableIntState,
    private val isStage3Finishing: androidx.compose.runtime.MutableState<Boolean>,
    private val finishingItem: androidx.compose.runtime.MutableState<Pair<String, String>?>
) {
    @Composable
    operator fun invoke() {
        Row(
            modifier = Modifier.padding(horizontal = 18.dp, vertical = 13.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            if (animate) {
                // When the icon name changes, the old icon shrinks to 30% and fades out while the
                // new one grows from 30% and fades in, both over 250 ms.
                AnimatedContent(
                    targetState = currentIconName,
                    transitionSpec = { (scaleIn(animationSpec = tween(250), initialScale = 0.3f) + fadeIn(animationSpec = tween(250))) togetherWith (scaleOut(animationSpec = tween(250), targetScale = 0.3f) + fadeOut(animationSpec = tween(250))) },
                    label = "IconAnim"
                ) { state ->
                    Icon(imageVector = getIconForSymbol(state), contentDescription = null, modifier = Modifier.size(14.dp), tint = animatedThemeColor.value)
                }
            } else {
                Icon(imageVector = getIconForSymbol(currentIconName), contentDescription = null, modifier = Modifier.size(14.dp), tint = animatedThemeColor.value)
            }
            // fill = false lets the ticker shrink within the row without stretching past its text.
            CharacterTicker(currentText, currentStepId.intValue, animatedThemeColor.value, animate, Modifier.weight(1f, fill = false))
            // The dots show only while animating and finishing, unless the finishing item's second
            // value is "person"; a null finishingItem also shows them.
            if (animate && isStage3Finishing.value && finishingItem.value?.second != "person") {
                AnimatingEllipsis(color = animatedThemeColor.value)
            }
        }
    }
}
