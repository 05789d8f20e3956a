/*
 * Adds the support, about and optional developer rows of a settings card to the caller's column.
 * Each tap either sets showSupportSheet to true or writes a SettingsSection into the shared
 * currentSection state. The About row carries aboutTagLabel as its trailing tag, and the Developer
 * row appears only when the app is debuggable.
 */
package com.drateto.chat

import android.content.Context
import android.content.pm.ApplicationInfo
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class SupportCardContent(
    private val context: Context,
    private val showSupportSheet: MutableState<Boolean>,
    private val aboutTagLabel: String,
    private val currentSection: MutableState<SettingsSection?>
) {
    @Composable
    operator fun invoke(column: ColumnScope) {
        // Using with(column) makes the caller's ColumnScope the receiver, so the inner Column
        // becomes a child of the caller's column.
        with(column) { Column(
            modifier = Modifier.padding(horizontal = 18.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start
        ) {
            SettingsMenuRow(
                title = "联系客服",
                subtitle = "复制微信和设备号，便于排查问题",
                iconSymbol = "support_agent",
                onClick = { showSupportSheet.value = true }
            )
            // The list holds only About, so the trailingTag check below always passes and that row
            // always shows aboutTagLabel.
            listOf(SettingsSection.About).forEach { section ->
                SettingsMenuRow(
                    title = section.title,
                    subtitle = section.subtitle,
                    iconSymbol = section.iconSymbol,
                    trailingTag = if (section == SettingsSection.About) aboutTagLabel else null,
                    onClick = { currentSection.value = section }
                )
            }
            // This tests a single bit: flags AND FLAG_DEBUGGABLE is nonzero only when the manifest
            // marks the app debuggable, so builds without that flag never show the Developer row.
            if ((context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                SettingsMenuRow(
                    title = SettingsSection.Developer.title,
                    subtitle = SettingsSection.Developer.subtitle,
                    iconSymbol = SettingsSection.Developer.iconSymbol,
                    onClick = { currentSection.value = SettingsSection.Developer }
                )
            }
        } }
    }
}
