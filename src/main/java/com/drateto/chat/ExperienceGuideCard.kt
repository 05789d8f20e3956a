/*
 * Draws a full-width elevated card with 28dp rounded corners holding three tappable settings rows.
 * The class keeps no state of its own. Each click only writes into one of the two MutableState
 * holders the caller passes in, so any navigation or sheet display happens wherever those states
 * are read. Rows backed by a SettingsSection take their text and icon from that entry.
 */
package com.drateto.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal class ExperienceGuideCard(
    private val currentSection: MutableState<SettingsSection?>,
    private val showExperienceGuideSheet: MutableState<Boolean>
) {
    /**
     * As an operator invoke, an instance is called like a composable function, e.g. guideCard(),
     * from inside another composable.
     */
    @Composable
    operator fun invoke() {
        ElevatedCard(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(28.dp),
            colors = CardDefaults.elevatedCardColors(containerColor = Color.cardBackground),
        ) {
            Column(
                modifier = Modifier.padding(horizontal = 18.dp, vertical = 10.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // The list order fixes the row order, with Profile on top and FloatingBall below
                // it; tapping either row replaces whatever section was selected before.
                listOf(SettingsSection.Profile, SettingsSection.FloatingBall).forEach { section ->
                    SettingsMenuRow(
                        title = section.title,
                        subtitle = section.subtitle,
                        iconSymbol = section.iconSymbol,
                        onClick = { currentSection.value = section }
                    )
                }
                SettingsMenuRow(
                    title = "体验引导流程",
                    subtitle = "预览微信聊天界面效果",
                    iconSymbol = "chat_bubble_outline",
                    onClick = { showExperienceGuideSheet.value = true }
                )
            }
        }
    }
}
