/*
 * Draws a two-tab segmented control in which a rounded pill slides under whichever of the two
 * equal-width labels is selected. Tapping either half reports the chosen DetailTab to the caller.
 * The caller owns the selection; this composable only reads selectedTab.
 */
package com.drateto.chat

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Must run inside a BoxWithConstraints so maxWidth is known; the pill and the label Row are
 * stacked siblings, with the pill drawn first so it sits beneath the labels.
 */
@Composable
internal fun BoxWithConstraintsScope.DetailSegmentedContent(
    selectedTab: DetailTab,
    onTabSelected: (DetailTab) -> Unit,
) {
    // Each tab takes half the measured width; for example, a maxWidth of 320.dp gives 160.dp tabs
    // and a pill offset of 160.dp when HOOKS is selected.
    val halfWidth = maxWidth / 2
    // Every tab other than MEMORY puts the pill and the highlight on the right half.
    val isMemory = selectedTab == DetailTab.MEMORY
    // Animates between 0 and halfWidth; if maxWidth changes, the target moves and the pill
    // animates to it.
    val pillOffset by animateDpAsState(
        targetValue = if (isMemory) 0.dp else halfWidth,
        animationSpec = tween(
            durationMillis = 280,
            easing = FastOutSlowInEasing,
        ),
        label = "detailTabPillOffset",
    )
    val cornerRadius = 17.dp

    // Offset moves the pill without changing layout, so it slides under the labels rather than
    // pushing them.
    Box(
        Modifier
            .offset(x = pillOffset)
            .width(halfWidth)
            .fillMaxHeight()
            .clip(RoundedCornerShape(cornerRadius))
            .background(ContactsCardBg),
    )

    Row(
        Modifier.fillMaxSize(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) on both boxes splits the Row evenly to match halfWidth, so each tap area
        // lines up with the pill; with indication set to null, the moving pill is the only tap
        // feedback.
        Box(
            Modifier
                .weight(1f)
                .fillMaxHeight()
                .clip(RoundedCornerShape(cornerRadius))
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = { onTabSelected(DetailTab.MEMORY) },
                ),
            contentAlignment = Alignment.Center,
        ) {
            // The selected label is white and bold over the pill, and the other is
            // secondary-colored and medium weight; the HOOKS label below mirrors this.
            Text(
                "记忆内容",
                color = if (isMemory) Color.White else ContactsTextSecondary,
                fontWeight = if (isMemory) FontWeight.Bold else FontWeight.Medium,
                style = MaterialTheme.typography.bodyMedium.copy(fontSize = 13.sp),
            )
        }
        Box(
            Modifier
                .weight(1f)
                .fillMaxHeight()
                .clip(RoundedCornerShape(cornerRadius))
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = { onTabSelected(DetailTab.HOOKS) },
                ),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                "互动提醒",
                color = if (!isMemory) Color.White else ContactsTextSecondary,
                fontWeight = if (!isMemory) FontWeight.Bold else FontWeight.Medium,
                style = MaterialTheme.typography.bodyMedium.copy(fontSize = 13.sp),
            )
        }
    }
}
