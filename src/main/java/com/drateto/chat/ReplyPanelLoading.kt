/*
 * Draws a rounded progress capsule that shows the in-progress text with a search icon, or the
 * finished text with a check icon once isFinished is true. LoadingProgressBar keeps the step and
 * finishing state across recompositions and passes them, with an animated theme colour, to
 * LoadingProgressBarRow. getIconForSymbol turns those icon names into Material icons, and
 * AnimatingEllipsis loops from zero to three dots.
 */
package com.drateto.chat

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/** 分析进度胶囊：进行中显示 text，完成后显示 finishedText。 */
@Composable
internal fun LoadingProgressBar(text: String, isFinished: Boolean, finishedText: String, animate: Boolean) {
    // The colour fades between purple and green instead of jumping when isFinished flips.
    val themeColor = animateColorAsState(if (isFinished) Color(0xFF34C759) else Color.appPrimaryPurple, label = "themeColor")
    val stepId = remember { mutableIntStateOf(0) }
    val finishing = remember { mutableStateOf(false) }
    // This is rewritten on every recomposition, so it is true exactly while isFinished is false.
    finishing.value = !isFinished
    Surface(shape = RoundedCornerShape(20.dp), color = Color.CardBackground) {
        LoadingProgressBarRow(
            animate = animate,
            currentIconName = if (isFinished) "check" else "search",
            currentText = if (isFinished) finishedText else text,
            animatedThemeColor = themeColor,
            currentStepId = stepId,
            isStage3Finishing = finishing,
            finishingItem = remember { mutableStateOf(null) }
        )()
    }
}

/**
 * Any name not listed here, including an empty string, falls back to AutoAwesome.
 */
internal fun getIconForSymbol(name: String): ImageVector = when (name) {
    "check" -> Icons.Rounded.CheckCircle
    "person" -> Icons.Rounded.Person
    "search" -> Icons.Rounded.Search
    else -> Icons.Rounded.AutoAwesome
}

@Composable
internal fun CharacterTicker(text: String, stepId: Int, color: Color, animate: Boolean, modifier: Modifier = Modifier) {
    // Long text stays on one line and ends in an ellipsis.
    Text(text, modifier = modifier, color = color, maxLines = 1, overflow = TextOverflow.Ellipsis)
}

/** 三个点依次出现的省略号。 */
@Composable
internal fun AnimatingEllipsis(color: Color) {
    // The value climbs linearly from 0 to 4 over 1200 ms and then snaps back to 0, so each dot
    // lasts 300 ms.
    val dots = rememberInfiniteTransition(label = "ellipsis").animateFloat(
        0f, 4f, infiniteRepeatable(tween(1200, easing = LinearEasing), RepeatMode.Restart), label = "dots"
    )
    // toInt floors the value, so 0.5 gives no dots and 3.7 gives three; the cap keeps a value of
    // exactly 4 at three dots.
    Text(".".repeat(dots.value.toInt().coerceAtMost(3)), color = color)
}
