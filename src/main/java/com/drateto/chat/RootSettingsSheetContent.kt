/*
 * Builds the root settings sheet as a column of menu rows. There are five fixed section rows, each
 * of which hands its section to onOpenSection, and then one extra row that sets the shared
 * showExperienceGuideSheet state to true. The section rows leave navigation to the caller. The
 * guide row only raises the flag, so whoever owns that state decides when the sheet is hidden
 * again.
 */
package com.drateto.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class RootSettingsSheetContent(
    private val onOpenSection: (HomeSettingsSection) -> Unit,
    private val showExperienceGuideSheet: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        Column(
            modifier = Modifier.padding(horizontal = 18.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // The on-screen order follows this list. Title, subtitle and icon all come from the
            // section, so adding an entry here is enough to show a new row.
            listOf(
                HomeSettingsSection.Profile,
                HomeSettingsSection.ChatPreferences,
                HomeSettingsSection.ChatMemory,
                HomeSettingsSection.Notification,
                HomeSettingsSection.FloatingBall
            ).forEach { section ->
                SettingsMenuRow(
                    title = section.title,
                    subtitle = section.subtitle,
                    icon = section.icon,
                    onClick = { onOpenSection(section) }
                )
            }
            // This row's text and icon are fixed here rather than taken from HomeSettingsSection,
            // so it never goes through onOpenSection.
            SettingsMenuRow(
                title = "体验引导流程",
                subtitle = "预览微信聊天界面效果",
                icon = Icons.Outlined.ChatBubbleOutline,
                onClick = { showExperienceGuideSheet.value = true }
            )
        }
    }
}
