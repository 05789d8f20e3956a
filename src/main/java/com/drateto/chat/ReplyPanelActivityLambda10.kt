/*
 * Parameterless composable that draws one fixed label in white semibold, using the theme's
 * labelMedium style.
 */
package com.drateto.chat

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * The explicit color and fontWeight override those properties of labelMedium. The padding adds
 * 14dp on the left and right and 7dp above and below.
 */
internal val ReplyPanelActivityLambda10: @Composable () -> Unit = {
    Text(
        "\u597d\u7684",
        modifier = Modifier.padding(horizontal = 14.dp, vertical = 7.dp),
        color = Color.White,
        fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.labelMedium
    )
}
