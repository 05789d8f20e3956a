/*
 * Renders one tappable row per fixed stage, each with a radio indicator, with dividers between
 * rows. Tapping a row launches a coroutine in the given scope that writes two preferences: the
 * mode becomes fixed and the fixed stage becomes that row's label. Selection is read back from the
 * two State values rather than kept locally, so the indicators follow whatever the stored
 * preferences hold.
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

@Composable
internal fun ChatStyleFixedStageRows(
    scope: CoroutineScope,
    preferences: AppPreferences,
    chatStyleMode: State<String>,
    chatStyleFixedStage: State<String>,
) {
    // These strings are both the shown text and the value saved and compared, so editing a label
    // changes which stored stage matches its row.
    val stages = listOf("\u63A5\u89E6\u671F", "\u66A7\u6627\u671F", "\u70ED\u604B\u671F", "\u633D\u56DE\u671F")

    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        stages.forEachIndexed { index, stage ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable {
                        // Switch to a fixed chat style at the tapped stage
                        scope.launch {
                            // The mode is set on every tap, so choosing a stage also leaves any
                            // other chat style mode.
                            preferences.setChatStyleMode("FIXED")
                            preferences.setChatStyleFixedStage(stage)
                        }
                    }
                    .padding(horizontal = 16.dp, vertical = 16.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = stage,
                    color = Color.White,
                    fontSize = 15.sp,
                )
                // A row is marked only when both checks pass; under any other mode no row is
                // selected, even with a stage stored.
                RadioSelectionIndicator(
                    chatStyleMode.value == "FIXED" &&
                        chatStyleFixedStage.value == stage,
                )
            }
            // Dividers go only between rows, so the four stages get three dividers.
            if (index < stages.lastIndex) {
                HorizontalDivider(
                    thickness = 0.5.dp,
                    color = Color(0xFF2C2C2E),
                )
            }
        }
    }
}
