/*
 * Shows a membership expiry confirmation: a muted label above the expiry time. The expiry is shown
 * as bold white title text. expireTime is passed unchanged to formatMembershipFullDate.
 */
package com.drateto.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Holds no state of its own, so the date string is derived anew from expireTime on every
 * composition.
 */
@Composable
fun PurchaseSuccessContent(expireTime: Long) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "会员到期时间",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelLarge
        )
        // Fixed white rather than a theme color, so it stays white whatever color scheme is
        // active.
        Text(
            text = formatMembershipFullDate(expireTime),
            color = Color.White,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleLarge
        )
    }
}
