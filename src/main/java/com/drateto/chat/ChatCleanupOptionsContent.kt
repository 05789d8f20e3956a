/*
 * Shows a list of chat-cleanup period options, each with a radio indicator, and saves the one the
 * user picks. On every recomposition the composable reads the mode and option states to decide
 * which row is selected. A tap launches a coroutine on the supplied scope that calls
 * applyChatCleanup. That call writes the mode "FIXED" first and then the option label.
 */
package com.drateto.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ChatCleanupOptionsContent(
    private val scope: CoroutineScope,
    private val appPreferences: AppPreferences,
    private val chatCleanupMode: State<String>,
    private val chatCleanupOption: State<String>,
) {
    @Composable
    operator fun invoke() {
        val options = listOf("一天", "三天", "七天", "30天", "从不")
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            options.forEachIndexed { index, option ->
                // Stored values may use the digit forms "3天" / "7天" for the same options
                val selected = chatCleanupMode.value == "FIXED" && (chatCleanupOption.value == option || (option == "三天" && chatCleanupOption.value == "3天") || (option == "七天" && chatCleanupOption.value == "7天"))
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { launchChatCleanupOption(scope, appPreferences, option) }
                        .padding(horizontal = 16.dp, vertical = 16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    Text(text = option, color = Color.White, fontSize = 15.sp)
                    RadioSelectionIndicator(selected = selected)
                }
                // Dividers go only between rows, so five options yield four dividers.
                if (index < options.lastIndex) {
                    HorizontalDivider(thickness = 0.5.dp, color = Color(0xFF2C2C2E))
                }
            }
        }
}

    private fun launchChatCleanupOption(scope: CoroutineScope, preferences: AppPreferences, option: String) {
        scope.launch { applyChatCleanup(preferences, option) }
    }

}

/** Picking an option switches cleanup to the fixed mode with that period. */
internal suspend fun applyChatCleanup(preferences: AppPreferences, option: String) {
    // A row shows as selected only when this mode and the stored option both match.
    preferences.setChatCleanupMode("FIXED")
    preferences.setChatCleanupOption(option)
}
