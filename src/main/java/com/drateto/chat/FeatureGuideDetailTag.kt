/*
 * Renders one guide tag string as padded label-medium text tinted HomeVipPillColor, with no
 * background or shape of its own.
 */
package com.drateto.chat

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
private fun FeatureGuideDetailTag(tag: String) {
    // The tag is shown as given, so an empty string still takes the padding.
    Text(
        text = tag,
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
        color = HomeVipPillColor,
        style = MaterialTheme.typography.labelMedium,
    )
}
