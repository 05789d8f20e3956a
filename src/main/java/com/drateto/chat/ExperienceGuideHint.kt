/*
 * Shows one line of medium-weight, white, 13 sp hint text with fixed padding. It draws no
 * background of its own, so the caller must supply a darker surface behind it for the text to be
 * readable.
 */
package com.drateto.chat

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal val ExperienceGuideHint: @Composable () -> Unit = {
                Text(
                    text = "点击悬浮球来生成回复",
                    modifier = Modifier.padding(horizontal = 14.dp, vertical = 7.5.dp),
                    color = Color.White,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium
                )
        }
